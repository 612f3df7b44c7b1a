/*
 * Starts BluetoothConnection scanning after STATE_ON, checking status 3 again when it runs since
 * the status may have changed after posting.
 */
package org.welmetra.android.util;

import android.util.Log;

class StateOnScanTask implements Runnable {

	final StateChangeReceiver receiver;

	StateOnScanTask(StateChangeReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		Log.v("WelmeTra",
				"[BTConnection] RUN Start scanning by STATE_ON");

		if (receiver.connection.controller.getStatus() == 3)
			receiver.connection.startScanning();
	}

}
