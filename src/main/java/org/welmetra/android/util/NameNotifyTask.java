/*
 * Runnable that sends one name to each StatusListener of a RobotConnector through onNameFound,
 * last index first, holding the list's lock; null entries are skipped and exceptions are caught
 * per listener.
 */
package org.welmetra.android.util;

class NameNotifyTask
  implements Runnable
{

  final RobotConnector owner;
  private final String name;

  NameNotifyTask( RobotConnector registry, String name)
  {
    this.owner = registry;
    this.name = name;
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
            l.onNameFound(this.name);
          }
        }
        catch (Exception localException)
        {
        }
      }
    }
  }
}
