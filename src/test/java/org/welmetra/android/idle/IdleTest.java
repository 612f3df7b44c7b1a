/*
 * Checks the idle features through the Settings tab: the idle action, a service that runs while
 * the launcher is shown, and the screensaver, an activity started after the chosen time without
 * user interaction. Each test installs a fake idle app for a robot category, stores a named robot
 * and runs the idle loader thread before any list is read. open() leaves MainActivity paused
 * behind the chosen list page, and resuming it applies the choices. Choices are kept in the
 * robot's own preferences, so they also apply when the activity first starts.
 */
package org.welmetra.android.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.NamedRobots;
import org.welmetra.android.setting.SettingActivity;
import org.welmetra.android.setting.SettingTabTest;

import phone.IdleApps;

@RunWith(RobolectricTestRunner.class)
public class IdleTest {

    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    private final ShadowApplication phone = shadowOf(app);

    /** Lets the idle loader thread finish its work and hand the results to the main thread. */
    private static void idleLoader() {
        // The loader runs on its own looper thread, found by its name; idling it runs its queued
        // loads, and idling the main looper then delivers what they posted.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("idle-loader")) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the list of the Settings entry while MainActivity waits behind it. */
    private <T extends Activity> T open(ActivityController<MainActivity> main, String key, Class<T> page) {
        // Clicking the entry yields the intent the page would be started with, and the test builds
        // that page from it.
        SettingActivity setting = SettingTabTest.openSettingTab(main.get());
        Intent opened = SettingTabTest.click(setting, key).intent;
        // Pausing MainActivity as the page comes to the front stops the idle action service, as
        // the first test checks.
        main.pause();
        return Robolectric.buildActivity(page, opened).setup().get();
    }

    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        // Inflates each row and reads its title, with ; after every entry, so two rows give
        // None;Dance;.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void chosenIdleActionRunsWhileShownAndScreensaverAfterTheChosenTime() {
        IdleApps.install(app, "roboid.intent.category.ALL");
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        idleLoader();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        ActionListActivity actions = open(main, "preferences_idle_action", ActionListActivity.class);
        // None comes first, then Dance from the idle app installed for all robots.
        assertEquals("None;Dance;", titles(actions.getListView()));
        actions.getListAdapter().getView(1, null, actions.getListView()).performClick();
        actions.findViewById(R.id.finish).performClick();
        main.resume();
        // Resuming MainActivity with an action chosen starts that action's service.
        assertEquals(IdleApps.ACTION, phone.getNextStartedService().getComponent());

        ScreenSaverListActivity screensavers = open(main, "preferences_idle_screensaver", ScreenSaverListActivity.class);
        assertEquals(IdleApps.ACTION, phone.getNextStoppedService().getComponent());
        assertEquals("None;Stars;", titles(screensavers.getListView()));
        screensavers.getListAdapter().getView(1, null, screensavers.getListView()).performClick();
        // Three steps down leave the time at 1, which the waits below treat as one minute.
        for (int i = 0; i < 3; i++) {
            screensavers.findViewById(R.id.time_down).performClick();
        }
        assertEquals("1", ((TextView) screensavers.findViewById(R.id.time_value)).getText().toString());
        screensavers.findViewById(R.id.finish).performClick();
        main.resume();

        // Empties the queue of started activities so that only a screensaver started later is
        // seen.
        while (phone.getNextStartedActivity() != null) {
        }
        // 50 seconds pass, an interaction restarts the count, and 50 more fall short of the
        // minute; the next 10 make 60 seconds since the interaction, and the screensaver starts.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        main.get().onUserInteraction();
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertNull(phone.getNextStartedActivity());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(IdleApps.SCREENSAVER, phone.getNextStartedActivity().getComponent());
    }

    @Test
    public void listsHoldTheEntriesOfTheCurrentRobotOrAll() {
        IdleApps.install(app, "kr.dalbevio.physical.alpha");
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        idleLoader();
        ActionListActivity actions = open(Robolectric.buildActivity(MainActivity.class).setup(), "preferences_idle_action", ActionListActivity.class);
        // The idle app serves only Alpha's category, so with Albert stored only None is listed.
        assertEquals("None;", titles(actions.getListView()));

        NamedRobots.store(app, "kr.dalbevio.physical.alpha", "Alpha");
        // After Alpha is stored and the loader runs, the same open list shows Dance without being
        // reopened.
        idleLoader();
        assertEquals("None;Dance;", titles(actions.getListView()));
    }

    @Test
    public void updatedIdleAppKeepsItsScreensaver() {
        IdleApps.install(app, "roboid.intent.category.ALL");
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        idleLoader();
        ScreenSaverListActivity screensavers = open(Robolectric.buildActivity(MainActivity.class).setup(),
                "preferences_idle_screensaver", ScreenSaverListActivity.class);
        assertEquals("None;Stars;", titles(screensavers.getListView()));

        // A package-changed broadcast for the idle app makes the lists load again, and the
        // screensaver must still be offered afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", IdleApps.PACKAGE, null)));
        ShadowLooper.idleMainLooper();
        idleLoader();
        assertEquals("None;Stars;", titles(screensavers.getListView()));
    }

    @Test
    public void savedChoicesApplyFromTheStart() {
        IdleApps.install(app, "roboid.intent.category.ALL");
        // What an earlier run saved for this robot.
        app.getSharedPreferences("kr.dalbevio.physical.albert_preferences", 0).edit()
                .putString("preferences_idle_action", IdleApps.ACTION.flattenToString())
                .putString("preferences_idle_screensaver", IdleApps.SCREENSAVER.flattenToString())
                .putInt("preferences_idle_screensaver_time", 1).commit();
        // The preferences are written into Albert's own file before Albert is stored, so the start
        // reads them as that robot's saved choices.
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        idleLoader();
        Robolectric.buildActivity(MainActivity.class).setup();

        // The saved action starts at once, and the saved time of 1 makes the screensaver start
        // after one minute of idling the main looper.
        assertEquals(IdleApps.ACTION, phone.getNextStartedService().getComponent());
        while (phone.getNextStartedActivity() != null) {
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(IdleApps.SCREENSAVER, phone.getNextStartedActivity().getComponent());
    }
}
