/*
 * Posted on disconnect to stop LE scanning for the shared callback on the main handler thread. The
 * adapter must already be set.
 */
package kr.dalbevio.physical;

import android.util.Log;

class StopScanTask implements Runnable {
    final BleService service;
    
	StopScanTask(BleService paramBleService) {
		service = paramBleService;
	}

    @Override
    public void run() {
    	Log.v("WelmeTra", "[BleService] stopLeScan");
    	service.adapter.stopLeScan(service.scanCallback);
    }
    
	
}
