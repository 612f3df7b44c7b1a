/*
 * Shows the settings screen for the current robot and opens the sub-screens. The preference layout
 * comes from the robot's mode, and the whole screen is rebuilt whenever the RobotManager reports a
 * new current robot. The listener is registered in onCreate and removed in onDestroy. Clicks are
 * routed by preference key, and the theme, wallpaper and icon-background screens return results
 * that make the hosting MainActivity redraw. onResume sets the parent's title and refreshes the
 * call-blocking summary from the default shared preferences.
 */
package org.welmetra.android.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import kr.dalbevio.physical.BalanceSettingActivity;
import kr.dalbevio.physical.LightSettingActivity;
import kr.dalbevio.physical.PeripheralSettingActivity;
import kr.dalbevio.physical.VolumeSettingActivity;

import org.welmetra.android.activity.BasePreferenceActivity;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.util.VersionUtils;
import org.welmetra.android.idle.ActionListActivity;
import org.welmetra.android.idle.ScreenSaverListActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotChangeListener;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.widget.ExtraPreference;

public final class SettingActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener, RobotChangeListener {
	private RobotManager robotManager;
	
	@Override
	public void onCurrentRobotChanged(RobotEntry robotEntry) {
		// Rebuilds the whole screen, because a different robot can use a different layout.
		loadPreferences();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 83: // theme
	        // The sub-screens set result 1 on Finish. Cancel or Back leave RESULT_CANCELED, which
	        // is 0, so nothing is redrawn in those cases.
	        if (resultCode > 0) {
	        	((MainActivity) getParent()).updateTabBackground(false);
	        	((MainActivity) getParent()).restart();
	        }
			break;
		case 4567: // wallpaper
	        if (resultCode > 0) {
	        	((MainActivity) getParent()).updateTabBackground(false);
	        	((MainActivity) getParent()).selectLauncherTab();
	        }
			break;
		case 8901: // icon background
	        if (resultCode > 0) {
	        	((MainActivity) getParent()).refreshLauncher();
	        	((MainActivity) getParent()).selectLauncherTab();
	        }
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SmartApplication application = (SmartApplication) getApplication();
		robotManager = application.getRobotRequestReceiver();
		// Paired with the removal in onDestroy.
		robotManager.addRobotChangeListener(this);
        setContentView(R.layout.preference_page);
		// A transparent cache hint lets the list draw over the page background while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		loadPreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		robotManager.removeRobotChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are matched exactly. Request codes 2345 and 6789 reach onActivityResult but match
		// no case there, and the four hardware screens are started without any result.
		String key = preference.getKey();
		if ("preferences_theme".equals(key)) 
			startActivityForResult(new Intent(this, ThemeSettingActivity.class), 83);
		else if ("preferences_wallpaper".equals(key)) 
			startActivityForResult(new Intent(this, WallpaperSettingActivity.class), 4567);
		else if ("preferences_icon_background".equals(key)) 
			startActivityForResult(new Intent(this, IconSettingActivity.class), 8901);
		else if ("preferences_idle_action".equals(key))
			startActivityForResult(new Intent(this, ActionListActivity.class), 2345);
		else if ("preferences_idle_screensaver".equals(key))
			startActivityForResult(new Intent(this, ScreenSaverListActivity.class), 6789);
		else if ("preferences_hw_volume".equals(key))
			startActivity(new Intent(this, VolumeSettingActivity.class));
		else if ("preferences_hw_balance".equals(key))
			startActivity(new Intent(this, BalanceSettingActivity.class));
		else if ("preferences_hw_light".equals(key))
			startActivity(new Intent(this, LightSettingActivity.class));
		else if ("preferences_hw_peripheral".equals(key))
			startActivity(new Intent(this, PeripheralSettingActivity.class));
		else if ("preferences_blockcall".equals(key)) {
			// No result is needed here; onResume refreshes the summary when this screen returns.
			startActivity(new Intent(this, BlockCallListActivity.class));
		} else if ("preferences_help".equals(key)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			startActivity(Intent.createChooser(intent, "Send Mail"));
		} else {
			// Keys not listed above, including the bluetooth and power-off check boxes, return
			// false.
			return false;
		}
		return true;
	}
	
	private void loadPreferences() {
		RobotEntry robotEntry = robotManager.getCurrentRobot();
		// Without a current robot, the screen is left as it was.
		if (robotEntry == null)
			return;
		
		// addPreferencesFromResource adds to the current screen, so clearing it first makes the
		// new layout replace the old one.
		setPreferenceScreen(null);
		// The robot's mode is used as the preference XML resource.
		addPreferencesFromResource(robotEntry.getMode());
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		
		// Each robot's layout may leave out some of these keys, which is why each listener below
		// is set only when the preference exists.
		Preference volumePref = preferenceScreen.findPreference("preferences_hw_volume");
		Preference peripheralPref = preferenceScreen.findPreference("preferences_hw_peripheral");
		Preference balancePref = preferenceScreen.findPreference("preferences_hw_balance");
		Preference lightPref = preferenceScreen.findPreference("preferences_hw_light");
		Preference themePref = preferenceScreen.findPreference("preferences_theme");
		Preference wallpaperPref = preferenceScreen.findPreference("preferences_wallpaper");
		Preference iconBackgroundPref = preferenceScreen.findPreference("preferences_icon_background");

		Preference idleActionPref = preferenceScreen.findPreference("preferences_idle_action");
		Preference screenSaverPref = preferenceScreen.findPreference("preferences_idle_screensaver");
		CheckBoxPreference bluetoothPref = (CheckBoxPreference) preferenceScreen.findPreference("preferences_bluetooth");
		CheckBoxPreference poweroffPref = (CheckBoxPreference) preferenceScreen.findPreference("preferences_poweroff");
		Preference blockcallPref = preferenceScreen.findPreference("preferences_blockcall");
		Preference helpPref = preferenceScreen.findPreference("preferences_help");
		ExtraPreference versionPref = (ExtraPreference) preferenceScreen.findPreference("preferences_version");
		versionPref.setExtraText(VersionUtils.getVersionName(this));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (volumePref != null)
			volumePref.setOnPreferenceClickListener(this);
		if (peripheralPref != null)
			peripheralPref.setOnPreferenceClickListener(this);
		if (balancePref != null)
			balancePref.setOnPreferenceClickListener(this);
		if (lightPref != null)
			lightPref.setOnPreferenceClickListener(this);
		if (themePref != null)
			themePref.setOnPreferenceClickListener(this);
		if (wallpaperPref != null)
			wallpaperPref.setOnPreferenceClickListener(this);
		if (iconBackgroundPref != null)
			iconBackgroundPref.setOnPreferenceClickListener(this);
		if (idleActionPref != null)
			idleActionPref.setOnPreferenceClickListener(this);
		if (screenSaverPref != null)
			screenSaverPref.setOnPreferenceClickListener(this);
		if (helpPref != null)
			helpPref.setOnPreferenceClickListener(this);
		if (bluetoothPref != null) {
			bluetoothPref.setOnPreferenceClickListener(this);
			// An unset stored flag shows as checked for both check boxes.
			bluetoothPref.setChecked(prefs.getBoolean("preferences_bluetooth", true));
		}
		if (poweroffPref != null) {
			poweroffPref.setOnPreferenceClickListener(this);
			poweroffPref.setChecked(prefs.getBoolean("preferences_poweroff", true));
		}
		if (blockcallPref != null) {
			blockcallPref.setOnPreferenceClickListener(this);
			// An unset call-blocking flag counts as off.
			if (prefs.getBoolean("preferences_blockcall", false)) { 
				blockcallPref.setSummary(R.string.preferences_blockcall_summary_on);
			} else {
				blockcallPref.setSummary(R.string.preferences_blockcall_summary_off);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Activity parent = getParent();
		// The title is set only when this activity has a parent.
		if (parent != null) ((MainActivity) parent).setTitle(R.string.setting_title);
		
		// Re-read on every resume so the summary follows the stored flag after returning from
		// BlockCallListActivity. Without a current robot there is no screen yet, and this finds
		// nothing.
		Preference blockcallPref = findPreference("preferences_blockcall");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (blockcallPref != null) {
			if (prefs.getBoolean("preferences_blockcall", false)) { 
				blockcallPref.setSummary(R.string.preferences_blockcall_summary_on);
			} else {
				blockcallPref.setSummary(R.string.preferences_blockcall_summary_off);
			}
		}
	}
	
}
