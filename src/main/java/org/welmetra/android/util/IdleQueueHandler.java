/*
 * Drives MainThreadQueue both as a message handler and as a one-shot idle handler, holding the
 * queue only weakly so it can be collected.
 */
package org.welmetra.android.util;

import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.ref.WeakReference;

final class IdleQueueHandler extends Handler
  implements MessageQueue.IdleHandler
{
  private final WeakReference<MainThreadQueue> queue;

  IdleQueueHandler( MainThreadQueue queue)
  {
    this.queue = new WeakReference<>( queue);
  }

  @Override
  public void handleMessage( Message msg)
  {
    MainThreadQueue queue = this.queue.get();
    if (queue != null)
    {
      queue.runNext();
    }
  }

  @Override
  public boolean queueIdle()
  {
    handleMessage( null);
    // Returning false removes this idle handler after one run.
    return false;
  }
}
