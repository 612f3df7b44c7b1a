/*
 * Adjusts two volumes: the phone's media volume through VolumeController, and a robot volume kept
 * in the current robot's preferences and sent through the channel manager. Each up or down press
 * changes the value by one at once and queues a repeat message 500 ms later on repeatHandler.
 * stopRepeat removes all four repeat codes on release, key up or pause. The seek bars set the same
 * values but save and apply them only when the user moved them, so setProgress calls from the step
 * methods just resync the field.
 */
package kr.dalbevio.physical;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.util.VolumeController;

public final class VolumeSettingActivity extends Activity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Codes 1 to 4 mean media up, media down, robot up and robot down, as posted from onTouch and
	 * onKeyDown.
	 */
	private final VolumeSettingHandler repeatHandler = new VolumeSettingHandler(this);

	private TextView headerView;
	private TextView mediaVolumeValue;

	private ImageButton mediaVolumeUp;
	private ImageButton mediaVolumeDown;

	private SeekBar mediaVolumeSeek;

	private View robotVolumePanel;
	private TextView robotVolumeValue;

	private ImageButton robotVolumeUp;
	private ImageButton robotVolumeDown;

	private SeekBar robotVolumeSeek;
	private View robotVolumeDivider;

	private SharedPreferences preferences;
	/**
	 * This is the upper bound for the media value and its seek bar, read from VolumeController at
	 * creation.
	 */
	private int maxMediaVolume;

	private ChannelManager robotSound;
	private int mediaVolume;
	/**
	 * Ranges from 0 to 100. It stays 0 when there is no current robot, since only a robot's
	 * preferences supply the default of 90.
	 */
	private int robotVolume;

	private void stopRepeat() {
		repeatHandler.removeMessages(1);
		repeatHandler.removeMessages(2);
		repeatHandler.removeMessages(3);
		repeatHandler.removeMessages(4);
	}

	private void setMediaVolume() {
		// This only stores the media value; showMediaVolume is what changes the live volume.
		VolumeController.saveVolume(this, mediaVolume);
	}

	private void showMediaVolume() {
		int volume = mediaVolume;
		mediaVolumeValue.setText("" + volume);
		VolumeController.setVolume(this, volume);
	}

	private void saveRobotVolume() {
		// With no current robot there are no preferences, so the robot value is not stored.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("preferences_robot_volume", robotVolume);
			// commit writes synchronously, once for each step while a button is held.
			editor.commit();
		}
	}

	private void applyRobotVolume() {
		int volume = robotVolume;
		robotVolumeValue.setText("" + volume);
		// The value is sent as both volume arguments of one event.
		robotSound.sendEvent(1, volume, volume, 0, null);
	}

	void increaseMediaVolume() {
		int nextVolume = mediaVolume + 1;
		// Clamps at the top: with a maximum of 15 and a value of 15, the value stays 15 but is
		// still saved and applied again.
		if (nextVolume > maxMediaVolume) {
			nextVolume = maxMediaVolume;
		}
		mediaVolume = nextVolume;

		mediaVolumeSeek.setProgress(mediaVolume);
		setMediaVolume();
		showMediaVolume();
	}

	void decreaseMediaVolume() {
		int nextVolume = mediaVolume - 1;
		if (nextVolume < 0) {
			nextVolume = 0;
		}
		mediaVolume = nextVolume;

		mediaVolumeSeek.setProgress(mediaVolume);
		setMediaVolume();
		showMediaVolume();
	}

	void increaseRobotVolume() {
		int nextVolume = robotVolume + 1;
		// The robot range is fixed at 0 to 100, matching the seek bar's max.
		if (nextVolume > 100) {
			nextVolume = 100;
		}
		robotVolume = nextVolume;

		robotVolumeSeek.setProgress(robotVolume);
		saveRobotVolume();
		applyRobotVolume();
	}

	void decreaseRobotVolume() {
		int nextVolume = robotVolume - 1;
		if (nextVolume < 0) {
			nextVolume = 0;
		}
		robotVolume = nextVolume;

		robotVolumeSeek.setProgress(robotVolume);
		saveRobotVolume();
		applyRobotVolume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SmartApplication application = (SmartApplication) getApplication();
		robotSound = application.getChannelManager();
		// The theme is set before setContentView so the inflated views use it.
		setTheme(application.getAppearanceSettings().getThemeStyle());
		setContentView(R.layout.volume_setting_page);

		headerView = (TextView) findViewById(R.id.header);

		mediaVolumeValue = (TextView) findViewById(R.id.media_volume_value);
		mediaVolumeUp = (ImageButton) findViewById(R.id.media_volume_up);
		mediaVolumeDown = (ImageButton) findViewById(R.id.media_volume_down);
		mediaVolumeSeek = (SeekBar) findViewById(R.id.media_volume_seek);

		robotVolumePanel = findViewById(R.id.robot_volume_panel);
		robotVolumeValue = (TextView) findViewById(R.id.robot_volume_value);
		robotVolumeUp = (ImageButton) findViewById(R.id.robot_volume_up);
		robotVolumeDown = (ImageButton) findViewById(R.id.robot_volume_down);
		robotVolumeSeek = (SeekBar) findViewById(R.id.robot_volume_seek);
		robotVolumeDivider = findViewById(R.id.robot_volume_divider);

		maxMediaVolume = VolumeController.getMaxVolume(this);
		mediaVolume = VolumeController.getVolume(this);
		mediaVolumeValue.setText("" + mediaVolume);
		mediaVolumeSeek.setMax(maxMediaVolume);
		mediaVolumeSeek.setProgress(mediaVolume);
		mediaVolumeSeek.setOnSeekBarChangeListener(this);
		mediaVolumeUp.setOnTouchListener(this);
		mediaVolumeDown.setOnTouchListener(this);

		RobotEntry entry = application.getRobotRequestReceiver().getCurrentRobot();
		if (entry != null) {
			String name = entry.getPreferencesName();
			preferences = getSharedPreferences(name, Context.MODE_PRIVATE);
			robotVolume = preferences.getInt("preferences_robot_volume", 90);
			String activityName = entry.getPackageName();
			// These two robot packages get a phone-only header and a hidden robot panel; the robot
			// controls are still wired below.
			if ("kr.dalbevio.physical.albert.pop".equals(activityName) || "kr.dalbevio.physical.albert.school".equals(activityName)) {
				headerView.setText(R.string.hw_volume_header_phone_only);
				robotVolumePanel.setVisibility(View.GONE);
				robotVolumeDivider.setVisibility(View.GONE);
			}
		}

		robotVolumeValue.setText("" + robotVolume);
		robotVolumeSeek.setMax(100);
		robotVolumeSeek.setProgress(robotVolume);
		robotVolumeSeek.setOnSeekBarChangeListener(this);
		robotVolumeUp.setOnTouchListener(this);
		robotVolumeDown.setOnTouchListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Only the first key event steps. The system's auto-repeat events are consumed without
			// stepping, and repeats come from repeatHandler instead.
			if (event.getRepeatCount() == 0) {
				increaseMediaVolume();
				repeatHandler.sendEmptyMessageDelayed(1, 500);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getRepeatCount() == 0) {
				decreaseMediaVolume();
				repeatHandler.sendEmptyMessageDelayed(2, 500);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		// Returns true for the volume keys, so the system does not also change the volume.
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing any key stops every pending repeat, not just the ones started by the volume
		// keys.
		stopRepeat();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops repeats from continuing while the page is not in front.
		stopRepeat();
	}

	@Override
	public void onProgressChanged(SeekBar slider, int position, boolean fromUser) {
		switch (slider.getId()) {
		case R.id.media_volume_seek:
			mediaVolume = position;
			if (fromUser) {
				setMediaVolume();
				showMediaVolume();
			}
			break;
		case R.id.robot_volume_seek:
			robotVolume = position;
			if (fromUser) {
				saveRobotVolume();
				applyRobotVolume();
			}
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onTouch(View button, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (button.getId()) {
			case R.id.media_volume_up:
				increaseMediaVolume();
				repeatHandler.sendEmptyMessageDelayed(1, 500);
				break;
			case R.id.media_volume_down:
				decreaseMediaVolume();
				repeatHandler.sendEmptyMessageDelayed(2, 500);
				break;
			case R.id.robot_volume_up:
				increaseRobotVolume();
				repeatHandler.sendEmptyMessageDelayed(3, 500);
				break;
			case R.id.robot_volume_down:
				decreaseRobotVolume();
				repeatHandler.sendEmptyMessageDelayed(4, 500);
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Cancel covers a touch taken away from the button, which would otherwise leave the repeat
		// running.
		case MotionEvent.ACTION_CANCEL:
			stopRepeat();
			break;
		}
		// Returning false lets the button's own touch handling, such as its pressed state, still
		// run.
		return false;
	}
}
