/*
 * Filters LE scan results for the owning service. A result is accepted only while the request
 * state is 9 or 11, and only when its name and address both equal those stored by connect. An
 * accepted device is recorded, the scan is stopped and the connection is handed to the main
 * handler.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class BleScanCallback implements BluetoothAdapter.LeScanCallback {
	
    final BleService service;
    
	BleScanCallback(BleService paramBleService) {
		service = paramBleService;
	}
    
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      if (device == null) {
            return;
        }

      Log.v("WelmeTra", "[BleService] onLeScan " + device.getName() + ", " + device.getAddress());
		
      if (service.stateProvider.getRequestState() != 9) {
          if (service.stateProvider.getRequestState() != 11) {
              return;
          }          
      }

      // A null stored name rejects every result, and the address is compared only after the name
      // matches.
      if (service.deviceName == null
          || service.deviceName.equals(device.getName()) == false) {
          return;
      } else if (service.deviceAddress.equals(device.getAddress()) == false) {
    	  	return;
      }

      service.foundDevice = device;
      service.adapter.stopLeScan(service.scanCallback);

      service.mainHandler.post(service.foundTask);
    }
}
