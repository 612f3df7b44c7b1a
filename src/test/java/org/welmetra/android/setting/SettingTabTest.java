/*
 * Tests the Settings tab hosted in MainActivity: each entry must start its own screen, the help
 * entry must start a chooser around a send intent, and the screen must be rebuilt whenever the
 * stored robot changes. BlockCallTest uses its two static helpers too. openSettingTab selects the
 * tab by its "setting" tag and fetches that child activity from MainActivity's local activity
 * manager. click first empties the queue of intents started on the parent's shadow, then fires the
 * entry's click listener and returns the one intent it started.
 */
package org.welmetra.android.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import kr.dalbevio.physical.BalanceSettingActivity;
import kr.dalbevio.physical.LightSettingActivity;
import kr.dalbevio.physical.PeripheralSettingActivity;
import kr.dalbevio.physical.VolumeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.idle.ActionListActivity;
import org.welmetra.android.idle.ScreenSaverListActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.NamedRobots;
import org.welmetra.android.widget.ExtraPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {

    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    /** Selects the Settings tab of MainActivity and returns its activity. */
    public static SettingActivity openSettingTab(MainActivity main) {
        main.getTabs().setCurrentTabByTag("setting");
        // The same "setting" tag both selects the tab and names the child activity in the local
        // activity manager.
        return (SettingActivity) main.getLocalActivityManager().getActivity("setting");
    }

    /** Touches the entry with this key and returns what it started. */
    public static IntentForResult click(SettingActivity setting, String key) {
        // The tab's activity starts screens through its parent MainActivity, so started intents
        // are read from the parent's shadow.
        ShadowActivity main = shadowOf(setting.getParent());
        // Drains earlier starts so the intent returned below belongs to this click alone.
        while (main.getNextStartedActivityForResult() != null) {
        }
        Preference preference = setting.findPreference(key);
        // The listener is called directly, so an entry with no listener would throw a
        // NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Returns null when the click started nothing.
        return main.getNextStartedActivityForResult();
    }

    @Test
    public void eachEntryOpensItsScreen() {
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        SettingActivity setting = openSettingTab(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals("1.0", ((ExtraPreference) setting.findPreference("preferences_version")).getExtraText());
        // No block preference is saved in this test, so the entry shows the "off" summary.
        assertEquals(app.getText(R.string.preferences_blockcall_summary_off), setting.findPreference("preferences_blockcall").getSummary());
        String[] keys = {"preferences_theme", "preferences_wallpaper", "preferences_icon_background", "preferences_idle_action",
                "preferences_idle_screensaver", "preferences_hw_volume", "preferences_hw_balance", "preferences_hw_light",
                "preferences_hw_peripheral", "preferences_blockcall"};
        Class<?>[] screens = {ThemeSettingActivity.class, WallpaperSettingActivity.class, IconSettingActivity.class,
                ActionListActivity.class, ScreenSaverListActivity.class, VolumeSettingActivity.class, BalanceSettingActivity.class,
                LightSettingActivity.class, PeripheralSettingActivity.class, BlockCallListActivity.class};
        // keys and screens are paired by index, and the key is the failure message, so a mismatch
        // names the entry.
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screens[i].getName(), click(setting, keys[i]).intent.getComponent().getClassName());
        }
        Intent help = click(setting, "preferences_help").intent;
        // Help starts no screen of its own; it wraps a send intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, help.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) help.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"},
                ((Intent) help.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void screenIsRebuiltForEachCurrentRobot() {
        // Before any robot is stored the tab opens empty.
        SettingActivity setting = openSettingTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The tab is opened before any robot is stored, so it has no preference screen.
        assertNull(setting.getPreferenceScreen());

        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        // Storing a robot rebuilds the screen of the tab already open, with no new activity.
        assertNotNull(setting.findPreference("preferences_hw_peripheral"));
        // The school robot takes no peripherals.
        NamedRobots.store(app, "kr.dalbevio.physical.albert.school", "School");
        // Switching to the school robot drops the peripheral entry but keeps shared ones such as
        // the theme.
        assertNull(setting.findPreference("preferences_hw_peripheral"));
        assertNotNull(setting.findPreference("preferences_theme"));
    }
}
