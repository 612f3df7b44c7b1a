/*
 * Lets the robot service pull data from the client: readBuffer returns the registry's built frame
 * only while the service reference and registry are both set, and null otherwise.
 */
package org.welmetra.android.robot;

import org.welmetra.android.client.IDataSource;

class PeripheralBufferProvider extends IDataSource.Stub {
  final RobotServiceClient client;

  PeripheralBufferProvider(RobotServiceClient client) {
    this.client = client;
  }

  @Override
  public byte[] readBuffer() {
    if (client.robotService != null && client.registry != null) {
      return client.registry.buildFrame();
    }
    return null;
  }

  @Override
  public byte[] readRange(int from, int to) {
    return null;
  }
}
