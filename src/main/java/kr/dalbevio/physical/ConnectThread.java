/*
 * Makes one connection attempt as a background thread. It sets connection state 1, asks for
 * Bluetooth to be enabled, and polls the adapter each second until it reports STATE_ON. A device
 * at the stored address with a known name goes straight to the found task, and otherwise a scan is
 * posted. cancel sets a flag and interrupts, which ends the poll at its next check or sleep.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import org.welmetra.android.util.BluetoothHelper;

final class ConnectThread extends Thread {
  
	private final BluetoothAdapter adapter;
	final BleService service;
	private volatile boolean cancelled;

	ConnectThread(BleService bleService, BluetoothAdapter adapter) {
		super();

		this.service = bleService;
		this.cancelled = false;
		this.adapter = adapter;
	}
    
	void cancel(boolean isFromDisconnect) {
		this.cancelled = true;
		this.interrupt();
		Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " cancel");
	}

	 private void waitForBluetoothEnabled() {
		 Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " FUNCTION waitForBluetoothEnabled start");

		 BluetoothHelper.enableBluetooth();

		 while (!cancelled) {
			 int state = adapter.getState();

			 Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " bluetooth state: " + state);

			 // The flag is rechecked around each step so a cancel during logging or the state read
			 // exits before the next sleep.
			 if (cancelled) break;

			 if (state == BluetoothAdapter.STATE_ON) {
				 Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " bluetooth enabled");
				 break;
			 }
			 if (cancelled) break;

			 try {
				 Thread.sleep(1000L);
			 } catch (InterruptedException e) {
				 break;
			 }
		 }

		 Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " FUNCTION waitForBluetoothEnabled end");
	}

	@Override
	public void run() {
		Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " THREAD start");

		if (!service.active) return;

		service.setConnectionState(1);
		if (cancelled) return;

		waitForBluetoothEnabled();
		if (cancelled) return;
		if (!service.active) return;

		final BluetoothDevice device = adapter.getRemoteDevice(service.deviceAddress);
		// A null name falls back to a scan, because the scan callback needs both name and address
		// to match.
		if (device == null || device.getName() == null) {
			service.mainHandler.post(service.startScanTask);
		} else {
			service.foundDevice = device;
			service.mainHandler.post(service.foundTask);
		}

		Log.v("WelmeTra", "[BleService: ConnectThread] " + this.getId() + " THREAD end");
	}
}
