/*
 * Drives a paired fake robot through connecting, link loss and an explicit disconnect under
 * Robolectric, and checks what the app shows, notifies, plays and broadcasts at each step. The
 * receiver registered by listen appends every ROBOT_STATE value and CLIP_OPEN request code to two
 * lists that the assertions read. It must be registered before the app starts, or the first states
 * are missed. Robots.runUntil advances the fake world until a condition holds, and connected
 * demands both the fake robot's link and app state 2.
 */
package org.welmetra.android.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.util.SoundPlayer;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class RobotConnectionTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, because the assertions after the link drop check an exact sequence.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<String> clips = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter("roboid.intent.action.ROBOT_STATE");
        filter.addAction("roboid.intent.action.CLIP_OPEN");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves both actions, so the action suffix picks the list; any
                // action not ending in ROBOT_STATE is counted as a clip request.
                if (intent.getAction().endsWith("ROBOT_STATE")) {
                    // A broadcast without the extra is recorded as 0.
                    states.add(intent.getIntExtra("roboid.intent.extra.ROBOT_STATE", 0));
                } else {
                    clips.add(intent.getStringExtra("roboid.intent.extra.CLIP_REQUEST_CODE"));
                }
            }
        }, filter);
    }

    private boolean played(int sound) {
        SparseArray<MediaPlayer> players = ReflectionHelpers.getField(SoundPlayer.getInstance(app), "players");
        // A player that has left PREPARED counts as played, so this shows the sound was started at
        // some point, not that it is still playing.
        return shadowOf(players.get(sound)).getState() != ShadowMediaPlayer.State.PREPARED;
    }

    private boolean connected(Robot robot) {
        return robot.connected() && app.getRobotStateReceiver().getState() == 2;
    }

    @Test
    public void connectedRobotIsAnnouncedNotifiedAndWelcomedOnce() throws Exception {
        Robot albert = Robots.paired("Albert");
        Robots.store(albert);
        listen();
        // Switched off at first: the app keeps connecting (state 1) and shows its progress view.
        albert.inRange = false;
        MainActivity main = Robots.start().get();
        View progress = main.findViewById(R.id.progress);
        assertTrue(Robots.runUntil(() -> states.contains(1) && progress.getVisibility() == View.VISIBLE));
        // Coming back in range while the progress view is up lets the pending connection finish,
        // which must hide the view.
        albert.inRange = true;
        assertTrue(Robots.runUntil(() -> connected(albert) && progress.getVisibility() == View.GONE));
        // Only 1 and 2 may appear during the first connection, with no loss or disconnect state in
        // between.
        assertEquals(Set.of(1, 2), new HashSet<>(states));
        // Equality, not a bit test, so notification 0 must be ongoing and carry no other flag.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification(0).flags);
        assertTrue(Robots.runUntil(() -> notification(0).icon == R.drawable.alpha_connected_100));
        assertTrue(played(2));
        // Exactly one clip request for the first connection; the check after the drop shows a
        // reconnect sends no second one.
        assertTrue(Robots.runUntil(() -> clips.size() == 1));

        albert.dropLink();
        assertTrue(Robots.runUntil(() -> states.contains(3) && connected(albert)));
        // From the first 3 onward the states must be exactly 3, 1, 2: the app reconnects by itself
        // and never sends the disconnect state 4.
        assertEquals(List.of(3, 1, 2), states.subList(states.indexOf(3), states.size()));
        assertTrue(played(3));
        assertEquals(1, clips.size());

        // The robot ends its stream: that link is lost as well.
        states.clear();
        // The fake robot's socket is read from its private link field so its shadow input stream
        // can be closed from the robot's side.
        BluetoothSocket link = ReflectionHelpers.getField(albert, "link");
        ((ShadowBluetoothSocket) Shadow.extract(link)).getInputStreamFeeder().close();
        assertTrue(Robots.runUntil(() -> states.contains(3) && connected(albert)));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void disconnectEndsTheLinkAndReconnectRestoresIt() {
        Robot alpha = Robots.paired("Alpha");
        Robots.store(alpha);
        listen();
        Robots.start();
        // Waiting for five entries in received(1) makes sure traffic is flowing before the link is
        // ended.
        assertTrue(Robots.runUntil(() -> connected(alpha) && alpha.received(1).size() == 5));
        // disconnect(false) must give state 4, end the robot's link, remove notification 0 and
        // leave something in received(12).
        app.getRobotStateReceiver().disconnect(false);
        assertTrue(Robots.runUntil(() -> states.contains(4) && !alpha.connected()));
        assertEquals(null, notification(0));
        assertFalse(alpha.received(12).isEmpty());
        // connect returns true for the stored current robot, and the link comes back without
        // restarting the activity.
        assertTrue(app.getRobotStateReceiver().connect(app.getRobotRequestReceiver().getCurrentRobot()));
        assertTrue(Robots.runUntil(() -> connected(alpha)));
    }
}
