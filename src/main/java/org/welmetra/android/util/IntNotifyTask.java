/*
 * Runnable that reports one state value to each StatusListener of a RobotConnector through
 * onStateChanged, last index first, under the list's lock; nulls are skipped and exceptions are
 * caught per listener.
 */
package org.welmetra.android.util;

class IntNotifyTask
  implements Runnable
{

  final RobotConnector owner;
  private final int code;

  IntNotifyTask( RobotConnector registry, int type)
  {
    this.owner = registry;
    this.code = type;
  }

  @Override
  public void run()
  {
    synchronized (this.owner.statusListeners)
    {
      for (int i = this.owner.statusListeners.size() - 1; i >= 0; i--)
      {
        try
        {
          StatusListener l = (StatusListener)this.owner.statusListeners.get(i);
          if (l != null)
          {
            l.onStateChanged( this.code);
          }
        }
        catch (Exception localException)
        {
        }
      }
    }
  }
}
