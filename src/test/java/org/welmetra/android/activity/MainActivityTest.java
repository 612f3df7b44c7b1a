/*
 * Drives MainActivity to check how it ends and how it starts again. One test walks the finish
 * chain from the history tab to the contents tab and on to the exit dialog, whose two buttons
 * decide whether the activity finishes and the current robot is cleared. The other seeds the
 * default preferences the way an abnormal exit leaves them and checks that the last tab and caller
 * come back.
 */
package org.welmetra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.NamedRobots;
import org.welmetra.android.widget.ChoiceDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aTabThatFinishesLeadsToTheLauncherWhichAsksBeforeTheAppExits() {
        // Stores Albert so that there is a robot before the exit, which the last assertion expects
        // to be gone afterwards.
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back finishes a tab's activity, and a child's finish goes to its parent (Robolectric only
        // marks the child finished, so the test hands it on as Activity.finish does).
        main.getTabs().setCurrentTabByTag("history");
        // Finishing the history tab does not end the activity; it switches to the contents tab.
        main.finishFromChild(main.getLocalActivityManager().getActivity("history"));
        assertEquals("contents", main.getTabs().getCurrentTabTag());

        main.finishFromChild(main.getLocalActivityManager().getActivity("contents"));
        // Finishing the contents tab does not finish at once but shows a choice dialog, kept here
        // so both answers can be tried on it.
        ChoiceDialog exit = (ChoiceDialog) ShadowDialog.getLatestDialog();
        exit.findButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        // Asking a second time, the test presses the positive button of the same dialog reference;
        // that answer finishes the activity and leaves no current robot.
        main.finishFromChild(main.getLocalActivityManager().getActivity("contents"));
        exit.findButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertEquals(null, app.getRobotRequestReceiver().getCurrentRobot());
    }

    @Test
    public void startAfterAnAbnormalExitReturnsToTheLastTabAndCaller() {
        // commit writes the values synchronously, before the activity that reads them at start is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_runtime_abend", true)
                .putString("preferences_current_tab", "setting").putInt("preferences_runtime_caller", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the start left queued on the main looper before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("setting", main.getTabs().getCurrentTabTag());
        assertEquals(1, app.getRuntimeState().getRuntimeCaller());
    }
}
