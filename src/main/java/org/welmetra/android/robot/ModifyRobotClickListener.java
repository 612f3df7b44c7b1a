/*
 * Opens the naming screen for one robot. It records caller 1 and request state 13, marks the robot
 * as selected and requested, then starts RobotNamingActivity with a slide transition.
 */
package org.welmetra.android.robot;

import android.content.Intent;
import android.view.View;

import org.welmetra.android.launcher.R;

class ModifyRobotClickListener implements View.OnClickListener {

	final RobotListAdapter adapter;
	private final RobotEntry robot;

	ModifyRobotClickListener(RobotListAdapter adapter, RobotEntry robot) {
		this.adapter = adapter;
		this.robot = robot;
	}

	@Override
	public void onClick(View v) {
		adapter.activity.appState.setRuntimeCaller(1);
		// Because 13 is not 7, RobotNamingActivity shows its modify title rather than the
		// new-robot one.
		adapter.activity.appState.setRequestState(13);
		adapter.activity.robotStore.setSelectedRobot(robot);
		adapter.activity.robotStore.setRequestPackage(robot.getName());
		adapter.activity.startActivity(new Intent(adapter.activity, RobotNamingActivity.class));
		adapter.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
