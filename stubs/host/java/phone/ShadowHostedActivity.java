/*
 * Stand-in for a part of the phone that Robolectric does not host: Robolectric's activity shadow
 * answers getParent() only for parents it set itself, so a child started by LocalActivityManager
 * (attached by ActivityThread with its parent, as on a phone) gets that parent here.
 */
package phone;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {

    @RealObject
    private Activity realActivity;

    @Implementation
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
