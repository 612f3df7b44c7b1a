/*
 * Shows the naming screen for the robot selected in the store, either as a new robot (request
 * state 7) or as a modification (any other state), with its list from RobotNamingAdapter. Back
 * handling depends on the runtime caller and on whether a current robot exists. It either sets
 * sequence 1 and shows exit dialog 0, or finishes with request state 11. Because sequence 1 stays
 * set, onResume shows that dialog again when the screen comes back.
 */
package org.welmetra.android.robot;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.welmetra.android.activity.BaseListActivity;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

public final class RobotNamingActivity extends BaseListActivity {

	private SmartApplication app;
	RobotManager robotStore;
	RuntimeState appState;
	private TextView titleView;
	private ImageView iconView;
	private TextView header1View;
	private TextView header2View;
	LayoutInflater inflater;
	private RobotNamingAdapter adapter;
	RobotEntry robot;

	final void goToMain() {
		// Request state 14 is set before this screen is finished and MainActivity is started.
		appState.setRequestState(14);
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (SmartApplication) getApplication();
		robotStore = app.getRobotRequestReceiver();
		appState = app.getRuntimeState();
		setContentView(R.layout.robot_naming_page);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.icon);
		header1View = (TextView) findViewById(R.id.header1);
		header2View = (TextView) findViewById(R.id.header2);
		robot = robotStore.getSelectedRobot();
		// With no selected robot, no adapter is set and the layout keeps its default texts.
		if (robot != null) {
			if (appState.getRequestState() == 7) {
				titleView.setText(R.string.robot_naming_new_title);
				header1View.setText(getString(R.string.robot_naming_new_header1, getString(robot.getKind())));
				header2View.setText(R.string.robot_naming_new_header2);
				header2View.setVisibility(View.VISIBLE);
			} else {
				titleView.setText(R.string.robot_naming_modify_title);
				header1View.setText(R.string.robot_naming_modify_header);
				header2View.setVisibility(View.GONE);
			}
			iconView.setImageResource(robot.getAccessLevel());
			inflater = LayoutInflater.from(this);
			// The adapter is created at most once per instance.
			if (adapter == null) adapter = new RobotNamingAdapter(this);
			setListAdapter(adapter);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			ExitDialogController exitDialogController = new ExitDialogController(this);
			dialog = exitDialogController.createExitDialog();
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sequence 1 comes from onBackPressed, so a pending exit dialog reappears after a resume.
		if (appState.getSequence() == 1) showDialog(0);
	}

	@Override
	public void onBackPressed() {
		// Caller 0 always asks to exit. Other callers, such as the 1 set by
		// ModifyRobotClickListener, ask to exit only when there is no current robot.
		if (appState.getRuntimeCaller() == 0) {
			appState.setSequence(1);
			showDialog(0);
		} else {
			if (robotStore.getCurrentRobot() == null) {
				appState.setSequence(1);
				showDialog(0);
			} else {
				// Leaving a new-robot request by back records result code 5 before the state
				// becomes 11.
				if (appState.getRequestState() == 7) appState.setResultCode(5);
				appState.setRequestState(11);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	}
}
