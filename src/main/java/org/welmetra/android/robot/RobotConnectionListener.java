/*
 * Receives the service client's connection lifecycle events and the timing value reported with
 * each state update.
 */
package org.welmetra.android.robot;

import org.robot.device.DeviceSession;

public interface RobotConnectionListener {
  public void onPingReceived(long elapsedRealtime);

  public void onRobotConnected(DeviceSession client);

  public void onServiceConnected();

  public void onServiceDisconnected();
}
