/*
 * Covers finding and registering a robot: first-run scanning, pairing and naming, registration
 * from the robot tab, scanning without Bluetooth, and leaving naming on first run. Robots.offer
 * puts an unpaired fake robot in range, and Robots.follow moves to the next started activity of
 * the given class. Each test therefore walks the screens in the order the app opens them. name
 * checks the proposed name in the naming screen before replacing it and pressing finish.
 */
package org.welmetra.android.robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.ScanningActivity;
import org.welmetra.android.activity.SplashActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.widget.ChoiceDialog;

import phone.Robot;
import phone.Robots;

@RunWith(RobolectricTestRunner.class)
public class RobotScanningTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();

    private static String text(ScanningActivity scanning) {
        return ((TextView) scanning.findViewById(R.id.status)).getText().toString();
    }

    /**
     * The proposed name is what the app suggests before any typing: "Albert" for an Albert BT on
     * first run, but "Albert2" for an Albert School when an Albert is already stored.
     */
    private static void name(String proposed, String name) {
        RobotNamingActivity naming = Robots.follow(RobotNamingActivity.class).get();
        EditText field = naming.findViewById(R.id.name);
        assertEquals(proposed, field.getText().toString());
        field.setText(name);
        naming.findViewById(R.id.finish).performClick();
    }

    @Test
    public void firstRunFindsPairsNamesStoresAndConnectsARobot() {
        Robot albert = Robots.offer("Albert BT");
        Robots.start();
        ScanningActivity scanning = Robots.follow(ScanningActivity.class).get();
        assertEquals(app.getString(R.string.scanning_status_searching), text(scanning));
        name("Albert", "Bolt");
        // Registering an Albert BT bonds it with the PIN "0000".
        assertEquals(BluetoothDevice.BOND_BONDED, albert.device().getBondState());
        assertArrayEquals("0000".getBytes(), shadowOf(albert.device()).getPin());
        Robots.follow(SplashActivity.class);
        assertTrue(Robots.runUntil(() -> albert.connected() && app.getRobotStateReceiver().getState() == 2));
        // A fresh RobotManager shows that the name and package were saved, not only held in
        // memory.
        RobotManager stored = new RobotManager(app);
        stored.loadRobots();
        assertEquals("Bolt", stored.getCurrentRobot().getName());
        assertEquals("kr.dalbevio.physical.albert.bt", stored.getCurrentRobot().getPackageName());
    }

    @Test
    public void robotTabRegistersAnAlbertSchoolFoundByBleScan() {
        Robot albert = Robots.paired("Albert");
        Robots.store(albert);
        Robot school = Robots.offer("Albert School");
        ActivityController<MainActivity> main = Robots.start();
        main.get().getTabs().setCurrentTabByTag("robot");
        main.get().getLocalActivityManager().getActivity("robot").findViewById(R.id.register_robot).performClick();
        // Main is paused while the scanning and naming screens run and resumed afterwards, as when
        // it is covered by them.
        main.pause();
        Robots.follow(ScanningActivity.class);
        name("Albert2", "Sky");
        main.resume();
        // More than ten received entries show that data flows on the new link, not just that it
        // opened.
        assertTrue(Robots.runUntil(() -> school.connected() && app.getRobotStateReceiver().getState() == 2
                && school.received.size() > 10));
        // The Albert School stays unbonded, so it connects without pairing.
        assertEquals(BluetoothDevice.BOND_NONE, school.device().getBondState());
        assertEquals("Sky", app.getRobotRequestReceiver().getCurrentRobot().getName());
        // The new robot is added beside the stored Albert and made current.
        assertEquals(2, app.getRobotRequestReceiver().getRobots().size());
    }

    @Test
    public void withoutBluetoothScanningTellsSo() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robots.start();
        ScanningActivity scanning = Robots.follow(ScanningActivity.class).get();
        // With Bluetooth unsupported the scanning screen still opens, but it shows the
        // no-Bluetooth message.
        assertEquals(app.getString(R.string.connection_error_message_no_bluetooth), text(scanning));
    }

    @Test
    public void backFromNamingOnFirstRunExitsTheApp() {
        Robots.offer("Alpha");
        ActivityController<MainActivity> main = Robots.start();
        Robots.follow(ScanningActivity.class);
        RobotNamingActivity naming = Robots.follow(RobotNamingActivity.class).get();
        naming.onBackPressed();
        ((ChoiceDialog) ShadowDialog.getLatestDialog()).findButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Robots.runUntil(() -> app.getRuntimeState().getRequestState() == 14));
        // The next MainActivity intent is delivered to the existing activity, which must then be
        // finishing.
        main.newIntent(Robots.started(MainActivity.class));
        assertTrue(main.get().isFinishing());
    }
}
