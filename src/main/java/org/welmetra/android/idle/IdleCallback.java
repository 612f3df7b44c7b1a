/*
 * Notified when idle entries or the restored idle choices change.
 */
package org.welmetra.android.idle;

public interface IdleCallback {
    void onChanged();
}
