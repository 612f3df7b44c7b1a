/*
 * Delivers onChanged after a package update if the captured callback is still the controller's
 * current listener; unlike IdleCallbackTask, it has no cancel check.
 */
package org.welmetra.android.idle;

class IdleNotifyTask implements Runnable {
    final IdlePackageTask task;
    private final IdleCallback listener;
    
    IdleNotifyTask(final IdlePackageTask idlePackageTask, final IdleCallback idleCallback) {
        this.task = idlePackageTask;
        this.listener = idleCallback;
    }
    
    @Override
    public void run() {
        if (this.task.owner.listener == null || this.listener != this.task.owner.listener.get()) {
            return;
        }
        this.listener.onChanged();
    }
}
