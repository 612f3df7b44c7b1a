/*
 * Receives BLE scan results and, while the status is 3, hands each non-null device to a
 * BleDeviceFoundTask through controller.post, so matching runs there rather than inside the scan
 * callback.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class LeScanListener implements BluetoothAdapter.LeScanCallback {

	final BleScanner bleScanner;

	LeScanListener(BleScanner scanner) {
		bleScanner = scanner;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device != null) {
			Log.v("WelmeTra", "[BLEHandler] onLeScan: "
					+ bleScanner.controller.getStatus());

			if (bleScanner.controller.getStatus() == 3) {
				Log.v("WelmeTra", "[BLEHandler] POST DeviceFoundTask");

				bleScanner.controller.post(new BleDeviceFoundTask(bleScanner, device));
			}
		}
	}

}
