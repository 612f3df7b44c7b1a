/*
 * Wrapper that MainThreadQueue runs only once the looper's queue is idle.
 */
package org.welmetra.android.util;

class IdleTask implements Runnable {
  Runnable task;

  @Override
  public void run() {
    this.task.run();
  }
}
