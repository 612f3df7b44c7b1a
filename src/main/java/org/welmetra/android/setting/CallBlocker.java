/*
 * Keeps the call-blocking switch and the list of allowed numbers, and reads and writes both
 * through the default SharedPreferences. While blocking is on, it registers a CallEndListener with
 * TelephonyManager. Loading is lazy: the first isBlockCalls or startListening call reads the
 * stored values and sets loaded, so they are read only once. The listener reads phoneNumbers
 * directly, and setPhoneNumbers replaces the list's contents in place, so an edited list takes
 * effect on a running listener without registering it again. A changed switch takes effect only at
 * the next startListening or stopListening.
 */
package org.welmetra.android.setting;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.welmetra.android.application.SmartApplication;

public final class CallBlocker
{
    private final SmartApplication application;
    private boolean blockCalls;
    private PhoneStateListener listener;
    private boolean loaded;
    /**
     * Package-visible and shared with CallEndListener, which compares incoming numbers against
     * these strings by exact equality.
     */
    ArrayList phoneNumbers;

    public CallBlocker(SmartApplication application)
    {
        phoneNumbers = new ArrayList();
        this.application = application;
    }

    void loadPreferences()
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(application);
        blockCalls = sharedpreferences.getBoolean("preferences_blockcall", false);
        // Numbers are stored as a single ';'-separated string
        String s = sharedpreferences.getString("preferences_phonenumbers", null);
        if (s != null)
        {
            String as[] = s.split(";");
            if (as != null)
            {
                int i = as.length;
                for (int j = 0; j < i; j++)
                    phoneNumbers.add(as[j]);

            }
        }
        loaded = true;
    }

    void setPhoneNumbers(List list)
    {
        phoneNumbers.clear();
        phoneNumbers.addAll(list);
    }

    void setBlockCalls(boolean flag)
    {
        blockCalls = flag;
    }

    void savePreferences()
    {
        StringBuilder stringbuilder = new StringBuilder();
        String s;
        // Each number is followed by ';', so ["123", "456"] is written as "123;456;". String.split
        // drops the trailing empty piece, so loading gives back the same two entries.
        for (Iterator iterator = phoneNumbers.iterator(); iterator.hasNext(); stringbuilder.append(";"))
        {
            s = (String)iterator.next();
            stringbuilder.append(s);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
        editor.putBoolean("preferences_blockcall", blockCalls);
        editor.putString("preferences_phonenumbers", stringbuilder.toString());
        editor.commit();
    }

    boolean isBlockCalls()
    {
        // BlockCallListActivity reads this first, so the stored list is loaded before it is edited.
        if (!loaded)
            loadPreferences();
        return blockCalls;
    }

    List getPhoneNumbers()
    {
        return phoneNumbers;
    }

    public void startListening()
    {
        if (!loaded)
            loadPreferences();
        // The listener null check keeps a second call from registering a second listener.
        if (blockCalls && listener == null)
        {
            TelephonyManager telephonymanager = (TelephonyManager)application.getSystemService("phone");
            if (telephonymanager != null)
            {
                listener = new CallEndListener(this, telephonymanager);
                telephonymanager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    public void stopListening()
    {
        if (listener != null)
        {
            TelephonyManager telephonymanager = (TelephonyManager)application.getSystemService("phone");
            // listener is cleared only after it has been unregistered, so if no TelephonyManager
            // is returned, the listener stays registered and is still known.
            if (telephonymanager != null)
            {
                telephonymanager.listen(listener, PhoneStateListener.LISTEN_NONE);
                listener = null;
            }
        }
    }
}
