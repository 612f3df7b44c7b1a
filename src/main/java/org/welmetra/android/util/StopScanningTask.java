/*
 * Runnable that logs and asks each element of the given list, used as a Connection, to stop
 * scanning in list order; a null list does nothing.
 */
package org.welmetra.android.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

class StopScanningTask
  implements Runnable
{

  final RobotConnector owner;
  private final ArrayList scanners;

  StopScanningTask( RobotConnector registry, ArrayList scanners)
  {
    this.owner = registry;
    this.scanners = scanners;
  }

  @Override
  public void run()
  {
    Log.v( "WelmeTra", "[Connector] RUN stopScanning");
    if (this.scanners != null)
    {
      Iterator s = this.scanners.iterator();
      while (s.hasNext())
      {
        ((Connection)s.next()).stopScanning();
      }
    }
  }
}
