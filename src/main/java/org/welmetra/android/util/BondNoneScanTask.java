/*
 * Posted task that restarts scanning, as its log says for the BOND_NONE case, but only if the
 * status is still 3 when it runs.
 */
package org.welmetra.android.util;

import android.util.Log;

/**
 * BondNoneScanTask
 * 
 */
class BondNoneScanTask implements Runnable {

	final BluetoothReceiver owner;

	BondNoneScanTask(BluetoothReceiver owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Log.v("WelmeTra", "[BTHandler] RUN Start scanning by BOND_NONE");

		if (owner.handler.registry.getStatus() == 3)
			owner.handler.registry.startScanning();

	}

}
