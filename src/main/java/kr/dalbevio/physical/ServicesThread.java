/*
 * Runs the discoverServices call on its own short-lived thread instead of the GATT callback
 * thread.
 */
package kr.dalbevio.physical;

class ServicesThread extends Thread {
	final GattCallback gattCallback;

	ServicesThread(GattCallback gattcallback) {
		super();
		this.gattCallback = gattcallback;
	}

	@Override
	public void run() {
		this.gattCallback.service.discoverServices();
	}

}
