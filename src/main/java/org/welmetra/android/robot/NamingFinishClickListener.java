/*
 * Saves the entered robot name through the adapter when the finish button is pressed.
 */
package org.welmetra.android.robot;

import android.view.View;

class NamingFinishClickListener implements View.OnClickListener {
  final RobotNamingAdapter adapter;

  NamingFinishClickListener(RobotNamingAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View v) {
    adapter.saveRobotName();
  }
}
