package org.welmetra.android.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robot.device.MotorChannel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welmetra.android.application.SmartApplication;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class RobotDataTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    @Test
    public void clientReadsSensorsAndWritesOutputs() {
        Robot albert = Robots.paired("Albert");
        Robots.store(albert);
        Robots.start();
        assertTrue(Robots.runUntil(() -> albert.connected() && app.getRobotStateReceiver().getState() == 2));
        RobotServiceClient client = RobotDriverFactory.createDriver(app, app.getRobotRequestReceiver().getCurrentRobot().getLabel());
        int[] proximity = new int[1];
        client.addDataListener((channel, data, time) -> {
            if (channel.getId() == 2097161) {
                proximity[0] = ((int[]) data)[0];
            }
        });
        client.connect();
        albert.report[3] = 42;
        assertTrue(Robots.runUntil(() -> proximity[0] == 42));
        assertEquals(42, client.getChannel(2097161).read());
        // The left wheel goes out in the robot's output frame, and the robot service tells the
        // client what it sent.
        MotorChannel left = client.getChannel(2097155);
        left.write(30);
        assertTrue(Robots.runUntil(() -> {
            List<byte[]> frames = albert.received(0);
            return !frames.isEmpty() && frames.get(frames.size() - 1)[4] == 30 && left.read() == 30;
        }));
    }

    /** The peripheral lists the app broadcast since the last call. */
    private List<String> changes() {
        List<String> lists = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("roboid.intent.action.PERIPHERALS_CHANGE".equals(intent.getAction())) {
                lists.add(Arrays.toString(intent.getIntArrayExtra("roboid.intent.extra.PERIPHERALS")));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return lists;
    }

    /** A peripheral list the robot reported on a slot, of the last slot. */
    private void report(int slot, int last, int... pairs) {
        byte[] list = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            list[i] = (byte) pairs[i];
        }
        app.getChannelManager().broadcastEvent(5, slot, last, list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void peripheralSetChangesAreBroadcastOnce() {
        RobotEntry albert = NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        changes();
        // Slot 1 of 2 is kept without a word; zero, negative ids and an odd byte are dropped.
        report(1, 2, 1, 3, 0, 4, 2, 0x90, 2);
        assertEquals(List.of(), changes());
        report(2, 2, 2, 5);
        assertEquals(List.of("[1, 3, 2, 5]"), changes());
        assertEquals(2, albert.getPeripherals().size());
        // The same set again changes nothing; a slot's report leaves the other slots' peripherals.
        report(2, 2, 2, 5);
        report(1, 2, 1, 3);
        assertEquals(List.of(), changes());
        report(2, 2);
        assertEquals(List.of("[1, 3]"), changes());

        // Albert BT lists its peripherals in one report, compared in any order.
        NamedRobots.store(app, "kr.dalbevio.physical.albert.bt", "Albert BT");
        report(1, 1, 1, 3, 2, 5, 0, 0);
        assertEquals(List.of("[1, 3, 2, 5]"), changes());
        report(1, 1, 2, 5, 1, 3);
        assertEquals(List.of(), changes());
    }
}
