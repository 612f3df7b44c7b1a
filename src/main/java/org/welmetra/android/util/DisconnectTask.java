/*
 * Runnable that logs and then calls disconnect with the stored flag on one RobotConnection; a null
 * connection makes it a no-op.
 */
package org.welmetra.android.util;

import android.util.Log;

class DisconnectTask
  implements Runnable {

  final RobotConnector owner;
  private final RobotConnection connection;
  private final boolean flag;

  DisconnectTask( RobotConnector registry, RobotConnection connection, boolean flag)
  {
    this.owner = registry;
    this.connection = connection;
    this.flag = flag;
  }

  @Override
  public void run()
  {
    if (this.connection == null)
    {
      return;
    }
    Log.v( "WelmeTra", "[Connector] RUN disconnect");
    this.connection.disconnect( this.flag);
  }
}
