/*
 * Coordinates robot connections and Bluetooth scanning for the application. Public calls run on
 * the caller's thread, set the int `status` code, and post Runnables to one shared HandlerThread.
 * Connect, change, disconnect and scan work therefore runs in order, off the caller's thread.
 * Listener notifications for status codes, messages and robot state go through MainThreadQueue. As
 * a BroadcastReceiver it also records the ROBOT_STATE extra. `lock` guards swaps of `connection`
 * and `currentRobot`, and `statusListeners` is guarded by its own monitor.
 */
package org.welmetra.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;

import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;

public final class RobotConnector extends BroadcastReceiver {
    /**
     * Created and started once in the static initializer and shared by every instance; this class
     * never quits it.
     */
    private static final HandlerThread workerThread;
    private static final Handler handler;

    static {
        workerThread = new HandlerThread("connector");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Values written here are 0, 3 and 9. It is package-visible because RobotServiceConnection
     * checks for 9 to decide whether to keep a new binding.
     */
    int status;

    final SmartApplication application;
    final RobotManager robotManager;
    private final Object lock;
    private final RuntimeState runtimeState;
    private final MainThreadQueue queue;
    final ArrayList statusListeners;
    private ArrayList<Connection> connectors;
    private RobotEntry currentRobot;
    private RobotConnection connection;
    /**
     * Holds the last ROBOT_STATE extra received that was not 5.
     */
    private int state;

    public RobotConnector(final SmartApplication application) {
        lock = new Object();
        queue = new MainThreadQueue();
        statusListeners = new ArrayList();
        this.application = application;
        robotManager = application.getRobotRequestReceiver();
        runtimeState = application.getRuntimeState();
    }

    /**
     * Returns the first connector whose isScanState accepts the rank, or null if none does.
     */
    private Connection findConnector(final int rank) {
        // Connectors are tried in list order, and the list built below holds at most one entry.
        for (Connection connector : getConnectors()) {
            if (connector.isScanState(rank)) {
                return connector;
            }
        }
        return null;
    }

    private ArrayList<Connection> getConnectors() {
        // The list is built on first use and cached. Bluetooth is included only if ensureAdapter
        // succeeds at that moment, and it is not retried later.
        if (this.connectors == null) {
            this.connectors = new ArrayList<>();
            final Connection bluetoothConnection = new BluetoothConnection(this.application, this);
            if (bluetoothConnection.ensureAdapter()) {
                this.connectors.add(bluetoothConnection);
            }
        }
        return this.connectors;
    }

    /**
     * Resets status without notifying listeners and cleans up each connector; the current
     * connection is left alone.
     */
    public void resetAll() {
        this.status = 0;
        for (final Connection connector : this.getConnectors()) {
            connector.cleanup();
        }
    }

    /**
     * Unlike the direct assignments elsewhere, this also publishes the code to RuntimeState and
     * queues a listener notification.
     */
    void setStatus(final int status) {
        this.status = status;
        this.runtimeState.setRequestState(status);
        this.queue.post(new CodeNotifyTask(this, status));
    }

    void post(final Runnable runnable) {
        if (RobotConnector.handler != null) {
            RobotConnector.handler.post(runnable);
        }
    }

    void postDelayed(final Runnable runnable, final long delay) {
        if (RobotConnector.handler != null) {
            RobotConnector.handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Resets status to 0 without a status notification, and delivers the text to listeners through
     * the main-thread queue.
     */
    void reportMessage(final String message) {
        this.status = 0;
        this.queue.post(new NameNotifyTask(this, message));
    }

    public void addStatusListener(final StatusListener statusListener) {
        // Null listeners and duplicates are ignored.
        if (statusListener != null) {
            synchronized (this.statusListeners) {
                if (!this.statusListeners.contains(statusListener)) {
                    this.statusListeners.add(statusListener);
                }
            }
        }
    }

    /**
     * The old connection is captured in DisconnectTask before the field is cleared, so the worker
     * tears down that object even if a new one is created first. status goes to 0 by direct
     * assignment, so listeners are not told.
     */
    public void disconnect(final boolean enable) {
        Log.v("WelmeTra", new StringBuilder("[Connector] FUNCTION disconnect: ").append(enable).toString());
        this.status = 0;
        synchronized (this.lock) {
            if (this.connection != null) {
                Log.v("WelmeTra", "[Connector] POST disconnect");
                this.post(new DisconnectTask(this, this.connection, enable));
                this.connection = null;
            }
            this.currentRobot = null;
        }
    }

    /**
     * Returns false with an "invalid robot" message when the entry, its label, its launch intent
     * or any device field is null. It returns false silently when no connector accepts the rank or
     * its adapter is unavailable. Otherwise it picks one of four branches, records the entry as
     * currentRobot and returns true.
     */
    public boolean connect(final RobotEntry robotEntry) {
        boolean connected = false;
        Log.v("WelmeTra", new StringBuilder("[Connector] FUNCTION connect: ").append(robotEntry).toString());
        if (robotEntry == null) {
            this.reportMessage(this.application.getString(R.string.connection_error_message_invalid_robot));
        } else {
            final String label = robotEntry.getLabel();
            final int rank = robotEntry.getRank();
            final Intent launchIntent = robotEntry.createLaunchIntent();
            if (label == null || launchIntent == null) {
                this.reportMessage(this.application.getString(R.string.connection_error_message_invalid_robot));
            } else {
                final Connection connector = this.findConnector(rank);
                if (connector != null && connector.ensureAdapter()) {
                    final String deviceName = robotEntry.getDeviceName();
                    final String address = robotEntry.getAddress();
                    final String packageName = robotEntry.getPackageName();
                    if (deviceName == null || address == null || packageName == null) {
                        this.reportMessage(this.application.getString(R.string.connection_error_message_invalid_robot));
                    } else {
                        // No robot is in use yet. status becomes 9 before ConnectTask is posted,
                        // because onServiceConnected unbinds unless it sees 9.
                        if (this.currentRobot == null) {
                            this.status = 9;
                            synchronized (this.lock) {
                                Log.v("WelmeTra", "[Connector] POST connect");
                                this.connection = new RobotConnection(this, launchIntent, deviceName, address, packageName);
                                this.post(new ConnectTask(this, this.connection, "[Connector] RUN connect"));
                            }
                        } else if (!this.currentRobot.hasCapability(rank)) {
                            // The previous robot is kept because disconnect clears currentRobot,
                            // and its rank is needed to find the connector to turn off.
                            final RobotEntry previousRobot = this.currentRobot;
                            this.disconnect(false);
                            // disconnect has just set status to 0, so 9 must be written after it
                            // for the new binding to survive.
                            this.status = 9;
                            synchronized (this.lock) {
                                final Connection currentConnector = this.findConnector(previousRobot.getRank());
                                if (currentConnector != null && currentConnector.ensureAdapter()) {
                                    Log.v("WelmeTra", "[Connector] turnOff with different type");
                                    currentConnector.turnOff();
                                }
                                Log.v("WelmeTra", "[Connector] POST connect with different type");
                                this.connection = new RobotConnection(this, launchIntent, deviceName, address, packageName);
                                this.post(new ConnectTask(this, this.connection, "[Connector] RUN connect with different type"));
                            }
                        } else if (!label.equals(this.currentRobot.getLabel())) {
                            this.disconnect(false);
                            this.status = 9;
                            synchronized (this.lock) {
                                Log.v("WelmeTra", "[Connector] POST connect with different id");
                                this.connection = new RobotConnection(this, launchIntent, deviceName, address, packageName);
                                this.post(new ConnectTask(this, this.connection, "[Connector] RUN connect with different id"));
                            }
                        } else {
                            this.status = 9;
                            synchronized (this.lock) {
                                // Same robot label: the existing binding is retargeted. If no
                                // connection exists, nothing is posted, but currentRobot is still
                                // set and true is returned.
                                if (this.connection != null) {
                                    Log.v("WelmeTra", "[Connector] POST connect with same type & id");
                                    this.post(new ChangeToTask(this, this.connection, deviceName, address, packageName));
                                }
                            }
                        }
                        this.currentRobot = robotEntry;
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    public int getStatus() {
        return this.status;
    }

    public void removeStatusListener(final StatusListener statusListener) {
        if (statusListener != null) {
            synchronized (this.statusListeners) {
                this.statusListeners.remove(statusListener);
            }
        }
    }

    public int getState() {
        return this.state;
    }

    /**
     * Returns false with status unchanged when no connector exists. Otherwise it sets status to 3
     * and hands the cached list to the worker.
     */
    public boolean startScanning() {
        Log.v("WelmeTra", "[Connector] FUNCTION startScanning");
        final ArrayList connectors = this.getConnectors();
        boolean started;
        if (connectors.isEmpty()) {
            started = false;
        } else {
            this.status = 3;
            Log.v("WelmeTra", "[Connector] POST startScanning");
            this.post(new StartScanningTask(this, connectors));
            started = true;
        }
        return started;
    }

    public void stopScanning() {
        Log.v("WelmeTra", "[Connector] FUNCTION stopScanning");
        // status returns to 0 even when there is no connector to stop.
        this.status = 0;
        final ArrayList connectors = this.getConnectors();
        if (!connectors.isEmpty()) {
            Log.v("WelmeTra", "[Connector] POST stopScanning");
            this.post(new StopScanningTask(this, connectors));
        }
    }

    public void reset() {
        Log.v("WelmeTra", "[Connector] FUNCTION reset");
        // Unlike the other operations, this calls into the connection on the caller's thread while
        // holding the lock.
        synchronized (this.lock) {
            if (this.connection != null) {
                this.connection.reset();
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("roboid.intent.action.ROBOT_STATE".equals(intent.getAction())) {
            // A missing extra reads as 0. A value of 5 is dropped entirely: state is kept and no
            // notification is sent.
            final int intExtra = intent.getIntExtra("roboid.intent.extra.ROBOT_STATE", 0);
            if (intExtra != 5) {
                this.state = intExtra;
                this.queue.post(new IntNotifyTask(this, intExtra));
            }
        }
    }
}
