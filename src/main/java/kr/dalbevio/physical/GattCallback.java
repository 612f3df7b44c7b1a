/*
 * Routes GATT events to the owning service. A connect starts a ServicesThread to request
 * discovery, and a disconnect calls onConnectionLost. A successful discovery sets up the
 * characteristics, and each notification is passed on with its nanosecond arrival time.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {
	final BleService service;

	GattCallback(BleService service) {
		super();
		this.service = service;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.v("WelmeTra", "[BleService] onConnectionStateChange " + status + ", " + newState);

		switch (newState) {
		case BluetoothProfile.STATE_CONNECTED:
			new ServicesThread(this).start();
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			this.service.onConnectionLost();
			break;
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.v("WelmeTra", "[BleService] onServiceDiscovered " + status);

		// Uses the service's current gatt rather than the argument, and ignores the event once
		// DisconnectTask has cleared it.
		if (this.service.gatt == null) return;
		if (status == BluetoothGatt.GATT_SUCCESS) this.service.setupCharacteristics(this.service.gatt);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		final byte[] value = characteristic.getValue();
		this.service.handleData(value, System.nanoTime());
	}
}
