/*
 * Exercises the robot tab of MainActivity: choosing, renaming and deleting stored robots, and
 * opening peripheral registration. robotTab stores the fake robots with the first one as the robot
 * to connect, starts MainActivity, waits for that link and switches the tab host to the robot tab.
 * It keeps the controller in main so tests can pause and resume it. Rows are found by their name
 * text, and stored reads the saved list through a fresh RobotManager, so it sees only what was
 * persisted, not the in-memory list.
 */
package org.welmetra.android.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kr.dalbevio.physical.PeripheralSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.ScanningActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class RobotListTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    /**
     * Set only by robotTab; a test must call robotTab before it pauses or resumes main.
     */
    private ActivityController<MainActivity> main;

    /** The robot tab, with the current robot connected. */
    private RobotListActivity robotTab(Robot current, Robot... others) {
        // The current robot goes first in the array handed to Robots.store, and the others follow
        // in their given order.
        Robot[] robots = new Robot[others.length + 1];
        robots[0] = current;
        System.arraycopy(others, 0, robots, 1, others.length);
        Robots.store(robots);
        main = Robots.start();
        assertTrue(Robots.runUntil(() -> connected(current)));
        main.get().getTabs().setCurrentTabByTag("robot");
        // The embedded activity is looked up by the same tag that was just selected.
        return (RobotListActivity) main.get().getLocalActivityManager().getActivity("robot");
    }

    private boolean connected(Robot robot) {
        return robot.connected() && app.getRobotStateReceiver().getState() == 2;
    }

    private static View row(RobotListActivity tab, String name) {
        View[] found = new View[1];
        // Polls because rows are laid out asynchronously; if several rows carry the name, the last
        // one found is returned.
        assertTrue(Robots.runUntil(() -> {
            for (int i = 0; i < tab.list.getChildCount(); i++) {
                View row = tab.list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private String stored() {
        RobotManager stored = new RobotManager(app);
        stored.loadRobots();
        // Result is the current robot's name, or a dash when there is none, then every stored name
        // in list order; for current Albert Pop with list Albert, Albert Pop it reads "Albert Pop
        // Albert Albert Pop".
        StringBuilder names = new StringBuilder(stored.getCurrentRobot() == null ? "-" : stored.getCurrentRobot().getName());
        for (RobotEntry robot : stored.getRobots()) {
            names.append(' ').append(robot.getName());
        }
        return names.toString();
    }

    @Test
    public void selectingARobotMakesItCurrentAndConnectsIt() {
        Robot albert = Robots.paired("Albert");
        Robot pop = Robots.paired("Albert Pop");
        RobotListActivity tab = robotTab(albert, pop);
        row(tab, "Albert Pop").performClick();
        // A click saves at once: the current robot changes while the list keeps its stored order.
        assertEquals("Albert Pop Albert Albert Pop", stored());
        // Only one robot stays linked, so the old current one must drop its link.
        assertTrue(Robots.runUntil(() -> connected(pop) && !albert.connected()));
        assertEquals(View.VISIBLE, row(tab, "Albert Pop").findViewById(R.id.connected).getVisibility());
        assertEquals(View.INVISIBLE, row(tab, "Albert").findViewById(R.id.connected).getVisibility());
    }

    @Test
    public void renamingTheCurrentRobotTellsOtherApps() {
        Robot alpha = Robots.paired("Alpha");
        RobotListActivity tab = robotTab(alpha);
        row(tab, "Alpha").findViewById(R.id.modify).performClick();
        // The tab is paused while the naming screen is in front and resumed afterwards, as when it
        // is covered.
        main.pause();
        RobotNamingActivity naming = Robots.follow(RobotNamingActivity.class).get();
        assertEquals(app.getString(R.string.robot_naming_modify_title),
                ((TextView) naming.findViewById(R.id.title)).getText().toString());
        ((EditText) naming.findViewById(R.id.name)).setText("Zed");
        naming.findViewById(R.id.finish).performClick();
        // get() throws if no rename broadcast was sent, which fails the test.
        Intent renamed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "roboid.intent.action.ROBOT_CHANGE_NAME".equals(i.getAction())).findFirst().get();
        assertEquals("Zed", renamed.getStringExtra("roboid.intent.extra.ROBOT_NAME"));
        // ROBOT_ID carries the robot's package name, not the name the user typed.
        assertEquals("kr.dalbevio.physical.alpha", renamed.getStringExtra("roboid.intent.extra.ROBOT_ID"));
        // Both the current robot and the only list entry carry the new name after saving.
        assertEquals("Zed Zed", stored());
        main.resume();
        // After resume the list must show the new name; row fails the test if it never appears.
        row(tab, "Zed");
    }

    @Test
    public void deletingRobotsKeepsOneCurrentOrScansForAnother() {
        Robot albert = Robots.paired("Albert");
        Robot alpha = Robots.paired("Alpha");
        Robot bt = Robots.paired("Albert BT");
        RobotListActivity tab = robotTab(albert, alpha, bt);
        row(tab, "Albert BT").findViewById(R.id.delete).performClick();
        // Deleting a robot that is not current leaves Albert current and removes only Albert BT.
        assertEquals("Albert Albert Alpha", stored());
        // Its welcome clip plays again when it comes back.
        assertTrue(app.getSharedPreferences("kr.dalbevio.physical.albert.bt_preferences", Context.MODE_PRIVATE)
                .getBoolean(bt.address, false));
        // Deleting the current robot makes the first remaining robot, Alpha, current, and Alpha
        // must then connect.
        row(tab, "Albert").findViewById(R.id.delete).performClick();
        assertEquals("Alpha Alpha", stored());
        assertTrue(Robots.runUntil(() -> connected(alpha)));
        // Deleting the last robot leaves no current robot, so a scanning screen is started and
        // request state 12 is set.
        row(tab, "Alpha").findViewById(R.id.delete).performClick();
        assertEquals("-", stored());
        Robots.started(ScanningActivity.class);
        assertEquals(12, app.getRuntimeState().getRequestState());
    }

    @Test
    public void registerPeripheralOpensItsSettings() {
        RobotListActivity tab = robotTab(Robots.paired("Albert"));
        View register = tab.findViewById(R.id.register_peripheral);
        // The register button is shown once a robot is connected; its click must start the
        // peripheral settings screen.
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        Robots.started(PeripheralSettingActivity.class);
    }
}
