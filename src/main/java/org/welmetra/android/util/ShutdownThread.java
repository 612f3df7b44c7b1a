/*
 * Waits one second, ignoring interruption, then asks BluetoothHelper to turn the adapter off.
 */
package org.welmetra.android.util;

class ShutdownThread extends Thread {

	@Override
	public void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignored) {
		}

		BluetoothHelper.disableBluetooth();
	}

}
