package org.welmetra.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Common functions
 * 
 */
public class BluetoothHelper {
	/**
	 * One background thread runs every adapter toggle task in posting order.
	 */
	private final static HandlerThread thread = new HandlerThread("bluetooth");
	private final static Handler handler;
	final static Object lock = new Object();
	static AdapterToggleTask currentToggle;

	static {
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	/**
	 * Enables local Bluetooth adapter.
	 */
	public static void enableBluetooth() {
		// Only one toggle is current. A pending enable is left alone, and a pending disable is
		// asked to stop before the new task is posted.
		synchronized (lock) {
			AdapterToggleTask task = currentToggle;
			if (task != null) {
				if (task.isEnabling())
					return;

				task.requestStop();
			}

			task = new AdapterToggleTask(true);
			currentToggle = task;
			handler.post(task);
		}
	}

	/**
	 * Checks whether the device supports Bluetooth Low Energy.
	 * 
	 * @param context
	 * @return True on API 18 and later when the BLE feature is present.
	 */
	@SuppressLint("NewApi")
	public static boolean hasBleFeature(Context context) {
		return Build.VERSION.SDK_INT >= 18
				&& context.getPackageManager().hasSystemFeature(
						"android.hardware.bluetooth_le");
	}

	/**
	 * Disables local Bluetooth adapter.
	 */
	public static void disableBluetooth() {
		// Mirror of enableBluetooth: a pending disable is kept, and a pending enable is stopped.
		synchronized (lock) {
			AdapterToggleTask task = currentToggle;
			if (task != null) {
				if (!task.isEnabling())
					return;

				task.requestStop();
			}

			task = new AdapterToggleTask(false);
			currentToggle = task;
			handler.post(task);
		}
	}

	/**
	 * Returns at once; the adapter is disabled about one second later.
	 */
	public static void shutDown() {
		Log.v("WelmeTra", "[BluetoothHelper] FUNCTION shutDown");

		new ShutdownThread().start();
	}

}
