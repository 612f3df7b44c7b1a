package org.welmetra.android.util;

import android.os.Looper;
import android.os.MessageQueue;

import java.util.LinkedList;

/**
 * Runs posted tasks one at a time on the looper of the constructing thread. That thread must have
 * a Looper, because Looper.myQueue and the Handler need one.
 */
public final class MainThreadQueue
{
  private final LinkedList tasks = new LinkedList();
  private final MessageQueue idleThread = Looper.myQueue();
  private final IdleQueueHandler h = new IdleQueueHandler(this);

  void runNext()
  {
    Runnable r = null;
    synchronized (this.tasks)
    {
      if (this.tasks.size() == 0)
      {
        return;
      }
      r = (Runnable)this.tasks.getFirst();
    }
    // The task runs outside the lock, so it may post more tasks. The next task is scheduled only
    // after this one returns. It stays at the head of the queue while it runs.
    try
    {
      r.run();
    }
    finally
    {
      synchronized (this.tasks)
      {
        this.tasks.removeFirst();
        scheduleNext();
      }
    }
  }

  public void post( Runnable task)
  {
    synchronized (this.tasks)
    {
      this.tasks.add( task);
      // Only the first task in an empty queue schedules a run; later tasks are picked up by
      // runNext, so one trigger is pending at a time.
      if (this.tasks.size() == 1)
      {
        scheduleNext();
      }
    }
  }

  // idle tasks wait until the message queue is idle, others run on the next message
  void scheduleNext()
  {
    if (this.tasks.size() > 0)
    {
      Runnable r = (Runnable)this.tasks.getFirst();
      if ((r instanceof IdleTask))
      {
        this.idleThread.addIdleHandler(this.h);
      }
      else
      {
        this.h.sendEmptyMessage(1);
      }
    }
  }
}
