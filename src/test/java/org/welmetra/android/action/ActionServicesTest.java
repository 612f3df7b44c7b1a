/*
 * Runs the phone's action services (tts, localization, navigation, walkie-talkie, vibration,
 * microphone, voice recognition and tile) for a connected simulated robot under Robolectric. Every
 * test connects a paired robot, binds a RobotApp client for one service and activates it. Most
 * tests first give it a settings packet built with ByteCodec: byte 0 is 1 and byte 1 a type byte,
 * followed by ints, shorts and strings at fixed offsets. Inputs come through Robolectric shadows
 * or the robot's report buffer. Robots.runUntil then polls for the frames the robot received, the
 * state packets the service sends back and the list of action states it reports, such as 2, 3.
 */
package org.welmetra.android.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.welmetra.android.application.SmartApplication;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class ActionServicesTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    /**
     * This is the same start-up as open in the settings tests: it stores the paired robot, starts
     * MainActivity and fails unless the robot connects and the receiver's state reaches 2. The
     * robot is returned so tests can read its frames and write its report.
     */
    private Robot connect(String name) {
        Robot robot = Robots.paired(name);
        Robots.store(robot);
        Robots.start();
        assertTrue(Robots.runUntil(() -> robot.connected() && app.getRobotStateReceiver().getState() == 2));
        return robot;
    }

    /** tts settings: a language and its utterances. */
    private static byte[] speech(String language, String... utterances) {
        String[] languages = { language };
        // Size is 3 header bytes, the language list as ByteCodec measures it, a 4-byte utterance
        // count, then the utterances; byte 2 is left 0.
        byte[] settings = new byte[3 + ByteCodec.measureStrings(languages) + 4 + ByteCodec.measureStrings(utterances)];
        settings[0] = 1;
        settings[1] = (byte) 0xa1;
        // The nested writes chain offsets, each returning where the next field starts: the
        // languages from offset 3, then the count, then the utterances.
        ByteCodec.writeStrings(settings, ByteCodec.writeInt(settings, ByteCodec.writeStrings(settings, 3, languages), utterances.length), utterances);
        return settings;
    }

    @Test
    public void ttsSpeaksTheUtterancesOfItsSettings() throws Exception {
        connect("Albert");
        RobotApp robotApp = new RobotApp("tts");
        assertTrue(robotApp.bind());
        // the phone's speech engine is ready, and speaks English only
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only English is available, so the Korean settings below end in an ERROR whose extra is
        // -100, while English text is spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // Calls the engine's init listener with SUCCESS so the service has a ready engine before
        // it is activated.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        robotApp.settings = speech("ko", "annyeong");
        robotApp.activate();
        assertTrue(Robots.runUntil(() -> robotApp.last("ERROR") != null));
        assertEquals(-100, robotApp.last("ERROR").getIntExtra("roboid.intent.extra.ACTION_ERROR", 0));
        byte[] settings = speech("en", "hello robot");
        // A new settings array replaces the Korean one before the second activate.
        robotApp.settings = settings;
        robotApp.activate();
        assertTrue(Robots.runUntil(() -> robotApp.last("COMPLETION") != null));
        assertEquals(List.of("hello robot"), shadowOf(tts).getSpokenTextList());
        assertEquals(List.of(2, 3), robotApp.actionStates());
        // The state packet begins with the settings it ran, byte for byte.
        assertArrayEquals(settings, Arrays.copyOf(robotApp.state(), settings.length));
    }

    @Test
    public void ttsCompletesOnceAfterItsLastUtterance() throws Exception {
        connect("Albert");
        RobotApp robotApp = new RobotApp("tts");
        assertTrue(robotApp.bind());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        robotApp.settings = speech("en", "hello", "robot");
        robotApp.activate();
        assertTrue(Robots.runUntil(() -> robotApp.last("COMPLETION") != null));
        // Idling the main looper after COMPLETION runs anything still queued, so a second
        // completion or a repeated utterance would show in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("hello", "robot"), shadowOf(tts).getSpokenTextList());
        assertEquals(List.of(2, 3), robotApp.actionStates());
    }

    @Test
    public void localizationGivesTheCellOfAnIndex() throws Exception {
        connect("Albert");
        RobotApp robotApp = new RobotApp("localization");
        assertTrue(robotApp.bind());
        // The app is activated before its settings are set; the poll below only passes once a
        // state packet worked out from these settings comes back.
        robotApp.activate();
        // a 4 x 3 grid, cell 6: counted from 1, rows from the bottom
        byte[] settings = new byte[14];
        settings[0] = 1;
        settings[1] = (byte) 0xe0;
        // Ints 4, 3 and 6 fill bytes 2 to 13. Worked: cell 6 counted from 1 is 5 counted from 0,
        // and rows of 4 give column 5 % 4 = 1 and row 5 / 4 = 1, the pair expected below.
        ByteCodec.writeInts(settings, 2, new int[] { 4, 3, 6 });
        robotApp.settings = settings;
        int[] cell = new int[2];
        assertTrue(Robots.runUntil(() -> {
            byte[] state = robotApp.state();
            // A reply has type byte 0xf0 and two ints from offset 14. readInts returns their end
            // offset, 14 + 2 * 4 = 22, and fills cell, which the lambda shares with the assertion
            // after it.
            return state != null && state[1] == (byte) 0xf0 && ByteCodec.readInts(state, 14, cell) == 22 && cell[0] == 1;
        }));
        assertEquals(1, cell[1]);

        // launching a robot app restarts the robot service, which disposes the action clients: a
        // new start no longer reaches this app
        robotApp.deactivate();
        app.getRobotStateReceiver().reset();
        // Counts the state packets before the new activate, so an equal count afterwards shows
        // that no packet reached this app.
        int packets = robotApp.states.size();
        robotApp.activate();
        assertTrue(Robots.runUntil(() -> robotApp.actionStates().equals(List.of(2, 3, 2))));
        assertEquals(packets, robotApp.states.size());
    }

    /** Wheels (left, right) of the last output frame the robot got. */
    private static int[] wheels(Robot robot) {
        List<byte[]> frames = robot.received(0);
        // With no type 0 frame yet, a zeroed 6-byte frame gives wheels 0, 0. Bytes 4 and 5 are
        // read signed, so a backward wheel reads -28, not 228.
        byte[] frame = frames.isEmpty() ? new byte[6] : frames.get(frames.size() - 1);
        return new int[] { frame[4], frame[5] };
    }

    /** The robot senses where it is (position) and where it faces (orientation, degrees). */
    private static void sense(Robot robot, int x, int y, int degrees) {
        // Locks robot.report for the multi-byte writes. Position is two ints at bytes 17 to 24,
        // and orientation one short at 25.
        synchronized (robot.report) {
            ByteCodec.writeInts(robot.report, 17, new int[] { x, y });
            ByteCodec.writeShorts(robot.report, 25, new int[] { degrees });
        }
    }

    @Test
    public void navigationTurnsDrivesAndStopsAtTheWaypoint() throws Exception {
        Robot albert = connect("Albert");
        sense(albert, 100, 100, 0);
        RobotApp robotApp = new RobotApp("navigation");
        assertTrue(robotApp.bind());
        // a path of one waypoint, (100, 200): a quarter turn to the left, then straight on
        byte[] settings = new byte[15];
        settings[0] = 1;
        settings[1] = (byte) 0x90;
        // Byte 2 is left 0; an int 2 at offset 3 comes before the waypoint ints 100, 200 at 7 to
        // 14, which fill the 15 bytes.
        ByteCodec.writeInts(settings, ByteCodec.writeInt(settings, 3, 2), new int[] { 100, 200 });
        robotApp.settings = settings;
        robotApp.activate();
        // Facing 0 at (100, 100), with the waypoint at (100, 200) a quarter turn away, the wheels
        // run in opposite directions: left -28, right 28.
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == -28));
        assertEquals(28, wheels(albert)[1]);
        // still facing 0 some ticks later: still turning toward the waypoint
        int ticks = robotApp.states.size() + 3;
        assertTrue(Robots.runUntil(() -> robotApp.states.size() > ticks));
        assertArrayEquals(new int[] { -28, 28 }, wheels(albert));
        sense(albert, 100, 100, 90);
        // Once it faces 90, it drives with both wheels at 20.
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == 20 && wheels(albert)[1] == 20));
        sense(albert, 100, 200, 90);
        assertTrue(Robots.runUntil(() -> robotApp.last("COMPLETION") != null));
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == 0 && wheels(albert)[1] == 0));
        assertEquals(List.of(2, 3), robotApp.actionStates());
    }

    /** The phone's microphone hears these samples (by their index in a read), 20 ms a read. */
    private static void hear(IntUnaryOperator sample) {
        // Each read fills all size samples from the given function of their index within that
        // read, so every read restarts the waveform at index 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) sample.applyAsInt(i);
                }
                try {
                    // An interrupt only ends the sleep early; the read still reports size samples.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
    }

    @Test
    public void walkieTalkieSendsTheMicrophoneToTheRobotAsMp3() throws Exception {
        Robot albert = connect("Albert");
        // A sine of amplitude 8000 whose phase advances 0.1 radians per sample.
        hear(i -> (int) (8000 * Math.sin(i * 0.1)));
        RobotApp robotApp = new RobotApp("walkietalkie");
        assertTrue(robotApp.bind());
        // The bytes are 1, type 0x80, then 100, which comes back as byte 2 of the state.
        robotApp.settings = new byte[] { 1, (byte) 0x80, 100 };
        assertTrue(albert.received(32).isEmpty());
        robotApp.activate();
        // There were no type 32 frames before activation, so more than three after it show audio
        // reaching the robot.
        assertTrue(Robots.runUntil(() -> albert.received(32).size() > 3));
        byte[] state = robotApp.state();
        assertEquals(100, state[2]);
        robotApp.deactivate();
        assertTrue(Robots.runUntil(() -> robotApp.actionStates().equals(List.of(2, 3))));
    }

    @Test
    public void vibrationPlaysItsPatternUntilDeactivated() throws Exception {
        connect("Albert");
        RobotApp robotApp = new RobotApp("vibration");
        assertTrue(robotApp.bind());
        // pattern 0, 300, 100, 300 ms, repeated from index 2
        byte[] settings = new byte[16];
        settings[0] = 1;
        settings[1] = (byte) 0xb0;
        // Count 4 fills offsets 2 to 5 and the four pattern shorts fill 6 to 13. end is 14, where
        // the repeat index short goes, filling all 16 bytes.
        int end = ByteCodec.writeShorts(settings, ByteCodec.writeInt(settings, 2, 4), new int[] { 0, 300, 100, 300 });
        ByteCodec.writeShorts(settings, end, new int[] { 2 });
        robotApp.settings = settings;
        robotApp.activate();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Robots.runUntil(() -> shadowOf(vibrator).isVibrating()));
        assertArrayEquals(new long[] { 0, 300, 100, 300 }, shadowOf(vibrator).getPattern());
        assertEquals(2, shadowOf(vibrator).getRepeat());
        assertTrue(Robots.runUntil(() -> robotApp.states.size() > 2));
        // The state echoes all 16 settings bytes.
        assertArrayEquals(settings, Arrays.copyOf(robotApp.state(), 16));
        robotApp.deactivate();
        assertTrue(Robots.runUntil(() -> !shadowOf(vibrator).isVibrating()));
        assertEquals(List.of(2, 3), robotApp.actionStates());
        // a repeat index past the end of the pattern: the action runs, without vibrating
        ByteCodec.writeShorts(settings, end, new int[] { 4 });
        robotApp.activate();
        assertTrue(Robots.runUntil(() -> robotApp.actionStates().equals(List.of(2, 3, 2))));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void microphoneReportsTheSoundLevel() throws Exception {
        connect("Albert");
        // a square wave at half of full scale: -6.02 dB, and the 0.6 dB the service adds
        hear(i -> i % 2 == 0 ? 16384 : -16384);
        RobotApp robotApp = new RobotApp("microphone");
        assertTrue(robotApp.bind());
        robotApp.activate();
        float[] level = new float[1];
        assertTrue(Robots.runUntil(() -> {
            byte[] state = robotApp.state();
            // The level is a float stored as the bits of an int at offset 2 of the state.
            level[0] = state == null ? 0 : Float.intBitsToFloat(ByteCodec.readInt(state, 2));
            return level[0] > -100;
        }));
        assertEquals(-5.42, level[0], 0.01);
        robotApp.deactivate();
        assertTrue(Robots.runUntil(() -> robotApp.actionStates().equals(List.of(2, 3))));
    }

    @Test
    public void voiceRecognitionHandsOnTheRecognizersResults() throws Exception {
        connect("Albert");
        RobotApp robotApp = new RobotApp("voicerecognition");
        assertTrue(robotApp.bind());
        robotApp.activate();
        Intent[] recognize = new Intent[1];
        // Each poll takes the next started activity, keeping it in recognize through the array,
        // until one asks for RECOGNIZE_SPEECH.
        assertTrue(Robots.runUntil(() -> (recognize[0] = shadowOf(app).getNextStartedActivity()) != null
                && recognize[0].getAction().equals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)));
        // the phone's recognizer screen heard two hypotheses
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("go forward", "go for it")));
        ((PendingIntent) recognize[0].getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT)).send(app, 0, heard);
        assertTrue(Robots.runUntil(() -> robotApp.last("COMPLETION") != null));
        byte[] state = robotApp.state();
        // Byte 2 of the state is 0xc0; the result count is an int at offset 7 and the strings
        // start at 11.
        assertEquals((byte) 0xc0, state[2]);
        String[] results = new String[ByteCodec.readInt(state, 7)];
        ByteCodec.readStrings(state, 11, results);
        assertArrayEquals(new String[] { "go forward", "go for it" }, results);
        assertEquals(List.of(2, 2, 3), robotApp.actionStates());
    }

    /**
     * The robot's front and back OID readers are over these cells (x, y from the tile's lower left)
     * of tile 0 or 1 (rows of 20 x 20 cells of a mat of 20 x 40), for a few ticks of the service
     * (or until its run ends).
     */
    private static void place(Robot robot, RobotApp robotApp, int tile, int x, int y, int backX, int backY) {
        synchronized (robot.report) {
            // The cell code is (tile * 20 + 19 - y) * 20 + x + 1, counting rows from the mat's top
            // with 20 rows a tile. Worked: tile 0 at (2, 2) gives 17 * 20 + 3 = 343, and tile 1 at
            // (10, 3) gives 36 * 20 + 11 = 731. The front code goes at offset 32 and the back code
            // at 37.
            ByteCodec.writeInt(robot.report, 32, (tile * 20 + 19 - y) * 20 + x + 1);
            ByteCodec.writeInt(robot.report, 37, (tile * 20 + 19 - backY) * 20 + backX + 1);
        }
        int ticks = robotApp.states.size() + 4;
        // Stops early once state 3 is reported, because the run has ended and the packet count may
        // not grow.
        assertTrue(Robots.runUntil(() -> robotApp.states.size() > ticks || robotApp.actionStates().contains(3)));
    }

    @Test
    public void tileCentresLeavesByTheStartSideAndReportsTheNewTile() throws Exception {
        Robot albert = connect("Albert");
        RobotApp robotApp = new RobotApp("tile");
        assertTrue(robotApp.bind());
        // grid 20 x 40 cells, tiles of 20 x 20, start side 3 (+y), no commands
        byte[] settings = new byte[15];
        settings[0] = 1;
        settings[1] = (byte) 0xf0;
        // Shorts 20, 40, 20, 20 fill offsets 3 to 10, then the start side 3 is an int at 11 to 14.
        ByteCodec.writeInt(settings, ByteCodec.writeShorts(settings, 3, new int[] { 20, 40, 20, 20 }), 3);
        robotApp.settings = settings;
        robotApp.activate();
        // on no cell yet: it spins
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == 20 && wheels(albert)[1] == -20));
        // lower left of tile 0, facing its centre: straight on
        place(albert, robotApp, 0, 2, 2, 0, 0);
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == 20 && wheels(albert)[1] == 20));
        // at the centre, facing +y: out by the start side, until a new tile is seen
        place(albert, robotApp, 0, 10, 10, 10, 8);
        place(albert, robotApp, 0, 10, 17, 10, 15);
        for (int y = 3; y < 6; y++) {
            // Three placements on rows 3 to 5 of tile 1, still facing +y.
            place(albert, robotApp, 1, 10, y, 10, y - 2);
        }
        // the report {1, tile code, side entered (4: -y)}, then the centre of tile 1 ends the run
        int[] report = new int[3];
        // Locks the list while iterating over it. Bit 0x02 of byte 1 marks a tile report, and the
        // last such packet wins, giving three ints from offset 15.
        synchronized (robotApp.states) {
            for (byte[] state : robotApp.states) {
                if ((state[1] & 0x02) != 0) {
                    ByteCodec.readInts(state, 15, report);
                }
            }
        }
        assertArrayEquals(new int[] { 1, 1, 4 }, report);
        place(albert, robotApp, 1, 10, 10, 10, 8);
        assertTrue(Robots.runUntil(() -> robotApp.last("COMPLETION") != null));
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == 0 && wheels(albert)[1] == 0));
    }

    @Test
    public void tileWithAnEmptyCommandListCompletesAtTheNewTile() throws Exception {
        Robot albert = connect("Albert");
        RobotApp robotApp = new RobotApp("tile");
        assertTrue(robotApp.bind());
        // as above, with a command list of count 0
        byte[] settings = new byte[19];
        settings[0] = 1;
        // Type 0xf4 instead of 0xf0, with four more zero bytes at 15 to 18, gives the command-list
        // count of 0.
        settings[1] = (byte) 0xf4;
        ByteCodec.writeInt(settings, ByteCodec.writeShorts(settings, 3, new int[] { 20, 40, 20, 20 }), 3);
        robotApp.settings = settings;
        robotApp.activate();
        place(albert, robotApp, 0, 2, 2, 0, 0);
        place(albert, robotApp, 0, 10, 10, 10, 8);
        place(albert, robotApp, 0, 10, 17, 10, 15);
        for (int y = 3; y < 6; y++) {
            place(albert, robotApp, 1, 10, y, 10, y - 2);
        }
        place(albert, robotApp, 1, 10, 10, 10, 8);
        assertTrue(Robots.runUntil(() -> robotApp.last("COMPLETION") != null));
        assertTrue(Robots.runUntil(() -> wheels(albert)[0] == 0 && wheels(albert)[1] == 0));
    }
}
