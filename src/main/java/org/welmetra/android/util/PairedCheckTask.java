/*
 * Runs on a bonded event, per its log. With status 5 and a bonded device whose address equals the
 * one DeviceFoundTask saved, it unregisters the scanner's receiver and sets status 6; any other
 * bonded device sends the status back to 3 and restarts scanning.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

class PairedCheckTask implements Runnable {

	final BluetoothScanner owner;
	private final BluetoothDevice device;

	PairedCheckTask(BluetoothScanner parent, BluetoothDevice device) {
		owner = parent;
		this.device = device;
	}

	@Override
	public void run() {
		if (device != null) {
			Log.v("WelmeTra", "[BTHandler] RUN BluetoothDevice.BOND_BONDED");

			if (owner.registry.getStatus() == 5) {
				if (owner.foundDevice != null
						&& device != null
						&& device.getAddress().equals(
								owner.foundDevice.getAddress())) {
					Log.v("WelmeTra", "[BTHandler] Paired");
					owner.unregisterReceiver();
					owner.registry.setStatus(6);
				} else {
					Log.v("WelmeTra", "[BTHandler] Paired failed");
					owner.registry.setStatus(3);
					owner.registry.startScanning();
				}
			}
		}
	}
}
