/*
 * Backs the naming screen's list with a single row that shows the chosen robot's details and a
 * name field, and saves the name when the finish button or the keyboard action fires. Saving
 * updates the robot manager and writes the list to preferences. It then either opens the splash
 * screen or finishes with a result code, depending on the app state's caller and request state.
 */
package org.welmetra.android.robot;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.welmetra.android.activity.SplashActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.registry.RobotDescriptor;

class RobotNamingAdapter extends BaseAdapter {
  /**
   * Set when the row is first inflated. saveRobotName uses it to hide the keyboard, and only
   * listeners attached in getView call that method.
   */
  private EditText nameInput;
  final RobotNamingActivity activity;

  RobotNamingAdapter(RobotNamingActivity activity) {
    super();
    this.activity = activity;
  }

  final void saveRobotName() {
    RobotEntry saveRobot = this.activity.robotStore.getSelectedRobot();
    if (saveRobot != null) {
      RobotNamingActivity activity = this.activity;
      String oldName = saveRobot.getName();
      // The name is replaced with the manager's request-package string; the previous value is kept
      // for the rename check below.
      saveRobot.setName(activity.robotStore.getRequestPackage());
      // Request state 13 skips adding the robot and making it current, but the list is still
      // saved.
      if (activity.appState.getRequestState() != 13) {
        activity.robotStore.addRobot(saveRobot);
        activity.robotStore.setCurrentRobot(saveRobot);
      }
      activity.robotStore.saveRobots();
      // Caller 0 sets request state 8 and moves forward to the splash screen. Otherwise the
      // activity finishes back to the caller with result 2 for request state 7, or with result 3
      // after a possible rename broadcast, and request state 11 is set.
      if (activity.appState.getRuntimeCaller() == 0) {
        activity.appState.setRequestState(8);
        activity.finish();
        activity.startActivity(new Intent(activity, SplashActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      } else {
        if (activity.appState.getRequestState() == 7) {
          activity.appState.setResultCode(2);
        } else {
          RobotEntry current = activity.robotStore.getCurrentRobot();
          // The rename broadcast goes out only when the saved robot is the complete current robot
          // and its name actually changed.
          if (current != null && saveRobot == current) {
            String newName = saveRobot.getName();
            if (!newName.equals(oldName)) {
              Intent intent = new Intent("roboid.intent.action.ROBOT_CHANGE_NAME");
              intent.putExtra("roboid.intent.extra.ROBOT_ID", saveRobot.getLabel());
              intent.putExtra("roboid.intent.extra.ROBOT_COMPONENT", saveRobot.getPackageName());
              intent.putExtra("roboid.intent.extra.ROBOT_NAME", saveRobot.getName());
              activity.sendBroadcast(intent);
            }
          }
          activity.appState.setResultCode(3);
        }
        activity.appState.setRequestState(11);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
      // Runs on every path once a robot is selected; when none is selected the method does nothing
      // at all.
      InputMethodManager manager = (InputMethodManager) activity.getSystemService("input_method");
      manager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }
  }

  @Override
  public int getCount() {
    // The list always shows exactly one row.
    return 1;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // The row is built and wired only once; a recycled view is returned unchanged.
    if (view == null) {
      view = this.activity.inflater.inflate(R.layout.robot_naming_item, parent, false);
      nameInput = (EditText) view.findViewById(R.id.name);
      Button finish = (Button) view.findViewById(R.id.finish);
      nameInput.addTextChangedListener(new NamingTextWatcher(this, finish));
      finish.setOnClickListener(new NamingFinishClickListener(this));
      TextView text = (TextView) view.findViewById(R.id.product);
      text.setText(activity.robot.getKind());
      text = (TextView) view.findViewById(R.id.manufacturer);
      text.setText(activity.robot.getFlags());
      text = (TextView) view.findViewById(R.id.vendor);
      text.setText(activity.robot.getStatus());
      text = (TextView) view.findViewById(R.id.type);
      text.setText(RobotDescriptor.connectionTypeName(activity.robot.getRank()));
      text = (TextView) view.findViewById(R.id.address);
      text.setText(activity.robot.getAddress());
      text = (TextView) view.findViewById(R.id.id);
      text.setText(activity.robot.getLabel());
      String requestPackage = activity.robotStore.getRequestPackage();
      // Finish starts disabled when there is no request-package text, and the field is prefilled
      // with that text when it is present.
      if (requestPackage == null || requestPackage.length() == 0) {
        finish.setEnabled(false);
      }
      if (requestPackage != null) {
        nameInput.setText(requestPackage);
      }
      nameInput.requestFocus();
      nameInput.setOnEditorActionListener(new NamingEditorActionListener(this));
    }
    return view;
  }
}
