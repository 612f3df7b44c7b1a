/*
 * Removes the current robot, as wired to the current row's delete button in getGroupView. It drops
 * the robot from the shown list and the store, and removes its market goods once no stored robot
 * has that package name. Then it either opens scanning or makes the first remaining robot current
 * and reconnects.
 */
package org.welmetra.android.robot;

import android.content.Intent;
import android.view.View;

import org.welmetra.android.activity.ScanningActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.market.MarketManager;

class RemoveRobotClickListener implements View.OnClickListener {

	final RobotListAdapter adapter;
	private final RobotEntry robot;

	RemoveRobotClickListener(RobotListAdapter adapter, RobotEntry robot) {
		this.adapter = adapter;
		this.robot = robot;
	}

	@Override
	public void onClick(View v) {
		adapter.activity.robots.remove(robot);
		int currentIndex = adapter.activity.robotStore.removeRobot(robot);
		// Goods are removed only when the store no longer returns a robot for this package name.
		if (adapter.activity.robotStore.getRobotById(robot.getPackageName()) == null) {
			MarketManager.getMyGoods().removeGoods(robot.getPackageName(), robot.getLabel());
			MarketManager.getMyGoods().save(adapter.activity.app);
		}
		if (currentIndex == 0) {// 리스트에 로봇이 없으면 스캔 화면으로 이동.
			adapter.activity.robotStore.setCurrentRobot((RobotEntry) null);
			adapter.activity.robotStore.saveRobots();
			adapter.activity.adapter.notifyDataSetChanged();
			adapter.activity.appState.setRuntimeCaller(1);
			// Caller 1, request state 12 and running true match what RobotListActivity.onClick
			// sets before opening scanning.
			adapter.activity.appState.setRequestState(12);
			adapter.activity.appState.setRunning(true);
			adapter.activity.startActivity(new Intent(adapter.activity, ScanningActivity.class));
			adapter.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else if (currentIndex > 0 && adapter.activity.robots.size() > 0) {
			// Reached only for a positive index with robots left; a negative index changes nothing
			// after the removal. robots was sorted with sortComparator, so index 0 is the first
			// remaining robot in that order.
			RobotEntry entry = (RobotEntry) adapter.activity.robots.get(0);
			adapter.activity.robotStore.setCurrentRobot(entry);
			adapter.activity.robotStore.saveRobots();
			adapter.activity.adapter.notifyDataSetChanged();
			adapter.activity.connectionMonitor.connect(entry);
		}
	}
}
