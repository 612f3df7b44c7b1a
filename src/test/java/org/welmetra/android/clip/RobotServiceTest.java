/*
 * Runs the robot service against a simulated paired Albert and checks what it tells apps and the
 * robot. connect() registers a receiver for clip broadcasts and action answers, stores and starts
 * the robot, and waits for the connection. Each test then drives one part: clip requests played on
 * the robot with the codes their listeners get, action requests answered with a service intent for
 * the robot's category or for all, and the notification's battery icon. The receiver fills clips
 * and acks, and the tests read them.
 */
package org.welmetra.android.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class RobotServiceTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    private final List<String> clips = new ArrayList<>();
    private final Robot albert = Robots.paired("Albert");

    private final List<Intent> acks = new ArrayList<>();

    /** Albert connected, with the clip broadcasts (their action's last word) and action answers recorded. */
    private void connect() {
        // One filter takes both the action answers and the five clip broadcasts, which the
        // receiver below tells apart by the end of the action.
        IntentFilter filter = new IntentFilter("roboid.intent.action.ACTION_ACK");
        for (String action : new String[] { "OPEN", "PLAY", "COMPLETION", "ERROR", "CLOSE" }) {
            filter.addAction("roboid.intent.action.CLIP_" + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("ACK")) {
                    acks.add(intent);
                } else {
                    // 26 is the length of roboid.intent.action.CLIP_, so CLIP_OPEN is recorded as
                    // OPEN.
                    clips.add(intent.getAction().substring(26));
                }
            }
        }, filter);
        Robots.store(albert);
        Robots.start();
        // Waits for the simulated link and for the state receiver to report 2; the result of
        // runUntil is asserted, so a timeout fails here.
        assertTrue(Robots.runUntil(() -> albert.connected() && app.getRobotStateReceiver().getState() == 2));
    }

    /** The robot shows the welcome clip: red eyes, full body light, a 523 Hz tone. */
    private boolean showsWelcome() {
        // Scans every frame the robot got for the welcome clip's byte values; received is cleared
        // between plays, so a later match comes from the newer play.
        for (byte[] frame : albert.received(0)) {
            if (frame[6] == 100 && frame[8] == 2 && frame[9] == 11 && frame[11] == -1 && frame[14] == -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clipsPlayOnTheRobotAndAnswerTheirRequests() {
        // The welcome clip of the first connection plays to its end.
        connect();
        assertTrue(Robots.runUntil(() -> clips.contains("CLOSE")));
        // The first connection plays the welcome clip on its own, and the list holds its whole run
        // in order.
        assertEquals(List.of("OPEN", "PLAY", "COMPLETION", "CLOSE"), clips);
        assertTrue(showsWelcome());
        albert.received.clear();
        List<Integer> heard = new ArrayList<>();
        ClipRequest request = ClipRequest.create(app, 1);
        request.setCompletionListener(req -> heard.add(0));
        request.setErrorListener((req, type) -> heard.add(type));
        request.setDataSource(app.getPackageName(), R.raw.welcome_albert);
        request.start();
        // The same resource asked for through a ClipRequest reaches the completion listener,
        // recorded as 0, and the robot shows the clip again.
        assertTrue(Robots.runUntil(() -> heard.equals(List.of(0)) && showsWelcome()));

        // These three sources and the URL open below each make the error listener fire; after the
        // earlier 0, the codes -4, -5, -6 and -3 are expected in that order.
        request.setDataSource("com.example.none", R.raw.welcome_albert);
        request.setDataSource(app.getPackageName(), R.raw.welcome_albert + 100);
        request.setDataSource(app.getPackageName(), R.raw.connected);
        Intent url = new Intent("roboid.intent.action.CLIP_OPEN");
        url.putExtra("roboid.intent.extra.CLIP_REQUEST_CODE", request.requestCode);
        url.putExtra("roboid.intent.extra.CLIP_URL", "file:///welcome_albert");
        app.sendBroadcast(url);
        assertTrue(Robots.runUntil(() -> heard.size() == 5));
        assertEquals(List.of(0, -4, -5, -6, -3), heard);
        // After a failed open nothing is loaded to play.
        request.start();
        assertTrue(Robots.runUntil(() -> heard.size() == 6));
        assertEquals(-7, (int) heard.get(5));
        request.release();
    }

    /** The action service a robot app asked for, as the robot service answers it (null: none). */
    private Intent ask(String action) {
        Intent request = new Intent("roboid.intent.action.ACTION_REQ");
        request.putExtra("roboid.intent.extra.PACKAGE_NAME", "com.example.robot.paint");
        request.putExtra("roboid.intent.extra.ACTION_ID", action);
        app.sendBroadcast(request);
        assertTrue(Robots.runUntil(() -> !acks.isEmpty()));
        // Answers are taken oldest first, and each must echo the package and action id of its
        // request.
        Intent ack = acks.remove(0);
        assertEquals("com.example.robot.paint", ack.getStringExtra("roboid.intent.extra.PACKAGE_NAME"));
        assertEquals(action, ack.getStringExtra("roboid.intent.extra.ACTION_ID"));
        return ack.getParcelableExtra("roboid.intent.extra.ACTION");
    }

    @Test
    public void actionRequestsAreAnsweredWithTheServiceForTheRobot() {
        connect();
        Intent walkieTalkie = ask("org.welmetra.android.action.walkietalkie");
        assertEquals("org.welmetra.android.action.walkietalkie", walkieTalkie.getAction());
        assertEquals(Set.of("kr.dalbevio.physical.albert"), walkieTalkie.getCategories());
        // A service for every robot is found under the category of all.
        assertEquals(Set.of("roboid.intent.category.ALL"), ask("org.welmetra.android.action.tts").getCategories());
        // An action with no service is still answered, but without the ACTION extra, which reads
        // here as null.
        assertNull(ask("org.welmetra.android.action.dance"));
    }

    @Test
    public void batteryIconFollowsTheLevelInStepsOfTen() {
        connect();
        int[][] steps = { { 95, R.drawable.alpha_connected_90 }, { 6, R.drawable.alpha_connected_10 },
                { 5, R.drawable.alpha_connected_0 }, { 46, R.drawable.alpha_connected_50 },
                { 96, R.drawable.alpha_connected_100 } };
        for (int[] step : steps) {
            // Each level written into the robot's report should pick the icon of the nearest ten,
            // with a 5 going down and a 6 going up: 95 gives 90, 96 gives 100, 5 gives 0, 6 gives
            // 10 and 46 gives 50.
            albert.report[30] = (byte) step[0];
            assertTrue(Robots.runUntil(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(0).icon == step[1]));
        }
    }
}
