/*
 * Repeats a volume step every 100 ms. Messages with what 1 to 4 raise or lower media or robot
 * volume on the activity, then re-post the same what after 100 ms. The activity is held weakly, so
 * once it has been collected the chain stops.
 */
package kr.dalbevio.physical;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class VolumeSettingHandler extends Handler {
  /**
   * The weak reference keeps a pending delayed message from holding the activity alive.
   */
  private final WeakReference activityRef;

  VolumeSettingHandler(VolumeSettingActivity activity) {
    this.activityRef = new WeakReference(activity);
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) { 
		// Unknown what values are ignored and not re-posted.
		default: 
		  break; 
		case 1:
	    VolumeSettingActivity activity1 = (VolumeSettingActivity)this.activityRef.get();
	    if (activity1 != null) {
	      activity1.increaseMediaVolume();
	      sendEmptyMessageDelayed(1, 100L);
	    }
	    break;
		case 2: 
      VolumeSettingActivity activity2 = (VolumeSettingActivity)this.activityRef.get();
      if (activity2 != null) {
        activity2.decreaseMediaVolume();
        sendEmptyMessageDelayed(2, 100L);
      }
      break;
		case 3: 
      VolumeSettingActivity activity3 = (VolumeSettingActivity)this.activityRef.get();
      if (activity3 != null) {
        activity3.increaseRobotVolume();
        sendEmptyMessageDelayed(3, 100L);
      }
      break;
		case 4: 
      VolumeSettingActivity activity4 = (VolumeSettingActivity)this.activityRef.get();
      if (activity4 != null) {
        activity4.decreaseRobotVolume();
        sendEmptyMessageDelayed(4, 100L);
      }
      break;
		}
  }}
