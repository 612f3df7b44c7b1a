/*
 * Stand-in for a part of the phone that Robolectric does not host: the SDK-sandbox check that
 * ActivityThread makes when LocalActivityManager starts a child activity. Robolectric has no system
 * context there, so the check fails; on a phone a launcher's own tab activities are never sandbox
 * activities.
 */
package phone;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
