/*
 * Runnable that delivers one onChanged call after a load, but only if
 * IdleLoadTask.validateListener confirms that the load was not cancelled and that the same
 * listener is still registered.
 */
package org.welmetra.android.idle;

class IdleCallbackTask implements Runnable {
    final IdleLoadTask task;
    private final IdleCallback listener;
    
    IdleCallbackTask(final IdleLoadTask task, final IdleCallback idleCallback) {
        this.task = task;
        this.listener = idleCallback;
    }
    
    @Override
    public void run() {
        final IdleCallback validateListener = this.task.validateListener(this.listener);
        if (validateListener == null) {
            return;
        }
        validateListener.onChanged();
    }
}
