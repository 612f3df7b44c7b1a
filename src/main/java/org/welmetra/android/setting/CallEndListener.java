/*
 * Listens for call-state changes. For a ringing call from a number outside the CallBlocker's list,
 * it ends the call and silences the ringer through reflection, and any failure leaves the call
 * ringing.
 */
package org.welmetra.android.setting;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

class CallEndListener extends PhoneStateListener
{
    final CallBlocker blocker;
    private final TelephonyManager telephonyManager;

    CallEndListener(CallBlocker callblocker, TelephonyManager telephonymanager)
    {
        super();
        blocker = callblocker;
        telephonyManager = telephonymanager;
    }

    // Ends a ringing call whose number is not in the list, through the hidden ITelephony interface
    @Override
    public void onCallStateChanged(int i, String s)
    {
        // A null number is never blocked, and any other number must equal a listed string exactly
        // to get through.
        if (i != TelephonyManager.CALL_STATE_RINGING || s == null || blocker.phoneNumbers.contains(s))
            return;
        try
        {
            java.lang.reflect.Method method = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony", new Class[0]);
            method.setAccessible(true);
            Object obj = method.invoke(telephonyManager, new Object[0]);
            Class class1 = obj.getClass();
            class1.getDeclaredMethod("endCall", new Class[0]).invoke(obj, new Object[0]);
            class1.getDeclaredMethod("silenceRinger", new Class[0]).invoke(obj, new Object[0]);
            return;
        }
        catch (Exception exception)
        {
            // Any reflection failure, such as a method absent on this device, is ignored.
            return;
        }
    }
}
