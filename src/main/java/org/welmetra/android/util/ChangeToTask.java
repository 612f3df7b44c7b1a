/*
 * Worker-thread Runnable that RobotConnector posts when a request targets the robot already in
 * use, with the same capability and label. It passes the new device name, address and package to
 * the existing RobotConnection through changeTo. The connection is captured at construction, so a
 * later replacement in the connector does not redirect it.
 */
package org.welmetra.android.util;

import android.util.Log;

class ChangeToTask implements Runnable {
    private final String deviceName;
    private final String address;
    private final String packageName;
    private final RobotConnection connection;
    final RobotConnector owner;

    ChangeToTask(final RobotConnector owner,
                 final RobotConnection connection,
                 final String deviceName,
                 final String address,
                 final String packageName) {
        this.owner = owner;
        this.connection = connection;
        this.deviceName = deviceName;
        this.address = address;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        Log.v("WelmeTra", "[Connector] RUN changeTo");
        // A null connection makes the task a logged no-op.
        if (this.connection != null) {
            this.connection.changeTo(this.deviceName, this.address, this.packageName);
        }
    }
}
