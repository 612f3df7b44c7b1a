/*
 * Runnable that passes one error code to each StatusListener of a RobotConnector, from the last
 * index down, under the list's lock; null entries are skipped and one listener's exception does
 * not stop the others.
 */
package org.welmetra.android.util;

class CodeNotifyTask
  implements Runnable
{

  final RobotConnector owner;
  private final int code;

  CodeNotifyTask( RobotConnector registry, int code)
  {
    this.owner = registry;
    this.code = code;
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
            l.onErrorCode(this.code);
          }
        }
        catch (Exception localException)
        {
        }
      }
    }
  }
}
