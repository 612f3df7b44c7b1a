/*
 * Posted to the main handler on disconnect. It disconnects and closes the current GATT and clears
 * the field, so later tasks see no connection.
 */
package kr.dalbevio.physical;

import android.util.Log;

class DisconnectTask implements Runnable {
	final BleService service;

	DisconnectTask(BleService paramBleService) {
		service = paramBleService;
	}
	
	@Override
	public void run() {
		Log.v("WelmeTra", "[BleService] DisconnectRunnable");

	    if (service.gatt != null) {
	        service.gatt.disconnect();
	        service.gatt.close();
	        service.gatt = null;
	    }
	}
	
}
