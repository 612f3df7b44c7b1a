/*
 * Runs on the main handler to open a GATT connection to the found device. It needs request state 9
 * or 11 and a found device. It closes any existing GATT first, and connects with auto-connect only
 * while the service is active.
 */
package kr.dalbevio.physical;

import android.util.Log;

class ConnectFoundTask implements Runnable {
	final BleService service;

	ConnectFoundTask(BleService paramBleService) {
		service = paramBleService;
	}

	@Override
	public void run()
	  {
	    Log.v("WelmeTra", "[BleService] FoundRunnable");

	    if (service.stateProvider.getRequestState() != 9) {
          if (service.stateProvider.getRequestState() != 11) {
              return;
          }          
      }

	    if (service.foundDevice == null) return;

	    if (service.gatt != null) {
	      service.gatt.disconnect();
	      service.gatt.close();
	      service.gatt = null;
	    }

	    if (service.active) {
	      service.gatt = service.foundDevice.connectGatt(service.getContext(), true, service.gattCallback);
	      service.foundDevice = null;
	    }
	  }
}
