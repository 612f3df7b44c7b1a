/*
 * Applies one package broadcast to the registry on the loader thread and notifies the listener
 * when anything changed. Each package name is loaded, reloaded or removed according to changeType,
 * for the robot that is current at run time. Then every non-empty delta list is swapped for a new
 * one, so the next task starts empty, and an IdleNotifyTask is queued on the dispatcher if a live
 * listener exists.
 */
package org.welmetra.android.idle;

import java.util.ArrayList;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.RobotEntry;

class IdlePackageTask implements Runnable {
    final IdleController owner;
    // 1 = added or available, 2 = changed, 3 = removed, 4 = unavailable
    private final int changeType;
    private final String[] packages;
    
    IdlePackageTask(final IdleController owner, final int changeType, final String[] packages) {
        this.owner = owner;
        this.changeType = changeType;
        this.packages = packages;
    }
    
    @Override
    public void run() {
        boolean hasChanges = false;
        final SmartApplication application = this.owner.application;
        final String[] packages = this.packages;
        final int length = packages.length;
        // Read once per run. A null robot makes load and reload do nothing, while removal still
        // works.
        final RobotEntry currentRobot = this.owner.robotManager.getCurrentRobot();
        for (int i = 0; i < length; ++i) {
            final String s = packages[i];
            switch (this.changeType) {
                case 1: {
                    this.owner.registry.loadPackage(application, s, currentRobot);
                    break;
                }
                case 2: {
                    this.owner.registry.reloadPackage(application, s, currentRobot);
                    break;
                }
                case 3:
                // Removal and unavailability are handled alike: the package's entries move to
                // removed.
                case 4: {
                    this.owner.registry.removePackage(s);
                    break;
                }
            }
        }
        Object added;
        // Any detached non-empty list sets hasChanges.
        if (this.owner.registry.added.size() > 0) {
            added = this.owner.registry.added;
            this.owner.registry.added = new ArrayList();
            hasChanges = true;
        }
        else {
            added = null;
        }
        Object removed;
        if (this.owner.registry.removed.size() > 0) {
            removed = this.owner.registry.removed;
            this.owner.registry.removed = new ArrayList();
            hasChanges = true;
        }
        else {
            removed = null;
        }
        Object changed;
        if (this.owner.registry.changed.size() > 0) {
            changed = this.owner.registry.changed;
            this.owner.registry.changed = new ArrayList();
            hasChanges = true;
        }
        else {
            changed = null;
        }
        // The deltas are drained even when there is no listener, so they never pile up for a later
        // task.
        if (this.owner.listener == null) {
            return;
        }
        final IdleCallback idleCallback = (IdleCallback)this.owner.listener.get();
        if (idleCallback == null) {
            return;
        }
        if (hasChanges) {
            this.owner.dispatcher.post(new IdleNotifyTask(this, idleCallback));
        }
    }
}
