/*
 * Drives the volume, balance and light screens of the Settings tab against a simulated paired
 * robot under Robolectric. Each test opens its screen through open, which connects the robot and
 * clicks the screen's preference. The test then works the screen with clicks, full touch presses
 * or cancelled presses. Frames the robot received are polled with Robots.runUntil and read through
 * last as unsigned payload bytes, while saved preferences and shown values are checked directly.
 */
package kr.dalbevio.physical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.setting.SettingActivity;
import org.welmetra.android.setting.SettingTabTest;
import org.welmetra.android.util.VolumeController;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class HardwareSettingTest {
    /**
     * The Robolectric application, cast so the tests can reach its robot state receiver and its
     * shared preferences.
     */
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    /**
     * A new paired robot for each test, since JUnit builds a new instance of the class for every
     * test method; open stores it before MainActivity starts.
     */
    private final Robot albert = Robots.paired("Albert");

    /** Albert connected, and the screen of this entry of the Settings tab opened over MainActivity. */
    private <T extends Activity> T open(String key, Class<T> type) {
        Robots.store(albert);
        ActivityController<MainActivity> main = Robots.start();
        // Fails the test unless the robot connects and the receiver's state reaches 2 within
        // runUntil's polling; the screens opened below send their frames to this robot.
        assertTrue(Robots.runUntil(() -> albert.connected() && app.getRobotStateReceiver().getState() == 2));
        SettingActivity setting = SettingTabTest.openSettingTab(main.get());
        Preference preference = setting.findPreference(key);
        // Calls the preference's click listener directly, the path a tap on the row takes, which
        // starts the screen of the requested type.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Pauses MainActivity, as a screen opened over it would, before Robots.follow returns the
        // started activity of that type.
        main.pause();
        return Robots.follow(type).get();
    }

    private static void press(Activity screen, int button) {
        View view = screen.findViewById(button);
        // Touches go through dispatchTouchEvent rather than performClick, so a listener that acts
        // on the down or on the up of a touch sees both; all times and coordinates are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A press the phone cancels (its touch went to a scroll, say); the phone then runs on for a second. */
    private static void cancelledPress(Activity screen, int button) {
        View view = screen.findViewById(button);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The last frame of this type the robot received, as unsigned bytes from the payload on. */
    private int[] last(int type) {
        List<byte[]> frames = albert.received(type);
        int[] payload = new int[32];
        if (!frames.isEmpty()) {
            byte[] frame = frames.get(frames.size() - 1);
            // The payload starts at frame byte 4. A frame shorter than 36 bytes leaves the rest of
            // the 32 slots at 0, and a longer one is cut at 32. The mask turns a byte of -1 into
            // 255, which the colour checks below rely on.
            for (int i = 4; i < frame.length && i < 36; i++) {
                payload[i - 4] = frame[i] & 0xff;
            }
        }
        return payload;
    }

    @Test
    public void volumesChangeOnThePhoneAndTheRobot() {
        VolumeSettingActivity volume = open("preferences_hw_volume", VolumeSettingActivity.class);
        press(volume, R.id.robot_volume_up);
        // One press on robot_volume_up sets both first payload bytes of the type 1 frame to 91,
        // and the same 91 is saved in the robot's preferences.
        assertTrue(Robots.runUntil(() -> last(1)[0] == 91 && last(1)[1] == 91));
        assertEquals(91, app.getSharedPreferences("kr.dalbevio.physical.albert_preferences", 0)
                .getInt("preferences_robot_volume", 0));
        // media is read first because the starting volume is whatever the test device gives; only
        // the one-step drop and its shown text are checked.
        int media = VolumeController.getVolume(app);
        press(volume, R.id.media_volume_down);
        assertEquals(media - 1, VolumeController.getVolume(app));
        assertEquals("" + (media - 1), ((TextView) volume.findViewById(R.id.media_volume_value)).getText().toString());
        // A held volume key: the key repeats, but only its first down takes a step at once.
        for (int repeat = 0; repeat < 4; repeat++) {
            volume.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                    new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat));
        }
        volume.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two steps below the start: one from media_volume_down and one from the whole held key.
        assertEquals(media - 2, VolumeController.getVolume(app));
        // Even a cancelled press takes the robot volume one step, 91 to 90, and the idle second
        // after the cancel adds no further step.
        cancelledPress(volume, R.id.robot_volume_down);
        assertEquals(90, app.getSharedPreferences("kr.dalbevio.physical.albert_preferences", 0)
                .getInt("preferences_robot_volume", 0));
    }

    @Test
    public void balanceRunsTheWheelsPreviewsAndSaves() {
        BalanceSettingActivity balance = open("preferences_hw_balance", BalanceSettingActivity.class);
        balance.findViewById(R.id.start).performClick();
        // Start sends a type 0 frame with both wheel bytes at 50.
        assertTrue(Robots.runUntil(() -> last(0)[0] == 50 && last(0)[1] == 50));
        cancelledPress(balance, R.id.speed_up);
        // The cancelled press on speed_up still moves the speed one step, 50 to 51.
        assertEquals("51", ((TextView) balance.findViewById(R.id.speed_value)).getText().toString());
        press(balance, R.id.balance_up);
        assertTrue(Robots.runUntil(() -> last(2)[0] == 1));
        balance.findViewById(R.id.save).performClick();
        // Save sends a type 3 frame whose first payload byte is 1, and the balance shown returns
        // to 0 afterwards.
        assertTrue(Robots.runUntil(() -> last(3)[0] == 1));
        assertEquals("0", ((TextView) balance.findViewById(R.id.balance_value)).getText().toString());
        balance.findViewById(R.id.stop).performClick();
        assertTrue(Robots.runUntil(() -> last(0)[0] == 0 && last(0)[1] == 0));
    }

    @Test
    public void lightsShowTheSavedColoursTakeNewOnesAndSave() {
        LightSettingActivity light = open("preferences_hw_light", LightSettingActivity.class);
        // Hue 29 at full saturation and value: orange eyes.
        assertTrue(Robots.runUntil(() -> last(0)[7] == 255 && last(0)[8] == 123 && last(0)[9] == 0));
        light.findViewById(R.id.left_eye_color).performClick();
        // The dialog opened by left_eye_color shows its colours in a GridView with the id content.
        GridView colors = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // 120 degrees at full saturation: green.
        colors.performItemClick(null, 30, 30);
        assertTrue(Robots.runUntil(() -> last(0)[7] == 0 && last(0)[8] == 255 && last(0)[9] == 0));
        press(light, R.id.body_led_brightness_down);
        // One full press on body_led_brightness_down takes payload byte 2 to 99; the cancelled
        // press after it leaves 98 on the screen.
        assertTrue(Robots.runUntil(() -> last(0)[2] == 99));
        cancelledPress(light, R.id.body_led_brightness_down);
        assertEquals("98", ((TextView) light.findViewById(R.id.body_led_brightness_value)).getText().toString());
        light.findViewById(R.id.save).performClick();
        // Save sends exactly one type 11 frame and finishes the screen.
        assertTrue(Robots.runUntil(() -> albert.received(11).size() == 1));
        assertTrue(light.isFinishing());
    }
}
