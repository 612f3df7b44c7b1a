/*
 * Shows the stored robots as an expandable list, with each robot a group and its peripherals as
 * children. The list is kept in step with the robot store, the connection monitor and a driver for
 * the current robot. onCreate wires the listeners and builds the adapter over the robots list,
 * which the adapter shares by reference. Later reloads clear and refill that same list, sort it
 * and notify the adapter. While resumed, the activity holds a driver connection and a
 * peripheral-change receiver, and onPause releases both. Driver data is filtered in onDataReceived
 * and passed through RobotListHandler to applyNotification.
 */
package org.welmetra.android.robot;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.dalbevio.physical.PeripheralSettingActivity;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;
import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.ScanningActivity;
import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.util.RobotConnector;
import org.welmetra.android.util.StatusListener;

public final class RobotListActivity extends BasePlainActivity implements View.OnClickListener, DataListener, StatusListener, RobotChangeListener, RobotListListener {

	final static Collator collator = Collator.getInstance();
	/**
	 * Every re-sort of robots uses this comparator, so group positions follow RobotNameComparator
	 * order.
	 */
	final static Comparator sortComparator = new RobotNameComparator();

	SmartApplication app;
	RobotManager robotStore;
	PeripheralManager settings;
	RuntimeState appState;
	RobotConnector connectionMonitor;
	private RobotServiceClient robotConnection;
	/**
	 * True between onResume and onPause; onCurrentRobotChanged checks it before connecting or
	 * disconnecting drivers.
	 */
	private boolean resumed;
	private TextView headerView;
	private View registerRobotButton;
	private View registerPeripheralButton;
	ExpandableListView list;
	RobotListAdapter adapter;
	/**
	 * RobotListAdapter posts StartAnimationTask through this handler.
	 */
	Handler handler = new Handler();
	final RobotListHandler uiHandler = new RobotListHandler(this);
	/**
	 * This is the same list object the adapter reads as its groups, so it must be refilled in
	 * place and never reassigned after onCreate, or the adapter keeps showing the old list.
	 */
	ArrayList robots = new ArrayList();

	private final BroadcastReceiver peripheralChangeReceiver = new PeripheralChangeReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SmartApplication) getApplication();
		robotStore = app.getRobotRequestReceiver();
		settings = app.getPeripheralManager();
		appState = app.getRuntimeState();
		connectionMonitor = app.getRobotStateReceiver();
		// These listeners are removed only in onDestroy, so they stay active while paused.
		connectionMonitor.addStatusListener(this);
		robotStore.addRobotListListener(this);
		robotStore.addRobotChangeListener(this);
		setContentView(R.layout.robot_list_page);
		headerView = (TextView) findViewById(R.id.header);
		list = (ExpandableListView) findViewById(R.id.list);
		registerRobotButton = findViewById(R.id.register_robot);
		registerPeripheralButton = findViewById(R.id.register_peripheral);
		registerRobotButton.setOnClickListener(this);
		registerPeripheralButton.setOnClickListener(this);
		String headerText = headerView.getText().toString();
		// the digits '1' and '2' in the header text are replaced by button icons
		int firstMetaCharPos = headerText.indexOf('1');
		// Both digits must be present in the header string, since a missing one gives index -1 and
		// setSpan rejects that range.
		SpannableString spannableHeader = new SpannableString(headerText);
		// Theme 0 picks the kids drawables; any other theme picks the white ones.
		int deleteDrawableId = app.getAppearanceSettings().getTheme() == 0 ? R.drawable.ic_btn_delete_kids_normal : R.drawable.ic_btn_delete_white_normal;
		spannableHeader.setSpan(new ImageSpan(this, deleteDrawableId), firstMetaCharPos, firstMetaCharPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int secondMetaCharPos = headerText.indexOf('2');
		int modifyDrawableId = app.getAppearanceSettings().getTheme() == 0 ? R.drawable.ic_btn_modify_kids_normal : R.drawable.ic_btn_modify_white_normal;
		spannableHeader.setSpan(new ImageSpan(this, modifyDrawableId), secondMetaCharPos, secondMetaCharPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		headerView.setText(spannableHeader);
		robots = robotStore.getRobots();
		Collections.sort(robots, sortComparator);
		adapter = new RobotListAdapter(this, this, robots);
		list.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		connectionMonitor.removeStatusListener(this);
		robotStore.removeRobotListListener(this);
		robotStore.removeRobotChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		try {
			// Any exception from unregistering is ignored, so the driver below is still
			// disconnected.
			unregisterReceiver(peripheralChangeReceiver);
		} catch (Exception e) {
		}
		if (robotConnection != null) {
			robotConnection.disconnect();
			robotConnection.removeDataListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title call below assumes this activity is hosted inside MainActivity.
		resumed = true;
		((MainActivity) getParent()).setTitle(R.string.robot_list_title);
		// Registered here and unregistered in onPause, so peripheral-change broadcasts are handled
		// only while visible.
		registerReceiver(peripheralChangeReceiver, new IntentFilter("roboid.intent.action.PERIPHERALS_CHANGE"));
		RobotEntry currentRobot = robotStore.getCurrentRobot();
		if (currentRobot != null) {
			String robotName = currentRobot.getLabel();
			// A new driver is created on each resume, keyed by the current robot's label.
			robotConnection = RobotDriverFactory.createDriver(app, robotName);
		}
		if (robotConnection != null) {
			robotConnection.connect();
			robotConnection.addDataListener(this);
		}
		updatePeripheralButton(currentRobot);
		// Refilling in place lets the adapter see the store's current robots.
		robots.clear();
		robots.addAll(robotStore.getRobots());
		Collections.sort(robots, sortComparator);
		adapter.notifyDataSetChanged();
		refreshList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registration:
		case R.id.register_robot:
			// RemoveRobotClickListener sets the same caller, request state and running flag before
			// scanning.
			appState.setRuntimeCaller(1);
			appState.setRequestState(12);
			appState.setRunning(true);
			startActivity(new Intent(this, ScanningActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.register_peripheral:
			Intent intent = new Intent();
			intent.setClass(this, PeripheralSettingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDataReceived(MotorChannel channel, Object data, long time) {
		int code = channel.getId();
		// Only codes with bit 31 set are considered. For example, -2146435069 is 0x80100003, which
		// gives group 1, and -2145386492 is 0x80200004, which gives group 2, with the peripheral
		// id in bits 12-19.
		if ((code & 0x80000000) != 0) {
			// bits 20-29 of the code hold the group
			int group = (code & 0x3FF00000) >> 20;
			// Group values other than 1 and 2 are ignored.
			switch (group) {
			case 1:
				// arg1 carries the group, arg2 the peripheral id and obj the raw data.
				if ((code & 0xfff00fff) == -2146435069) uiHandler.sendMessage(uiHandler.obtainMessage(RobotListHandler.EVENT_PERIPHERAL_STATE_RECEIVED, group, channel.getPort(), data));
				break;
			case 2:
				if ((code & 0xfff00fff) == -2145386492) uiHandler.sendMessage(uiHandler.obtainMessage(RobotListHandler.EVENT_PERIPHERAL_STATE_RECEIVED, group, channel.getPort(), data));
				break;
			}
		}
	}

	void applyNotification(int group, int id, Object data) {
		RobotEntry robot = robotStore.getCurrentRobot();
		// With no current robot, the lookup uses priority 1.
		int controlPriority = robot != null ? robot.getPriority() : 1;
		PeripheralDescriptor obtainedPeripheral = PeripheralCatalog.obtain(group, id, controlPriority);
		if (obtainedPeripheral != null) {
			switch (group) {
			case 1:
				// For group 1, data must be an int array with at least one element; the spin
				// starts only when its first value is 1, while group 2 always spins.
				// notifyDataSetChanged lets getChildView start the rotation.
				int[] versions = (int[]) data;
				if (versions[0] == 1) {
					obtainedPeripheral.setAnimating(true);
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				obtainedPeripheral.setAnimating(true);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onErrorCode(int errorCode) {
	}

	@Override
	public void onNameFound(String name) {
	}

	@Override
	public void onCurrentRobotChanged(RobotEntry robot) {
		// A null robot keeps the existing driver and only updates the button.
		if (robot != null) {
			String robotName = robot.getLabel();
			// While paused, onPause has already disconnected the old driver, so it is disconnected
			// here only when resumed.
			if (resumed && robotConnection != null) {
				robotConnection.disconnect();
				robotConnection.removeDataListener(this);
			}
			// While paused, the new driver is only stored; onResume later replaces it with one for
			// the current robot.
			robotConnection = RobotDriverFactory.createDriver(app, robotName);
			if (resumed && robotConnection != null) {
				robotConnection.connect();
				robotConnection.addDataListener(this);
			}
		}
		updatePeripheralButton(robot);
	}

	@Override
	public void onRobotListLoaded() {
		robots.clear();
		robots.addAll(robotStore.getRobots());
		Collections.sort(robots, sortComparator);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStateChanged(int state) {
		// Redrawing lets getGroupView re-evaluate the connected indicator and expansion against
		// the new monitor state.
		adapter.notifyDataSetChanged();
	}

	private void updatePeripheralButton(RobotEntry currentRobot) {
		// With no robot, the button keeps its last visibility; priority 0 hides it and any other
		// priority shows it.
		if (currentRobot != null) {
			int priority = currentRobot.getPriority();
			if (priority == 0) registerPeripheralButton.setVisibility(View.GONE);
			else registerPeripheralButton.setVisibility(View.VISIBLE);
		}
	}

	private void refreshList() {
		// Result codes 2 and 3 both reload and sort the list. Any code is then reset to 0, so each
		// result is handled once.
		switch (appState.getResultCode()) {
		case 2:
			robots.clear();
			robots.addAll(robotStore.getRobots());
			Collections.sort(robots, sortComparator);
			adapter.notifyDataSetChanged();
			break;
		case 3:
			robots.clear();
			robots.addAll(robotStore.getRobots());
			Collections.sort(robots, sortComparator);
			adapter.notifyDataSetChanged();
			break;
		}
		appState.setResultCode(0);
	}
}
