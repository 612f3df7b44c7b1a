package org.welmetra.android.robot;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welmetra.android.application.SmartApplication;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class ScratchRdTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    private void run(String name, int wheel, int prox, int proxIndex) {
        Robot robot = Robots.paired(name);
        robot.peripherals = new byte[] { 1, 3 };
        Robots.store(robot);
        Robots.start();
        assertTrue(name, Robots.runUntil(() -> robot.connected() && app.getRobotStateReceiver().getState() == 2));
        RobotEntry entry = app.getRobotRequestReceiver().getCurrentRobot();
        assertTrue(name + " peripherals", Robots.runUntil(() -> entry.getPeripherals().size() == 1));
        RobotServiceClient client = RobotDriverFactory.createDriver(app, entry.getLabel());
        if (client == null) { System.out.println("SCR no client " + name); return; }
        client.addDataListener((c, d, t) -> { if (c.getId() == prox) System.out.println("SCR data " + ((int[]) d)[0]); });
        client.connect();
        Robots.runUntil(() -> false);
        robot.report[proxIndex] = 42;
        assertTrue(name + " sensor", Robots.runUntil(() -> client.getChannel(prox).read() == 42));
        client.getChannel(wheel).write(30);
        assertTrue(name + " out", Robots.runUntil(() -> {
            List<byte[]> frames = robot.received(0);
            return !frames.isEmpty() && frames.get(frames.size() - 1)[4] == 30 && client.getChannel(wheel).read() == 30;
        }));
        System.out.println("SCR ok " + name);
    }

    @Test public void alpha() { run("Alpha", 1048579, 1048576 + 9, 3); }
    @Test public void pop() { run("Albert Pop", 3145731, 3145728 + 9, 3); }
    @Test public void bt() { run("Albert BT", 2097155, 2097161, 3); }
}
