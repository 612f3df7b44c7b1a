/*
 * Marks the scanner as scanning and starts a BLE scan; stopLeScan with the same callback runs
 * first so any scan already tied to it ends before the new one.
 */
package org.welmetra.android.util;

import android.util.Log;

class StartLeScanTask implements Runnable {

	final BleScanner scanner;

	StartLeScanTask(BleScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void run() {
		if (!scanner.scanning) {
			scanner.scanning = true;

			Log.v("WelmeTra", "[BLEHandler] startLeScan");

			scanner.adapter.stopLeScan(scanner.scanCallback);
			scanner.adapter.startLeScan(scanner.scanCallback);
		}
	}

}
