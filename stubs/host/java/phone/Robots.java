/*
 * Stand-in for the toy robots around the phone, and for the phone parts the robot jobs need that
 * Robolectric does not play: the Bluetooth adapter starts off (Robolectric's starts in neither
 * state) and ShadowRobotAdapter / ShadowRobotDevice send the broadcasts a phone sends (adapter
 * state, device found, discovery finished, bond state, pairing request); the phone has BLE; its
 * media player plays any sound; the app's own services bind for real (robolectric.bindRealServices).
 * The start command calls offerAll(): one robot of each kind. A test offers the robots it needs
 * with offer(name) (paired(name): paired before; store(...): known to the app), lets the phone run
 * with runUntil(condition) and opens the screens the app starts with follow(type); start() launches
 * the app as the phone does. The first offer of a test also ends the app of the test before, as the
 * end of its process would (Robolectric keeps the app's threads and statics from test to test).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.SplashActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.registry.RobotRegistry;
import org.welmetra.android.util.BluetoothHelper;

public final class Robots {
    /** The display names the robot registry matches. */
    public static final String[] NAMES = { "Albert", "Albert BT", "Albert Pop", "Alpha", "Albert School" };
    static final List<Robot> offered = new CopyOnWriteArrayList<>();
    private static Application phone;

    private Robots() {
    }

    /** One robot of each kind, in range and not paired. */
    public static void offerAll() {
        for (String name : NAMES) {
            offer(name);
        }
    }

    public static Robot offer(String name) {
        if (phone != RuntimeEnvironment.getApplication()) {
            // A new phone (test): the app of the last one ends as its process would, without a
            // request or a robot connected, and its robots are gone.
            if (phone != null) {
                ((SmartApplication) phone).getRuntimeState().setRequestState(0);
                ((SmartApplication) phone).getRobotStateReceiver().disconnect(false);
                runUntil(() -> offered.stream().noneMatch(Robot::connected));
            }
            for (Robot robot : offered) {
                robot.inRange = false;
                robot.dropLink();
            }
            offered.clear();
            phone = RuntimeEnvironment.getApplication();
            // Fresh statics, as in a new process: Robolectric drops the tasks queued on the app's
            // threads between tests, so a toggle of the adapter still marked pending never runs; one
            // still waiting on the adapter of a test before (also one without robots) is stopped, once
            // the exit of an app before has turned Bluetooth off (BluetoothHelper.shutDown, 1 s later).
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getSimpleName().equals("ShutdownThread")) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            Object toggle = ReflectionHelpers.getStaticField(BluetoothHelper.class, "currentToggle");
            if (toggle != null) {
                ReflectionHelpers.callInstanceMethod(toggle, "requestStop");
            }
            ReflectionHelpers.setStaticField(BluetoothHelper.class, "currentToggle", null);
            shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF);
            ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
            System.setProperty("robolectric.bindRealServices", "true");
        }
        Robot robot = new Robot(name, String.format("00:13:A5:00:00:%02X", offered.size() + 1));
        ShadowBluetoothDevice device = Shadow.extract(robot.device());
        device.setName(name);
        device.setGattConnectionInterceptor(robot::attach);
        offered.add(robot);
        return robot;
    }

    /** A robot paired with the phone before. */
    public static Robot paired(String name) {
        Robot robot = offer(name);
        robot.bondState = BluetoothDevice.BOND_BONDED;
        return robot;
    }

    /** The robots the app knows, named as offered, the first one current (RobotManager's list). */
    public static void store(Robot... robots) {
        RobotRegistry registry = ((SmartApplication) phone).getRobotRegistry();
        StringBuilder list = new StringBuilder();
        for (Robot robot : robots) {
            String id = registry.findRobot(robot.ble ? 3 : 2, robot.name).getTargetPackage();
            String entry = "id=\"" + id + "\" name=\"" + robot.name + "\" address=\"" + robot.address + "\" />";
            list.append("<Robot ").append(entry);
            if (robot == robots[0]) {
                list.append("<Current ").append(entry);
            }
        }
        phone.getSharedPreferences("org.welmetra.android.launcher_preferences_robot", Context.MODE_PRIVATE).edit()
                .putString("preferences_robot_list", list.toString()).commit();
    }

    /** The phone launches the app: MainActivity, then the splash screen it starts. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        follow(SplashActivity.class);
        return main;
    }

    /** Opens the screen of this type that the app started (as the phone does) and returns it. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup();
    }

    /** The intent of the next screen of this type that the app starts. */
    public static Intent started(Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        if (!runUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        })) {
            throw new AssertionError("the app did not start " + type.getSimpleName());
        }
        return started[0];
    }

    public static Robot find(String address) {
        for (Robot robot : offered) {
            if (robot.address.equals(address)) {
                return robot;
            }
        }
        return null;
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Lets the phone run (its main looper and clock, 10 ms a step, and the app's own threads)
     * until the condition holds; false if it does not within 20 s.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
