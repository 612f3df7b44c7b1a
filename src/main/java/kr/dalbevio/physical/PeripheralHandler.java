/*
 * Delivers queued work to PeripheralSettingActivity. MSG_PERIPHERALS_CHANGED passes its int array
 * to onPeripheralsChanged, and MSG_PERIPHERALS_RESULT passes part, port and data from arg1, arg2
 * and obj to handleResult. The activity is held weakly, so messages that arrive after it is
 * collected are dropped.
 */
package kr.dalbevio.physical;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class PeripheralHandler extends Handler {
  private final WeakReference activityRef;
  
  PeripheralHandler(PeripheralSettingActivity activity) {
    activityRef = new WeakReference(activity);
  }
  
  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case PeripheralSettingActivity.MSG_PERIPHERALS_CHANGED:
        PeripheralSettingActivity activity = (PeripheralSettingActivity)activityRef.get();
        if (activity != null) {
          activity.onPeripheralsChanged((int[])message.obj);
        }
        break;
      case PeripheralSettingActivity.MSG_PERIPHERALS_RESULT:
    	activity = (PeripheralSettingActivity)activityRef.get();
    	if(activity!=null) {
    		activity.handleResult(message.arg1, message.arg2, message.obj);
    	}
    }
  }
}
