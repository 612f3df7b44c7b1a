/*
 * Forwards the int array of a peripherals-change broadcast to the activity's handler as
 * MSG_PERIPHERALS_CHANGED, so the list is rebuilt from the handler's queue. Other actions are
 * ignored. A missing extra arrives as null, which leaves the list unchanged.
 */
package kr.dalbevio.physical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for a broadcast
 */
class PeripheralChangeReceiver extends BroadcastReceiver {
  final PeripheralSettingActivity activity;

  PeripheralChangeReceiver(PeripheralSettingActivity activity) {
    this.activity = activity;
  }
      
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("roboid.intent.action.PERIPHERALS_CHANGE".equals(action)) {
      int[] peripherals = intent.getIntArrayExtra("roboid.intent.extra.PERIPHERALS");
      activity.handler.obtainMessage(PeripheralSettingActivity.MSG_PERIPHERALS_CHANGED, peripherals).sendToTarget();
    }
  }
}
