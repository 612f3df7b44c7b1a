/*
 * Keeps the idle action service and screensaver activity chosen for the current robot, and times
 * the screensaver. A robot change cancels any running IdleLoadTask and posts a new one to a shared
 * background HandlerThread, which rebuilds the IdleEntryRegistry and restores saved choices from
 * per-robot SharedPreferences. Package broadcasts post IdlePackageTask work to the same thread, so
 * these tasks run one after another in post order. Results reach the weakly held IdleCallback
 * through the dispatcher queue. The screensaver timer is message 1 on an IdleHandler: resetTimer
 * and startIdleAction schedule it, and stopIdleAction and launchScreensaver remove it.
 */
package org.welmetra.android.idle;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.RobotChangeListener;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.util.MainThreadQueue;

public final class IdleController extends BroadcastReceiver implements RobotChangeListener {
    /**
     * One loader thread per process, shared by every controller and started in the static block
     * below.
     */
    private static final HandlerThread loaderThread;
    private static final Handler loaderHandler;

    /**
     * Its no-argument Handler base binds to the Looper of the thread running the constructor, so
     * the controller must be built on a thread that has a Looper; it carries the screensaver
     * message 1.
     */
    private final IdleHandler handler;
    /**
     * Idle entries plus their pending added, removed and changed deltas, mutated by the tasks that
     * run on the loader thread.
     */
    final IdleEntryRegistry registry;
    /**
     * Weak, so the controller does not keep the callback alive; tasks compare the referent with
     * the callback they captured before they call it.
     */
    WeakReference listener;
    /**
     * Guards listener and loadTask, which both the caller's thread and the loader thread touch.
     */
    final Object lock;
    final MainThreadQueue dispatcher;
    /**
     * Set by onCurrentRobotChanged; prefsName is derived from the robot's label and names the
     * SharedPreferences file holding the saved choices.
     */
    RobotEntry robotInfo;
    String prefsName;
    IdleLoadTask loadTask;
    /**
     * True once a full load for the current robot has finished without being cancelled; a robot
     * change resets it so that the next IdleLoadTask rebuilds the registry.
     */
    boolean loaded;
    /**
     * The selected idle action is a service entry (type 1); the selected screensaver is an
     * activity entry (type 0).
     */
    IdleItem idleAction;
    IdleItem screensaver;
    /**
     * Screensaver delay in minutes; 3 until preferences are restored.
     */
    int screensaverTime;
    final SmartApplication application;
    final RobotManager robotManager;


    public IdleController(final SmartApplication application) {
        this.lock = new Object();
        this.dispatcher = new MainThreadQueue();
        this.screensaverTime = 3;
        this.handler = new IdleHandler(this);
        this.application = application;
        this.robotManager = this.application.getRobotRequestReceiver();
        this.registry = new IdleEntryRegistry();
    }

    static {
        (loaderThread = new HandlerThread("idle-loader")).start();
        loaderHandler = new Handler(IdleController.loaderThread.getLooper());
    }

    /**
     * Queues package work behind any load already posted, because both go to the single loader
     * thread.
     */
    private void post(final IdlePackageTask idlePackageTask) {
        IdleController.loaderHandler.post(idlePackageTask);
    }

    /**
     * Replaces any pending load: the previous task is marked cancelled, so it will not mark the
     * registry loaded and its callback will not fire; the new task is posted and recorded under
     * the lock.
     */
    private void reloadEntries() {
        synchronized (this.lock) {
            if(this.loadTask != null) {
                this.loadTask.cancel();
            }
            IdleController.loaderHandler.post(this.loadTask = new IdleLoadTask(this));
        }
    }

    private void cancelLoad() {
        synchronized (this.lock) {
            if(this.loadTask != null) {
                this.loadTask.cancel();
            }
        }
    }

    /**
     * Filters a copy of the entries by type, 0 for screensaver activities and 1 for idle action
     * services, into a new list. For example, entries [none action(1), none saver(0), X(0)] with
     * n=0 give [none saver, X].
     */
    ArrayList entriesOfType(final int n) {
        final ArrayList<IdleItem> list = new ArrayList<>(this.registry.entries);
        final ArrayList<IdleItem> list2 = new ArrayList<>();
        final Iterator<IdleItem> iterator = list.iterator();
        while(iterator.hasNext()) {
            final IdleItem entry = iterator.next();
            if(entry.type == n) {
                list2.add(entry);
            }
        }
        return list2;
    }

    /**
     * Restarts the screensaver countdown before starting the chosen service; a SecurityException
     * from startService is ignored.
     */
    public void startIdleAction() {
        this.resetTimer();
        if(this.idleAction != null && this.idleAction.intent != null) {
            try {
                this.application.startService(this.idleAction.intent);
            } catch (SecurityException ex) {}
        }
    }

    /**
     * Does nothing until a robot has set prefsName. Saves the choice as "package/class", which
     * IdleLoadTask splits on '/' to find the entry again. An item without a component is saved as
     * null, which restores to entry 0.
     */
    void setIdleAction(IdleItem entry) {
        if(entry == null || prefsName == null || application == null) {
            return;
        }
        idleAction = entry;
        final SharedPreferences.Editor edit = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if(entry.component == null) {
            edit.putString("preferences_idle_action", (String)null);
        } else {
            final StringBuilder sb = new StringBuilder(String.valueOf(entry.component.getPackageName()));
            sb.append("/").append(entry.component.getClassName());
            edit.putString("preferences_idle_action", sb.toString());
        }
        // commit writes synchronously, so the choice is stored before the method returns.
        edit.commit();
    }

    /**
     * Uses the same storage scheme as setIdleAction under the screensaver keys and also saves the
     * delay in minutes; a null value restores to entry 1.
     */
    void setScreensaver(IdleItem item, int i) {
        if(item != null && prefsName != null && application != null) {
            screensaver = item;
            screensaverTime = i;
            final SharedPreferences.Editor edit = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            if(item.component == null) {
                edit.putString("preferences_idle_screensaver", (String)null);
            } else {
                final StringBuilder sb = new StringBuilder(String.valueOf(item.component.getPackageName()));
                sb.append("/").append(item.component.getClassName());
                edit.putString("preferences_idle_screensaver", sb.toString());
            }
            edit.putInt("preferences_idle_screensaver_time", i);
            edit.commit();
        }
    }

    /**
     * Only the latest callback is kept; tasks already queued for an earlier callback skip it
     * because they compare references.
     */
    public void setListener(final IdleCallback reference) {
        synchronized (this.lock) {
            if(reference == null) {
                this.listener = null;
            } else {
                this.listener = new WeakReference(reference);
            }
        }
    }

    @Override
    public void onCurrentRobotChanged(final RobotEntry robotInfo) {
        if(robotInfo != null) {
            this.robotInfo = robotInfo;
            this.prefsName = String.valueOf(robotInfo.getLabel()) + "_preferences";
            this.cancelLoad();
            this.loaded = false;
            this.reloadEntries();
        }
    }

    /**
     * Cancels the pending screensaver as well as stopping the idle service.
     */
    public void stopIdleAction() {
        this.handler.removeMessages(1);
        if(this.idleAction != null && this.idleAction.intent != null) {
            try {
                this.application.stopService(this.idleAction.intent);
            } catch (SecurityException ex) {}
        }
    }

    /**
     * The delay in ms is minutes × 60 000, so 3 gives 180 000. The int product stays positive only
     * up to 35 791 minutes. Removing first keeps a single pending message.
     */
    public void resetTimer() {
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(1, this.screensaverTime * 60 * 1000);
    }

    /**
     * Runs when message 1 fires. It removes any duplicate message before starting the screensaver
     * activity, and ignores permission failures and missing-activity failures.
     */
    void launchScreensaver() {
        this.handler.removeMessages(1);
        if(this.screensaver != null && this.screensaver.intent != null) {
            try {
                this.application.startActivity(this.screensaver.intent);
            } catch (SecurityException ex) {}
            catch (ActivityNotFoundException ex2) {}
        }
    }

    IdleItem getIdleAction() {
        return this.idleAction;
    }

    IdleItem getScreensaver() {
        return this.screensaver;
    }

    int getScreensaverTime() {
        return this.screensaverTime;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if("android.intent.action.PACKAGE_CHANGED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equals(action) || "android.intent.action.PACKAGE_ADDED".equals(action)) {
            // The package name is the scheme-specific part of the package: URI; an empty name is
            // dropped.
            final String schemeSpecificPart = intent.getData().getSchemeSpecificPart();
            final boolean booleanExtra = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if(schemeSpecificPart == null || schemeSpecificPart.length() == 0) {
                return;
            }
            int n = 0;
            if("android.intent.action.PACKAGE_CHANGED".equals(action)) {
                n = 2;
            }
            else if("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                // A removal that is part of a replacement gets 0 and posts nothing, so its entries
                // are kept; the ADDED broadcast for the replacement then reloads them as a change.
                n = (booleanExtra ? 0 : 3);
            }
            else if("android.intent.action.PACKAGE_ADDED".equals(action)) {
                // a replaced package is reloaded like a changed one
                n = (booleanExtra ? 2 : 1);
            }
            if(n != 0) {
                post(new IdlePackageTask(this, n, new String[] { schemeSpecificPart }));
            }
        }
        else {
            if("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE".equals(action)) {
                // External-storage broadcasts list several packages at once in one extra; packages
                // that become available are loaded, and unavailable ones are removed.
                post(new IdlePackageTask(this, 1, intent.getStringArrayExtra("android.intent.extra.changed_package_list")));
                return;
            }
            if("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE".equals(action)) {
                post(new IdlePackageTask(this, 4, intent.getStringArrayExtra("android.intent.extra.changed_package_list")));
            }
        }
    }
}
