package org.welmetra.android.robot;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Keeps the typed name as the pending robot name and enables finish only while it is not empty.
 */
class NamingTextWatcher implements TextWatcher {
  final RobotNamingAdapter adapter;
  private final Button finish;

  NamingTextWatcher(RobotNamingAdapter adapter, Button finish) {
    this.adapter = adapter;
    this.finish = finish;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    String name = s.toString();
    adapter.activity.robotStore.setRequestPackage(name);
    finish.setEnabled(name.length() > 0);
  }
}
