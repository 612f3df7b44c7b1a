/*
 * Two independent fan-outs: a list of DataListener callbacks that broadcastEvent calls in
 * insertion order, and a single FrameListener that sendBytes and sendEvent forward to. Each side
 * has its own lock, so frame traffic does not wait on event broadcasts.
 */
package org.welmetra.android.util;

import java.util.ArrayList;

public final class ChannelManager {
	private ArrayList callbacks = new ArrayList();
	private FrameListener listener;
	private Object lock = new Object();

	public void addCallback(DataListener callback) {
		if (callback == null) {
			return;
		}
		synchronized (callbacks) {
			// Null and duplicate callbacks are ignored, so each listener gets an event once.
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void broadcastEvent(int eventType, int arg1, int arg2, Object data) {
		synchronized (callbacks) {
			for (DataListener callback : (ArrayList<DataListener>) this.callbacks) {
				callback.onEvent(eventType, arg1, arg2, data);
			}
		}
	}

	public void removeCallback(DataListener callback) {
		if (callback == null) {
			return;
		}
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public void sendBytes(byte[] data, int length) {
		synchronized (lock) {
			if (listener != null) {
				listener.onData(data, length);
			}
		}
	}

	public void sendEvent(int eventType, int arg1, int arg2, int length, Object data) {
		synchronized (lock) {
			if (listener != null) {
				listener.onExtendedEvent(eventType, arg1, arg2, length, data);
			}
		}
	}

	public void setListener(FrameListener listener) {
		synchronized (lock) {
			// Passing null turns sendBytes and sendEvent into no-ops.
			this.listener = listener;
		}
	}
}
