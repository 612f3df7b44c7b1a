/*
 * Receives data pushed by the robot service and routes it into the client's peripheral registry.
 */
package org.welmetra.android.robot;

import org.welmetra.android.client.IDataCallback;

class RobotDataCallback extends IDataCallback.Stub {
  final RobotServiceClient client;

  RobotDataCallback(RobotServiceClient client) {
    this.client = client;
  }

  @Override
  public void sendFrame(int sensor, int flags, byte[] status, long timeout) {
    if (status == null) {
      return;
    }

    if (client.registry != null) {
      // Frames are keyed by sensor and flags. An unknown pair creates and registers a peripheral
      // so that later frames reach the same instance, while a pair the factory rejects is dropped.
      RoboidPeripheral peripheral = client.registry.findPeripheral(sensor, flags);

      if (peripheral == null) {
        peripheral = PeripheralFactory.createPeripheral(sensor, flags);
        if (peripheral == null) {
          return;
        }
        client.registry.register(peripheral);
      }

      if (peripheral != null) {
        peripheral.dispatchReceived(status, timeout);
      }
    }
  }

  @Override
  public void sendData(byte[] data, long timeout) {
    if (data != null) {
      if (client.registry != null) {
        // Data without a sensor key goes to the registry as a whole.
        client.registry.dispatchReceived(data, timeout);
      }
    }
  }
}
