/*
 * Makes the tapped robot current: it stores and saves the choice, collapses all groups, redraws so
 * getGroupView expands only the new current row, and asks the connection monitor to connect.
 */
package org.welmetra.android.robot;

import android.view.View;

class SelectRobotClickListener implements View.OnClickListener {

	final RobotListAdapter adapter;
	private final RobotEntry robot;

	SelectRobotClickListener(RobotListAdapter adapter, RobotEntry robot) {
		this.adapter = adapter;
		this.robot = robot;
	}

	@Override
	public void onClick(View v) {
		adapter.activity.robotStore.setCurrentRobot(robot);
		adapter.activity.robotStore.saveRobots();
		adapter.collapseAll();
		adapter.activity.adapter.notifyDataSetChanged();
		adapter.activity.connectionMonitor.connect(robot);
	}
}
