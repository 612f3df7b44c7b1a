/*
 * Repeats a one-step speed or balance change on a BalanceSettingActivity every 100 ms. Codes 1 and
 * 2 call increaseSpeed and decreaseSpeed, and 3 and 4 call increaseBalance and decreaseBalance.
 * Each handled code posts itself again, so a loop stops only when its message is removed or the
 * activity is gone.
 */
package kr.dalbevio.physical;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class BalanceSettingHandler extends Handler {
	/**
	 * Held weakly so a queued repeat cannot keep the activity alive; once the activity is cleared,
	 * get() returns null and the chain ends.
	 */
	private final WeakReference activityRef;

	BalanceSettingHandler(BalanceSettingActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1: {
			BalanceSettingActivity activity = (BalanceSettingActivity) activityRef.get();
			if (activity != null) {
				activity.increaseSpeed();
				sendEmptyMessageDelayed(1, 100L);
			}
			break;
		}
		case 2: {
			BalanceSettingActivity activity = (BalanceSettingActivity) activityRef.get();
			if (activity != null) {
				activity.decreaseSpeed();
				sendEmptyMessageDelayed(2, 100L);
			}
			break;
		}
		case 3: {
			BalanceSettingActivity activity = (BalanceSettingActivity) activityRef.get();
			if (activity != null) {
				activity.increaseBalance();
				sendEmptyMessageDelayed(3, 100L);
			}
			break;
		}
		case 4: {
			BalanceSettingActivity activity = (BalanceSettingActivity) activityRef.get();
			if (activity != null) {
				activity.decreaseBalance();
				sendEmptyMessageDelayed(4, 100L);
			}
			break;
		}
		}
	}
}
