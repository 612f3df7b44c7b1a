/*
 * Binding callback for one RobotConnection. When the service connects, it stores the
 * ISystemControl proxy. If the owner's status is still 9, it sends the connection's current device
 * name, address and package. Otherwise the request was abandoned before the bind finished, so it
 * unbinds and clears both fields. onServiceDisconnected clears only the proxy and keeps
 * serviceConnection, so a later disconnect can still unbind it.
 */
package org.welmetra.android.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.welmetra.android.client.ISystemControl;

class RobotServiceConnection implements ServiceConnection {
    final RobotConnection connection;

    RobotServiceConnection(final RobotConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.connection.service = ISystemControl.Stub.asInterface(binder);
        // status is read at callback time; disconnect, stopScanning and reportMessage reset it to
        // 0.
        if (this.connection.owner.status == 9) {
            try {
                // Exceptions from the remote call are swallowed, leaving the proxy stored without
                // a config.
                this.connection.service.setConfig(this.connection.deviceName, this.connection.address, this.connection.packageName);
            } catch (Exception ex) {
            }
        } else {
            if (this.connection.serviceConnection != null) {
                try {
                    this.connection.owner.application.unbindService(this.connection.serviceConnection);
                } catch (Exception ex) {
                }
            }
            this.connection.service = null;
            this.connection.serviceConnection = null;
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        this.connection.service = null;
    }
}
