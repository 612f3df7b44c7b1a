/*
 * Base for device elements that forward frames to the inherited listeners list. dispatchReceived
 * and dispatchSent first ask the subclass whether a frame qualifies, then call onReceived or
 * onSent once per listener, passing only the timestamp and not the frame. Sending stays off unless
 * isSendable is overridden, because the default returns false.
 */
package org.welmetra.android.robot;

import java.util.ArrayList;

import org.robot.device.DataListener;
import org.robot.device.DeviceElement;

abstract class FrameDispatcher extends DeviceElement {

	FrameDispatcher(int sampleCount) {
		super(sampleCount);
	}

	FrameDispatcher(int sampleCount, int sampleRate) {
		super(sampleCount, sampleRate);
	}

	protected byte[] buildFrame() {
		return null;
	}

	void dispatchReceived(byte[] frame, long time) {
		if (isValid(frame)) {
			synchronized (listeners) {
				for (DataListener listener : (ArrayList<DataListener>) listeners) {
					onReceived(listener, time);
				}
			}
		}
	}

	void dispatchSent(byte[] frame, long time) {
		if (isSendable(frame)) {
			synchronized (listeners) {
				for (DataListener listener : (ArrayList<DataListener>) listeners) {
					onSent(listener, time);
				}
			}
		}
	}

	protected boolean isSendable(byte[] frame) {
		return false;
	}

	protected void onSent(DataListener listener, long time) {
	}

	protected abstract boolean isValid(byte[] frame);

	protected abstract void onReceived(DataListener listener, long time);
}
