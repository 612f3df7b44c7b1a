/*
 * Worker-thread Runnable that logs the message it was built with and then calls connect on the
 * captured RobotConnection. RobotConnector.connect posts it with a different message for each
 * reason a new connection is made.
 */
package org.welmetra.android.util;

import android.util.Log;

class ConnectTask implements Runnable {
    private final RobotConnection connection;
    private final String message;
    final RobotConnector owner;

    ConnectTask(final RobotConnector owner, final RobotConnection connection, final String message) {
        this.owner = owner;
        this.connection = connection;
        this.message = message;
    }

    @Override
    public void run() {
        Log.v("WelmeTra", this.message);
        if (this.connection != null) {
            this.connection.connect();
        }
    }
}
