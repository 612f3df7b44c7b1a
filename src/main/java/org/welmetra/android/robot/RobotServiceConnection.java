/*
 * Receives the bind result for RobotServiceClient, stores the service proxy in the client and
 * registers the client's three stubs with it.
 */
package org.welmetra.android.robot;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.welmetra.android.client.IRobotListener;

class RobotServiceConnection implements ServiceConnection {
  final RobotServiceClient client;

  RobotServiceConnection(RobotServiceClient client) {
    this.client = client;
  }

  @Override
  public void onServiceConnected(ComponentName component, IBinder service) {
    client.robotService = IRobotListener.Stub.asInterface(service);
    // Registration order is data callback, state observer, then buffer source. If one call fails,
    // the rest are skipped, the proxy stays set and the listener is not told that the service
    // connected.
    try {
      client.robotService.registerCallback(client.dataCallback);
      client.robotService.addObserver(client.stateCallback);
      client.robotService.registerSource(client.bufferProvider);
    } catch (Exception e) {
      Log.e("RobotServiceConnection", "Failed to register with robot service", e);
      return;
    }
    if (client.connectionListener != null) {
      client.connectionListener.onServiceConnected();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName component) {
    // Only the reference is dropped; the listener gets no disconnect callback here.
    client.robotService = null;
  }
}
