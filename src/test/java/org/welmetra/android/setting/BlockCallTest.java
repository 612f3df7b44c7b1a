/*
 * Tests call blocking under Robolectric, from the Settings entry that opens the number list to the
 * handling of ringing calls. The first test opens the list through the Settings tab, answers the
 * contact picker with rows it inserted, and deletes one row. It then checks that finishing saves
 * the switch and the numbers, and that cancelling a reopened list keeps the saved switch. The
 * second test writes those preferences directly, then rings numbers through the shadow telephony
 * manager while broadcasting robot states. Each test stores a robot before setting up
 * MainActivity, since the Settings tab has no preference screen without one.
 */
package org.welmetra.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.NamedRobots;

import phone.ContactsProvider;
import phone.PhoneLine;

// Native graphics, as on a phone: a contact without a photo decodes to no bitmap.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockCallTest {

    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Inserts one phone row and returns its URI, which add hands back as the picker's answer;
     * CONTACT_ID is the name's length, so "Mom" gets 3 and "Shop" gets 4, and names of equal
     * length would share a contact. Needs the provider registered first.
     */
    private Uri contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, name.length());
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        return app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** Picks a contact with the add button, as the phone's contact picker answers. */
    private void add(BlockCallListActivity list, Uri contact) {
        list.findViewById(R.id.add).performClick();
        IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The result goes back under the picker's own intent, so it matches the request the add
        // button made.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    @Test
    public void listTakesNumbersFromContactsAndSavesOnFinish() {
        // Without a provider registered for this authority, the inserts in contact have nowhere to
        // go.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Uri mom = contact("Mom", "010-1111-2222");
        Uri shop = contact("Shop", "02-333-4444");
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept so the list can be reopened later with the same intent that the Settings entry
        // started.
        Intent opened = SettingTabTest.click(SettingTabTest.openSettingTab(main.get()), "preferences_blockcall").intent;

        // Main is paused while the list is in front and resumed after finish, and only then is the
        // summary read.
        main.pause();
        BlockCallListActivity list = Robolectric.buildActivity(BlockCallListActivity.class, opened).setup().get();
        list.findViewById(R.id.block).performClick();
        add(list, mom);
        add(list, shop);
        // Mom is picked a second time, yet the count stays at 2, so a repeated contact adds no
        // row.
        add(list, mom);
        ListAdapter rows = list.getListAdapter();
        assertEquals(2, rows.getCount());
        // Rows come by name: Mom, then Shop.
        rows.getView(1, null, list.getListView()).findViewById(R.id.delete).performClick();
        // Deleting row 1 removes Shop, so row 0 must still show Mom's number.
        assertEquals("010-1111-2222", ((TextView) list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.number)).getText().toString());
        assertEquals(1, list.getListAdapter().getCount());
        list.findViewById(R.id.finish).performClick();
        main.resume();

        assertTrue(prefs.getBoolean("preferences_blockcall", false));
        // Each kept number is followed by ";", so the one number left is saved as
        // "010-1111-2222;".
        assertEquals("010-1111-2222;", prefs.getString("preferences_phonenumbers", null));
        assertEquals(app.getText(R.string.preferences_blockcall_summary_on),
                SettingTabTest.openSettingTab(main.get()).findPreference("preferences_blockcall").getSummary());

        // Cancel discards what was changed.
        list = Robolectric.buildActivity(BlockCallListActivity.class, opened).setup().get();
        // The reopened list starts from the saved state; the block switch is changed and then
        // cancelled, so the saved value must stay true.
        list.findViewById(R.id.block).performClick();
        list.findViewById(R.id.cancel).performClick();
        assertTrue(prefs.getBoolean("preferences_blockcall", false));
    }

    @Test
    public void ringingCallsFromOtherNumbersEndWhileTheRobotIsConnected() {
        PhoneLine.install(app);
        // commit writes synchronously, so both keys are saved before MainActivity starts.
        prefs.edit().putBoolean("preferences_blockcall", true).putString("preferences_phonenumbers", "010-1111-2222;").commit();
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

        // With no robot state reported yet, a call from an unlisted number keeps ringing.
        assertEquals(TelephonyManager.CALL_STATE_RINGING, ring(phone, "02-333-4444"));
        robot(2);
        // After state 2, the same unlisted number is ended, while the listed number below keeps
        // ringing.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, ring(phone, "02-333-4444"));
        assertEquals(TelephonyManager.CALL_STATE_RINGING, ring(phone, "010-1111-2222"));
        robot(3);
        // After state 3, unlisted numbers ring again.
        assertEquals(TelephonyManager.CALL_STATE_RINGING, ring(phone, "02-333-4444"));
    }

    /** The robot service reports the connection state. */
    private void robot(int state) {
        app.sendBroadcast(new Intent("roboid.intent.action.ROBOT_STATE").putExtra("roboid.intent.extra.ROBOT_STATE", state));
        // Runs the queued receivers now, so the state change takes effect before the next ring.
        ShadowLooper.idleMainLooper();
    }

    /** A call rings after the last one ended; returns the phone's call state. */
    private int ring(ShadowTelephonyManager phone, String number) {
        // Each call starts from idle, as a new call after the last one, and the state is read back
        // after listeners ran.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        return app.getSystemService(TelephonyManager.class).getCallState();
    }
}
