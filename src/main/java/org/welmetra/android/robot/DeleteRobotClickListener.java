/*
 * Deletes the robot of a non-current row: removes it from the store, saves, then removes it from
 * the activity's shared robots list and redraws.
 */
package org.welmetra.android.robot;

import android.view.View;

class DeleteRobotClickListener implements View.OnClickListener {

	final RobotListAdapter adapter;
	private final RobotEntry robot;

	DeleteRobotClickListener(RobotListAdapter adapter, RobotEntry robot) {
		this.adapter = adapter;
		this.robot = robot;
	}

	@Override
	public void onClick(View v) {
		adapter.activity.robotStore.removeRobot(robot);
		adapter.activity.robotStore.saveRobots();
		adapter.activity.robots.remove(robot);
		adapter.activity.adapter.notifyDataSetChanged();
	}
}
