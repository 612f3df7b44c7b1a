/*
 * Stand-in for the phone's telephony service (ITelephony) with the two calls Robolectric lacks:
 * endCall hangs up the ringing call of the phone (Robolectric's TelephonyManager goes back to idle);
 * the phone has no ringer to silence. install() hands it to TelephonyManager, whose getITelephony()
 * then returns it; other calls of the service answer with empty values.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowTelephonyManager;

public final class PhoneLine implements InvocationHandler {

    /** The calls of the telephony service that older phones offered. */
    public interface Calls {
        boolean endCall();

        void silenceRinger();
    }

    private final ShadowTelephonyManager phone;

    private PhoneLine(ShadowTelephonyManager phone) {
        this.phone = phone;
    }

    public static void install(Context context) {
        PhoneLine line = new PhoneLine(shadowOf(context.getSystemService(TelephonyManager.class)));
        TelephonyManager.setupITelephonyForTest((ITelephony) Proxy.newProxyInstance(PhoneLine.class.getClassLoader(),
                new Class<?>[] {ITelephony.class, Calls.class}, line));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("endCall")) {
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
            return true;
        }
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
