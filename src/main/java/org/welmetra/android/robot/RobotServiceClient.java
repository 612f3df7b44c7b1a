/*
 * Base for clients that bind to the robot service in this app's own package and exchange data
 * through three binder stubs: a data callback, a state callback and a buffer source. connect
 * binds, RobotServiceConnection registers the stubs once the service arrives, and disconnect
 * unregisters them and unbinds. The bound flag keeps connect and disconnect from repeating.
 */
package org.welmetra.android.robot;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robot.device.PacketCodec;
import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;
import org.welmetra.android.client.IRobotListener;

public abstract class RobotServiceClient extends PacketCodec {
  RobotConnectionListener connectionListener;
  private Context context;
  private boolean bound;
  IRobotListener robotService;
  private final ServiceConnection serviceConnection = new RobotServiceConnection(this);
  final IDataCallback.Stub dataCallback = new RobotDataCallback(this);
  final IDataCallback.Stub stateCallback = new RobotStateCallback(this);
  final IDataSource.Stub bufferProvider = new PeripheralBufferProvider(this);
  final RoboidPeripheralRegistry registry;

  protected RobotServiceClient(RoboidPeripheralRegistry registry) {
    this.registry = registry;
    // The same registry is also passed to the inherited codec.
    this.setRegistry(registry);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setConnectionListener(RobotConnectionListener listener) {
    this.connectionListener = listener;
  }

  public boolean connect() {
    // setContext must be called first; without a context nothing binds and false is returned.
    if (this.context == null) {
      return false;
    }
    if (!bound) {
      bound = true;
      onConnecting();
      Intent intent = new Intent("roboid.intent.action.ROBOT");
      intent.addCategory(this.getCategory());
      intent.setPackage(this.context.getPackageName());
      intent.putExtra("roboid.intent.extra.PACKAGE_NAME", this.context.getPackageName());
      this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      if (connectionListener != null) {
        // Listeners get onRobotConnected right after the bind request, before the service is
        // actually connected.
        connectionListener.onRobotConnected(this);
      }
    }
    // Also true when the client is already bound.
    return true;
  }

  public void disconnect() {
    if (bound) {
      bound = false;
      if (robotService != null) {
        try {
          robotService.unregisterCallback(dataCallback);
          robotService.removeObserver(stateCallback);
          robotService.unregisterSource(bufferProvider);
          // robotService is cleared only if all three unregister calls succeed; an exception
          // leaves it set.
          robotService = null;
        } catch (Exception e) {

        }
        // onServiceDisconnected is reported only when a service reference existed.
        if (connectionListener != null) {
          connectionListener.onServiceDisconnected();
        }
      }
      if (context != null) {
        context.unbindService(serviceConnection);
      }
    }
  }
}
