/*
 * Saves the robot name when the name field reports the keyboard's Done action or an Enter key
 * event.
 */
package org.welmetra.android.robot;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class NamingEditorActionListener implements TextView.OnEditorActionListener {
  final RobotNamingAdapter adapter;

  NamingEditorActionListener(RobotNamingAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public boolean onEditorAction(TextView v, int id, KeyEvent event) {
    if ((id == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
      adapter.saveRobotName();
    }
    // Returning false leaves the event to the widget's default handling after the save.
    return false;
  }
}
