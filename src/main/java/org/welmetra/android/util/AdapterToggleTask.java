/*
 * Drives the default Bluetooth adapter toward on or off on a worker thread, checking its state
 * once a second and calling enable or disable until the target is reached, requestStop is called
 * or the sleep is interrupted.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothAdapter;

class AdapterToggleTask implements Runnable {

	/**
	 * Volatile because requestStop sets it from another thread while run polls it.
	 */
	private volatile boolean stopRequested;
	private boolean enabling;

	AdapterToggleTask(boolean enable) {
		enabling = enable;
	}

	boolean isEnabling() {
		return enabling;
	}

	void requestStop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			while (true) {
				if (stopRequested)
					break;

				if (enabling) {
					int state = adapter.getState();
					if (state == BluetoothAdapter.STATE_ON)
						break;

					// Enable is called only from STATE_OFF; in the turning-on and turning-off
					// states the loop just waits another second.
					if (state == BluetoothAdapter.STATE_OFF)
						adapter.enable();

					if (!stopRequested) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ignored) {
							break;
						}
					}
				} else {
					int state = adapter.getState();
					if (state == BluetoothAdapter.STATE_OFF)
						break;

					if (state == BluetoothAdapter.STATE_ON)
						adapter.disable();

					if (!stopRequested) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ignored) {
							break;
						}
					}
				}
			}

			// Clears the shared slot only if it still holds this task, so a newer task posted by
			// BluetoothHelper stays registered.
			synchronized (BluetoothHelper.lock) {
				if (BluetoothHelper.currentToggle == this)
					BluetoothHelper.currentToggle = null;
			}
		}
	}

}
