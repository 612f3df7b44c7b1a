/*
 * Checks the app-wide RobotManager from two sides: how it answers ROBOT_REQ broadcasts from other
 * apps, and how its robot list survives saving and loading. ask clears earlier broadcasts, sends a
 * request as a paint app and idles the main looper so the receiver runs. It then returns the first
 * ROBOT_ACK sent, or null if none was sent.
 */
package org.welmetra.android.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.SplashActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.registry.RobotRegistry;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class RobotManagerTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    private Intent ask() {
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("roboid.intent.action.ROBOT_REQ")
                .putExtra("roboid.intent.extra.PACKAGE_NAME", "com.example.robot.paint"));
        // Without idling, the receiver would not have run yet and no ack could be found.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "roboid.intent.action.ROBOT_ACK".equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void robotRequestIsAnsweredOnceARobotIsCurrent() {
        Robot alpha = Robots.paired("Alpha");
        Robots.store(alpha);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity alone yields no answer; an ack comes only after the splash flow
        // runs and the robot reaches state 2.
        assertEquals(null, ask());
        Robots.follow(SplashActivity.class);
        assertTrue(Robots.runUntil(() -> alpha.connected() && app.getRobotStateReceiver().getState() == 2));
        Intent ack = ask();
        // Both ID and COMPONENT carry the robot's package name; the asking app's PACKAGE_NAME is
        // sent back in the ack.
        assertEquals("kr.dalbevio.physical.alpha", ack.getStringExtra("roboid.intent.extra.ROBOT_ID"));
        assertEquals("kr.dalbevio.physical.alpha", ack.getStringExtra("roboid.intent.extra.ROBOT_COMPONENT"));
        assertEquals("Alpha", ack.getStringExtra("roboid.intent.extra.ROBOT_NAME"));
        assertEquals(2, ack.getIntExtra("roboid.intent.extra.ROBOT_STATE", 0));
        assertEquals("com.example.robot.paint", ack.getStringExtra("roboid.intent.extra.PACKAGE_NAME"));
    }

    @Test
    public void storedListKeepsMarkupInNamesTheCurrentRobotAndNoTwins() {
        RobotManager robots = app.getRobotRequestReceiver();
        RobotRegistry registry = app.getRobotRegistry();
        // The name holds an ampersand, quotes and angle brackets to show that the saved form keeps
        // them through a reload.
        RobotEntry tom = RobotEntry.create(registry, registry.findRobot(2, "Albert BT"), "Tom & \"Jerry\" <2>", "00:13:A5:00:00:0A");
        RobotEntry sky = RobotEntry.create(registry, registry.findRobot(3, "Albert School"), "Sky", "00:13:A5:00:00:0B");
        assertTrue(robots.addRobot(tom));
        assertTrue(robots.addRobot(sky));
        // An entry repeating tom's registry type, name and address is refused, so the list still
        // holds two robots.
        assertFalse(robots.addRobot(RobotEntry.create(registry, registry.findRobot(2, "Albert BT"), tom.getName(), tom.getAddress())));
        robots.setCurrentRobot(sky);
        robots.saveRobots();

        // A new manager reads what saveRobots wrote, not the in-memory list of the app's manager.
        RobotManager loaded = new RobotManager(app);
        loaded.loadRobots();
        assertEquals(2, loaded.getRobots().size());
        RobotEntry again = loaded.getRobotByName("Tom & \"Jerry\" <2>");
        assertEquals("kr.dalbevio.physical.albert.bt", again.getPackageName());
        assertEquals("00:13:A5:00:00:0A", again.getAddress());
        // The current robot is restored as Sky, the robot added second, not just the first entry
        // of the list.
        assertEquals("kr.dalbevio.physical.albert.school", loaded.getCurrentRobot().getPackageName());
        assertEquals("Sky", loaded.getCurrentRobot().getName());
    }
}
