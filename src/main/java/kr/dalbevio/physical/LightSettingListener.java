/*
 * Copies a picked hue and saturation into the selected eye's HSV values, then saves and redraws
 * that eye; selections other than 1 (left) and 2 (right) are ignored.
 */
package kr.dalbevio.physical;

/**
 * Applies picked values to the selected eye.
 */
class LightSettingListener implements FloatArrayListener {
  final LightSettingActivity activity;
  
  LightSettingListener(LightSettingActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onValues(float[] values) {
    switch (activity.selectedEye) {
      case 1:
        activity.leftEyeHsv[0] = (int)values[0];
        // The fraction becomes a truncated percent, so 0.456 becomes 45.
        activity.leftEyeHsv[1] = (int)(values[1] * 100);
        activity.saveLeftEye();
        activity.updateLeftEye();
        break;
      case 2:
        activity.rightEyeHsv[0] = (int)values[0];
        activity.rightEyeHsv[1] = (int)(values[1] * 100);
        activity.saveRightEye();
        activity.updateRightEye();
        break;
    }
  }
}
