/*
 * Handler whose every message calls BluetoothConnection.scanNext, without looking at the message
 * code; the looper given by the connection decides the thread.
 */
package org.welmetra.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ScanHandler extends Handler {

	final BluetoothConnection connection;

	ScanHandler(BluetoothConnection connection) {
		this.connection = connection;
	}

	ScanHandler(BluetoothConnection connection, Looper looper) {
		super(looper);
		this.connection = connection;
	}

	@Override
	public void handleMessage(Message message) {
		connection.scanNext();
	}
}
