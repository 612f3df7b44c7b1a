/*
 * Listens for adapter state changes while BluetoothConnection scans. On STATE_ON with status 3 it
 * posts StateOnScanTask to start the scanners. On STATE_OFF with status 3 or 5 it sets status 3
 * and asks BluetoothHelper to turn the adapter back on, so the STATE_ON that follows restarts
 * scanning.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * StateChangeReceiver
 * 
 */
class StateChangeReceiver extends BroadcastReceiver {

	final BluetoothConnection connection;

	StateChangeReceiver(BluetoothConnection connection) {
		super();
		this.connection = connection;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// ERROR is the fallback when the extra is missing, and it matches neither branch.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);

			Log.v("WelmeTra",
					"[BTConnection] BluetoothAdapter.ACTION_STATE_CHANGED: "
							+ state);

			if (state == BluetoothAdapter.STATE_ON) {
				if (connection.controller.getStatus() == 3) {
					Log.v("WelmeTra",
							"[BTConnection] POST Start scanning by STATE_ON");

					connection.controller.post(new StateOnScanTask(this));
				}
			} else if (state == BluetoothAdapter.STATE_OFF) {
				if (connection.controller.getStatus() == 3
						|| connection.controller.getStatus() == 5) {
					Log.v("WelmeTra",
							"[BTConnection] Turn on by STATE_OFF");

					connection.controller.setStatus(3);
					BluetoothHelper.enableBluetooth();
				}
			}
		}
	}

}
