/*
 * Holds one binding to a robot control service: the launch intent, the target device name, address
 * and package, and, once bound, the ISystemControl proxy and the ServiceConnection used for it.
 * connect binds with BIND_AUTO_CREATE, and RobotServiceConnection later fills `service` and pushes
 * the config. changeTo retargets a live service, and disconnect and reset act on the service only
 * if it is bound. connect and changeTo broadcast ROBOT_CHANGE for the robot manager's current
 * robot.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import org.welmetra.android.client.ISystemControl;
import org.welmetra.android.robot.RobotEntry;

class RobotConnection {
    final RobotConnector owner;
    private Intent intent;
    String deviceName;
    String address;
    String packageName;
    ISystemControl service;
    ServiceConnection serviceConnection;

    RobotConnection(final RobotConnector owner, final Intent intent, final String deviceName, final String address, final String packageName) {
        this.owner = owner;
        this.intent = intent;
        this.deviceName = deviceName;
        this.address = address;
        this.packageName = packageName;
    }

    private void broadcastRobotChange() {
        // The broadcast describes the manager's current robot, not this connection's fields, and
        // nothing is sent when that robot is null.
        final RobotEntry currentRobot = this.owner.robotManager.getCurrentRobot();
        if (currentRobot != null) {
            final Intent intent = new Intent("roboid.intent.action.ROBOT_CHANGE");
            intent.putExtra("roboid.intent.extra.ROBOT_ID", currentRobot.getLabel());
            intent.putExtra("roboid.intent.extra.ROBOT_COMPONENT", currentRobot.getPackageName());
            intent.putExtra("roboid.intent.extra.ROBOT_NAME", currentRobot.getName());
            this.owner.application.sendBroadcast(intent);
        }
    }

    void connect() {
        Log.v("WelmeTra", "[Connector] FUNCTION Connection.connect");
        if (this.deviceName != null && this.address != null) {
            // An existing ServiceConnection is reused only if the proxy is also present; otherwise
            // a fresh one replaces it.
            if (this.serviceConnection == null || this.service == null) {
                this.serviceConnection = new RobotServiceConnection(this);
            }
            // With no intent, nothing is bound and nothing is broadcast, but the new
            // serviceConnection has already been stored.
            if (this.intent == null) {
                return;
            }
            // The result of bindService is ignored, and the broadcast goes out whether or not
            // binding succeeds.
            this.owner.application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            this.broadcastRobotChange();
        }
    }

    void changeTo(final String deviceName, final String address, final String packageName) {
        Log.v("WelmeTra", "[Connector] FUNCTION Connection.changeTo");
        // A null device name or address ignores the whole call: no fields change and no broadcast
        // is sent.
        if (deviceName != null && address != null) {
            this.deviceName = deviceName;
            this.address = address;
            this.packageName = packageName;
            if (this.service != null) {
                try {
                    // The service is disabled before the new config is sent. Any exception is
                    // swallowed so a failed remote call still leads to the broadcast.
                    this.service.enableService(false);
                    this.service.setConfig(deviceName, address, packageName);
                } catch (Exception ex) {
                }
            }
            this.broadcastRobotChange();
        }
    }

    void disconnect(final boolean enable) {
        Log.v("WelmeTra", "[Connector] FUNCTION Connection.disconnect");
        if (this.service != null) {
            try {
                // RobotConnector passes false when it disconnects to switch robots.
                this.service.enableService(enable);
            } catch (Exception ex) {
            }
        }
        if (this.serviceConnection != null) {
            try {
                this.owner.application.unbindService(this.serviceConnection);
            } catch (Exception ex) {
            }
        }
        // Both fields are cleared even if unbinding threw, so the next connect creates a new
        // ServiceConnection.
        this.service = null;
        this.serviceConnection = null;
    }

    void reset() {
        Log.v("WelmeTra", "[Connector] FUNCTION Connection.reset");
        // The proxy is read once into a local, so a concurrent clear cannot null it between the
        // check and the call.
        final ISystemControl service = this.service;
        if (service != null) {
            try {
                service.restart();
            } catch (Exception ex) {
            }
        }
    }
}
