/*
 * Bluetooth scanning backend that turns the adapter on if needed and then runs its scanners. With
 * BLE support it holds a BLE and a classic scanner and alternates them: each runs for its
 * getDelay, then a ScanHandler message calls scanNext to stop it and start the next, for as long
 * as the status is 3. A StateChangeReceiver is registered while scanning so scanning starts once
 * the adapter reports STATE_ON.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

class BluetoothConnection extends Connection {

	final RobotConnector controller;
	private final SmartApplication application;
	private BroadcastReceiver receiver;
	private BluetoothAdapter adapter;
	private ArrayList scanners;
	private int scannerIndex;
	private final ScanHandler handler;

	BluetoothConnection(SmartApplication application, RobotConnector controller) {
		this.application = application;
		this.controller = controller;

		// Use the current looper, else the main looper, else none
		Looper looper = Looper.myLooper();
		if (looper != null)
			handler = new ScanHandler(this, looper);
		else {
			looper = Looper.getMainLooper();
			if (looper != null)
				handler = new ScanHandler(this, looper);
			else
				handler = new ScanHandler(this);
		}
	}

	private void registerReceiver() {
		Log.v("WelmeTra", "[BTConnection] FUNCTION registerBroadcast");

		// Guarded so repeated startScanning calls register at most one receiver.
		if (receiver == null) {
			receiver = new StateChangeReceiver(this);
			application.registerReceiver(receiver,
					new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		}
	}

	private void unregisterReceiver() {
		Log.v("WelmeTra", "[BTConnection] FUNCTION unregisterBroadcast");

		if (receiver != null) {
			try {
				application.unregisterReceiver(receiver);
			} catch (Exception ignored) {
			}
			receiver = null;
		}
	}

	private BluetoothAdapter getAdapter() {
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		return adapter;
	}

	private ArrayList getScanners() {
		// Built once: the BLE scanner goes first when supported, so with two scanners index 0 is
		// BLE and index 1 classic. With no adapter the list stays empty.
		if (scanners == null) {
			scanners = new ArrayList();
			BluetoothAdapter adapter = getAdapter();
			if (adapter != null) {
				if (BluetoothHelper.hasBleFeature(application)) {
					scanners.add(new BleScanner(application, controller, adapter));
				}

				scanners.add(new BluetoothScanner(application, controller, adapter));
			}

		}
		return scanners;
	}

	final void scanNext() {
		// Once the status leaves 3 no new message is scheduled, which ends the rotation.
		if (controller.getStatus() == 3) {
			ArrayList list = getScanners();
	
			Scanner scanner = (Scanner) list.get(scannerIndex);
			scanner.stopScanning();
	
			// Wraps round; e.g. with two scanners the index goes 0, 1, 0, 1.
			++scannerIndex;
			if (scannerIndex >= list.size())
				scannerIndex = 0;
	
			scanner = (Scanner) list.get(scannerIndex);
			scanner.startScanning();
			handler.sendEmptyMessageDelayed(1,
					scanner.getDelay());
		}
	}

	@Override
	void cleanup() {
		Log.v("WelmeTra", "[BTConnection] FUNCTION cleanup");

		unregisterReceiver();
		handler.removeMessages(1);
		for (Scanner scanner : (ArrayList<Scanner>) getScanners()) {
			scanner.cleanup();
		}
	}

	@Override
	boolean isScanState(int state) {
		return (state == 2
				|| state == 3);
	}

	@Override
	boolean ensureAdapter() {
		if (getAdapter() == null) {
			controller.reportMessage(application .getString(R.string.connection_error_message_no_bluetooth));
			return false;
		}

		return true;
	}

	@Override
	void turnOff() {
		Log.v("WelmeTra", "[BTConnection] FUNCTION turnOff");

		BluetoothHelper.disableBluetooth();
	}

	@Override
	void startScanning() {
		Log.v("WelmeTra", "[BTConnection] FUNCTION startScanning");

		registerReceiver();
		// If the adapter is not on it is only asked to turn on; scanning starts later when
		// StateChangeReceiver sees STATE_ON.
		if (getAdapter().getState() != BluetoothAdapter.STATE_ON) {
			BluetoothHelper.enableBluetooth();
		} else {
			ArrayList list = getScanners();

			int size = list.size();
			// A single scanner runs without rotation, so no message is scheduled.
			if (size == 1) {
				((Scanner) list.get(0)).startScanning();
			} else if (size > 1) {
				scannerIndex = 0;

				Scanner scanner = ((Scanner) list.get(0));
				scanner.startScanning();
				handler.sendEmptyMessageDelayed(1,
						scanner.getDelay());
			}
		}
	}

	@Override
	void stopScanning() {
		Log.v("WelmeTra", "[BTConnection] FUNCTION stopScanning");

		// Cancels the pending rotation first so scanNext cannot restart a scanner after they are
		// stopped.
		handler.removeMessages(1);
		for (Scanner scanner : (ArrayList<Scanner>) getScanners()) {
			scanner.stopScanning();
		}
	}
}
