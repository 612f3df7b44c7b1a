/*
 * Bluetooth Low Energy scanner used by BluetoothConnection. startScanning and stopScanning do not
 * touch the adapter themselves; they post StartLeScanTask or StopLeScanTask through scheduler, and
 * those tasks set the scanning flag and call startLeScan or stopLeScan with the shared
 * LeScanListener.
 */
package org.welmetra.android.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.registry.RobotRegistry;
import org.welmetra.android.robot.RobotManager;

class BleScanner extends Scanner {

	/**
	 * Set by StartLeScanTask and cleared by StopLeScanTask; startScanning and stopScanning read it
	 * to avoid posting a redundant task.
	 */
	boolean scanning;
	final SmartApplication application;
	final RobotManager robots;
	final RobotRegistry robotFactory;
	final RobotConnector controller;
	final BluetoothAdapter adapter;
	private final MainThreadQueue scheduler = new MainThreadQueue();

	@SuppressLint("NewApi")
	BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener(this);
	@SuppressLint("NewApi")
	private Runnable startTask = new StartLeScanTask(this);
	@SuppressLint("NewApi")
	private Runnable stopTask = new StopLeScanTask(this);

	BleScanner(SmartApplication application, RobotConnector controller, BluetoothAdapter adapter) {
		this.application = application;
		robots = application.getRobotRequestReceiver();
		robotFactory = application.getRobotRegistry();
		this.controller = controller;
		this.adapter = adapter;
	}

	@Override
	int getDelay() {
		// Milliseconds BluetoothConnection lets this scanner run before rotating to the next one.
		return 2000;
	}

	@Override
	void cleanup() {
		Log.v("WelmeTra", "[BLEHandler] FUNCTION cleanup");
	}

	@Override
	void startScanning() {
		Log.v("WelmeTra", "[BLEHandler] FUNCTION startScanning");

		if (!scanning) {
			Log.v("WelmeTra", "[BLEHandler] Try start discovery");

			scheduler.post(startTask);
		}
	}

	@Override
	void stopScanning() {
		Log.v("WelmeTra", "[BLEHandler] FUNCTION stopScanning");

		if (scanning)
			scheduler.post(stopTask);
	}
}
