package kr.dalbevio.physical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class PeripheralSettingTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    /** Reports of the pen (type 1, id 3) with its button pressed and the dice (2, 5) fallen. */
    private static final byte[] BUTTON = { (byte) 0x80, 0, 1, 3, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
    private static final byte[] FALL = { (byte) 0x80, 2, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };

    /** The row's icon turned (Robolectric plays a view animation through at once). */
    private static boolean spun(View row) {
        View icon = row.findViewById(R.id.icon);
        return !shadowOf(icon).getAnimations().isEmpty();
    }

    @Test
    public void peripheralsAreListedRegisteredReportedAndRemoved() {
        Robot albert = Robots.paired("Albert");
        albert.peripherals = new byte[] { 1, 3 };
        Robots.store(albert);
        ActivityController<MainActivity> main = Robots.start();
        assertTrue(Robots.runUntil(() -> albert.connected() && app.getRobotStateReceiver().getState() == 2));
        // The robot tab shows the pen its poll reported under the connected robot.
        main.get().getTabs().setCurrentTabByTag("robot");
        View tab = main.get().getLocalActivityManager().getActivity("robot").getWindow().getDecorView();
        ExpandableListView robots = tab.findViewById(R.id.list);
        assertTrue(Robots.runUntil(() -> robots.getExpandableListAdapter().getChildrenCount(0) == 1));
        albert.send(Robot.frame(20, BUTTON));
        assertTrue(Robots.runUntil(() -> robots.getChildCount() == 2 && spun(robots.getChildAt(1))));
        tab.findViewById(R.id.register_peripheral).performClick();
        main.pause();
        PeripheralSettingActivity screen = Robots.follow(PeripheralSettingActivity.class).get();
        ListView rows = screen.getListView();
        assertEquals(1, rows.getAdapter().getCount());

        // Registration scans until the robot lists a new peripheral, a dice.
        screen.findViewById(R.id.registration).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancel).getVisibility());
        assertTrue(Robots.runUntil(() -> albert.received(6).size() == 1));
        albert.peripherals = new byte[] { 1, 3, 2, 5 };
        assertTrue(Robots.runUntil(() -> rows.getChildCount() == 2
                && screen.findViewById(R.id.registration).getVisibility() == View.VISIBLE));

        // The pen's button and the dice's fall spin their rows.
        albert.send(Robot.frame(20, BUTTON));
        assertTrue(Robots.runUntil(() -> spun(rows.getChildAt(0))));
        albert.send(Robot.frame(20, FALL));
        assertTrue(Robots.runUntil(() -> spun(rows.getChildAt(1))));

        // Deleting the dice's row unpairs it from the robot.
        rows.getChildAt(1).findViewById(R.id.delete).performClick();
        assertTrue(Robots.runUntil(() -> rows.getAdapter().getCount() == 1));
        assertNotNull(albert.received(9).get(0));
        assertEquals(1, robots.getExpandableListAdapter().getChildrenCount(0));

        // A scan cancelled stops on the robot.
        screen.findViewById(R.id.registration).performClick();
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(Robots.runUntil(() -> albert.received(7).size() == 1));
    }
}
