/*
 * Clears the scanning flag and stops the BLE scan tied to the shared callback.
 */
package org.welmetra.android.util;

import android.util.Log;

class StopLeScanTask implements Runnable {

	final BleScanner scanner;

	StopLeScanTask(BleScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void run() {
		scanner.scanning = false;

		Log.v("WelmeTra", "[BLEHandler] stopLeScan");

		scanner.adapter.stopLeScan(scanner.scanCallback);
	}

}
