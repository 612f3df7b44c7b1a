/*
 * Runs on the main handler and restarts LE scanning with the shared callback. Stopping first means
 * a scan already using that callback is replaced rather than doubled.
 */
package kr.dalbevio.physical;

import android.util.Log;

class StartScanTask implements Runnable {
	
	final BleService service;
    
    StartScanTask(BleService paramBleService) {
		service = paramBleService;
	}
	
	@Override
	public void run() {
		Log.v("WelmeTra", "[BleService] startLeScan");
		service.adapter.stopLeScan(service.scanCallback);
		service.adapter.startLeScan(service.scanCallback);
	}
}
