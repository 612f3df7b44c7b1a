/*
 * Drives press-and-hold stepping for LightSettingActivity: each message code calls one step method
 * and posts the same code again 100 ms later. Codes 1 and 2 raise and lower the left eye, 3 and 4
 * the right eye, and 5 and 6 the body LED. A held control therefore gives ten steps per second
 * until its message is removed.
 */
package kr.dalbevio.physical;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class LightSettingHandler extends Handler {
	/**
	 * When the activity is collected, get() returns null, the step is skipped and no further
	 * repeat is posted.
	 */
	private final WeakReference activityRef;

	LightSettingHandler(LightSettingActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1: {
			LightSettingActivity activity = (LightSettingActivity) activityRef.get();
			if (activity != null) {
				activity.increaseLeftEye();
				sendEmptyMessageDelayed(1, 100L);
			}
			break;
		}
		case 2: {
			LightSettingActivity activity = (LightSettingActivity) activityRef.get();
			if (activity != null) {
				activity.decreaseLeftEye();
				sendEmptyMessageDelayed(2, 100L);
			}
			break;
		}
		case 3: {
			LightSettingActivity activity = (LightSettingActivity) activityRef.get();
			if (activity != null) {
				activity.increaseRightEye();
				sendEmptyMessageDelayed(3, 100L);
			}
			break;
		}
		case 4: {
			LightSettingActivity activity = (LightSettingActivity) activityRef.get();
			if (activity != null) {
				activity.decreaseRightEye();
				sendEmptyMessageDelayed(4, 100L);
			}
			break;
		}
		case 5: {
			LightSettingActivity activity = (LightSettingActivity) activityRef.get();
			if (activity != null) {
				activity.increaseBodyLed();
				sendEmptyMessageDelayed(5, 100L);
			}
			break;
		}
		case 6: {
			LightSettingActivity activity = (LightSettingActivity) activityRef.get();
			if (activity != null) {
				activity.decreaseBodyLed();
				sendEmptyMessageDelayed(6, 100L);
			}
			break;
		}
		}
	}
}
