/*
 * Handles state updates from the robot service and ignores frames.
 */
package org.welmetra.android.robot;

import org.welmetra.android.client.IDataCallback;

class RobotStateCallback extends IDataCallback.Stub {
  final RobotServiceClient client;

  RobotStateCallback(RobotServiceClient client) {
    this.client = client;
  }

  @Override
  public void sendFrame(int sensor, int flags, byte[] status, long timeout) {

  }

  @Override
  public void sendData(byte[] data, long timeout) {
    if (client.registry != null && data != null) {
      client.registry.dispatchSent(data, timeout);
    }
    // These calls run even for null data or a null registry, so each state message counts as a
    // ping carrying its timeout value.
    client.onStateReceived();
    if (client.connectionListener != null) {
      client.connectionListener.onPingReceived(timeout);
    }
  }
}
