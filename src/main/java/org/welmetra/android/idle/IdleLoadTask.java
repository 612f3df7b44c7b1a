/*
 * Background job on the loader thread that rebuilds the registry for the current robot and
 * restores the saved choices. A full run clears the registry, adds the two "none" items, queries
 * all packages for idle activities and services, marks the controller loaded unless cancelled, and
 * then reads preferences; a run on an already loaded controller only re-reads preferences. After
 * restoring, it queues an IdleCallbackTask for the current listener, and validateListener lets
 * that task skip the call if this load was cancelled or the listener changed. At the end, loadTask
 * is cleared only if no newer task has replaced it.
 */
package org.welmetra.android.idle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.welmetra.android.launcher.R;

class IdleLoadTask implements Runnable {
    final IdleController owner;
    /**
     * Set by cancel from another thread; checked before the load is marked complete and before a
     * callback fires.
     */
    private boolean cancelled;
    
    IdleLoadTask(final IdleController loader) {
        this.owner = loader;
    }
    
    /**
     * Returns the callback only if this task is not cancelled and the callback is still the
     * controller's current listener object; otherwise returns null.
     */
    final IdleCallback validateListener(final IdleCallback idleCallback) {
        synchronized (this.owner.lock) {
            if (this.cancelled) {
                return null;
            }
            if (this.owner.listener == null) {
                return null;
            }
            final IdleCallback idleCallback2 = (IdleCallback)this.owner.listener.get();
            if (idleCallback2 != idleCallback) {
                return null;
            }
            return idleCallback2;
        }
    }
    
    /**
     * Unlike the registry's per-package queries, these intents name no package, so they match
     * across all installed packages. Activities become type 0 entries and services become type 1
     * entries.
     */
    private void loadEntries() {
        if (this.owner.robotInfo == null || this.owner.application == null) {
            return;
        }
        final PackageManager pm = this.owner.application.getPackageManager();
        final Intent intent = new Intent("roboid.intent.action.IDLE", (Uri)null);
        intent.addCategory(this.owner.robotInfo.getLabel());
        final Intent intent2 = new Intent("roboid.intent.action.IDLE", (Uri)null);
        intent2.addCategory("roboid.intent.category.ALL");
        final ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();
        final List activities = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        if (activities != null) {
            list.addAll(activities);
        }
        final List activities2 = pm.queryIntentActivities(intent2, PackageManager.GET_META_DATA);
        if (activities2 != null) {
            list.addAll(activities2);
        }
        for (int n = list.size(), i = 0; i < n; ++i) {
            // addEntry drops components listed twice because they match both categories.
            this.owner.registry.addEntry(IdleItem.fromResolveInfo(this.owner.application, list.get(i), 0));
        }
        // The same list is reused for the service results.
        list.clear();
        final List services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (services != null) {
            list.addAll(services);
        }
        final List services2 = pm.queryIntentServices(intent2, PackageManager.GET_META_DATA);
        if (services2 != null) {
            list.addAll(services2);
        }
        for (int n2 = list.size(), j = 0; j < n2; ++j) {
            this.owner.registry.addEntry(IdleItem.fromResolveInfo(this.owner.application, list.get(j), 1));
        }
        // Keeps the initial entries from being reported as added to the next IdlePackageTask.
        this.owner.registry.added = new ArrayList();
    }
    
    private void restorePreferences() {
        if (this.owner.prefsName != null && this.owner.application != null) {
            final SharedPreferences sharedPreferences = this.owner.application.getSharedPreferences(this.owner.prefsName, Context.MODE_PRIVATE);
            // A missing idle action key selects entry 0. A stored "package/class" looks up a type
            // 1 entry, giving null if that service is gone. A value without '/' leaves the current
            // choice unchanged.
            final String string = sharedPreferences.getString("preferences_idle_action", (String)null);
            if (string == null) {
                this.owner.idleAction = this.owner.registry.getEntry(0);
            }
            else {
                final String[] split = string.split("/");
                if (split != null && split.length >= 2) {
                    this.owner.idleAction = this.owner.registry.findEntry(1, split[0], split[1]);
                }
            }
            final String string2 = sharedPreferences.getString("preferences_idle_screensaver", (String)null);
            if (string2 == null) {
                // A missing screensaver key selects entry 1, the type 0 "none" item after a full
                // load; stored values look up type 0 entries.
                this.owner.screensaver = this.owner.registry.getEntry(1);
            }
            else {
                final String[] split2 = string2.split("/");
                if (split2 != null && split2.length >= 2) {
                    this.owner.screensaver = this.owner.registry.findEntry(0, split2[0], split2[1]);
                }
            }
            // Delay in minutes, 3 when never saved.
            this.owner.screensaverTime = sharedPreferences.getInt("preferences_idle_screensaver_time", 3);
        }
        // The choices above are restored with no listener too, so they work from the start.
        final IdleCallback listener = this.owner.listener == null ? null : (IdleCallback)this.owner.listener.get();
        if (listener != null) {
            // Delivered through the dispatcher queue; the listener captured here must still be
            // current when the task runs.
            this.owner.dispatcher.post(new IdleCallbackTask(this, listener));
        }
    }
    
    /**
     * Synchronizes on the task itself, not on the controller's lock, and wakes any thread waiting
     * on the task's monitor.
     */
    void cancel() {
        synchronized (this) {
            this.cancelled = true;
            this.notify();
        }
    }
    
    @Override
    public void run() {
        if (this.owner.loaded) {
            this.restorePreferences();
        }
        else {
            // Order matters: the two "none" items go in first so they sit at indexes 0 and 1,
            // where the restore defaults look.
            this.owner.registry.clear();
            this.owner.registry.addEntry(IdleItem.createResourceItem(this.owner.application, 1, R.string.idle_action_none, R.string.idle_action_none_summary));
            this.owner.registry.addEntry(IdleItem.createResourceItem(this.owner.application, 0, R.string.idle_screensaver_none, R.string.idle_screensaver_none_summary));
            this.loadEntries();
            // A cancelled load leaves loaded false and skips restoring, so a newer task will do
            // the full rebuild.
            if (!this.cancelled) {
                this.owner.loaded = true;
                this.restorePreferences();
            }
        }
        synchronized (this.owner.lock) {
            // If a newer task posted by reloadEntries has already replaced loadTask, this task
            // leaves the field alone.
            if (this.owner.loadTask == this) {
                this.owner.loadTask = null;
            }
        }
    }
}
