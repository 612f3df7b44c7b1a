/*
 * Carries peripheral notifications from onDataReceived to RobotListActivity.applyNotification on
 * this handler's looper. It holds the activity only through a weak reference, so messages left
 * after the activity is gone are dropped.
 */
package org.welmetra.android.robot;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class RobotListHandler extends Handler {

	private final WeakReference activityRef;
	static final int EVENT_PERIPHERAL_STATE_RECEIVED = 101;

	RobotListHandler(RobotListActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EVENT_PERIPHERAL_STATE_RECEIVED:
			RobotListActivity activity = (RobotListActivity) activityRef.get();
			if (activity != null) activity.applyNotification(msg.arg1, msg.arg2, msg.obj);
			break;
		}
	}
}
