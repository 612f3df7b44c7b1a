/*
 * Sets up and tears down the process-wide objects that the activities and services share. onCreate
 * builds each manager once and links the idle controller to robot changes. registerReceivers then
 * connects five of these objects to their broadcast actions, and a registered flag makes repeated
 * calls harmless. shutdown disconnects and resets the robot side, unregisters the receivers under
 * the same flag, and closes the launcher data. It then zeroes the runtime state, so a later
 * registerReceivers call registers everything again. The getters return the single instances made
 * in onCreate.
 */
package org.welmetra.android.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;

import org.welmetra.android.idle.IdleCallback;
import org.welmetra.android.idle.IdleController;
import org.welmetra.android.launcher.LauncherCallbacks;
import org.welmetra.android.launcher.LauncherDatabase;
import org.welmetra.android.launcher.LauncherModel;
import org.welmetra.android.launcher.RunActionReceiver;
import org.welmetra.android.registry.RobotRegistry;
import org.welmetra.android.robot.PeripheralManager;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.setting.CallBlocker;
import org.welmetra.android.util.AppearanceSettings;
import org.welmetra.android.util.BluetoothHelper;
import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.util.RobotConnector;

/**
 * The application. It creates and owns the managers that the activities and services share, and
 * registers their broadcast receivers once per process.
 */
public final class SmartApplication extends Application
{
    private RuntimeState runtimeState;
    private RobotRegistry robotRegistry;
    private PeripheralManager peripheralManager;
    private ChannelManager channelManager;
    private RobotManager robotManager;
    private RobotConnector robotConnector;
    private AppearanceSettings appearanceSettings;
    private LauncherModel launcherModel;
    private LauncherDatabase launcherDatabase;
    private RunActionReceiver runActionReceiver;
    private IdleController idleController;
    private CallBlocker callBlocker;
    private boolean registered;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The order matters: each constructor reads the managers made before it.
        runtimeState = new RuntimeState(this);
        robotRegistry = new RobotRegistry(this);
        peripheralManager = new PeripheralManager(this);
        channelManager = new ChannelManager();
        robotManager = new RobotManager(this);
        robotConnector = new RobotConnector(this);
        appearanceSettings = new AppearanceSettings(this);
        launcherModel = new LauncherModel(this);
        launcherDatabase = new LauncherDatabase(this);
        // Its handler binds to the looper of this (main) thread.
        runActionReceiver = new RunActionReceiver(this);
        idleController = new IdleController(this);
        // From here on, robot changes reported by the robot manager reach the idle controller.
        robotManager.addRobotChangeListener(idleController);
        callBlocker = new CallBlocker(this);
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter)
    {
        // The robot actions come from other apps, so the receivers are exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * All actions go into one filter with no data scheme, so it matches only intents that carry no
     * data URI.
     */
    private void register(BroadcastReceiver receiver, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        register(receiver, filter);
    }

    private void registerPackageReceiver(BroadcastReceiver receiver)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, and a filter without this scheme would not
        // match them. The external-applications actions carry no such URI, so they get a second,
        // scheme-less filter on the same receiver.
        filter.addDataScheme("package");
        register(receiver, filter);
        register(receiver, Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE,
                 Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
    }

    /**
     * Called by every MainActivity.onCreate; the receivers are registered only the first time
     * after start or shutdown.
     */
    public void registerReceivers()
    {
        if (registered)
            return;
        // The flag is set before any registration, and only shutdown clears it.
        registered = true;

        registerPackageReceiver(launcherModel);
        registerPackageReceiver(idleController);
        // ROBOT_STATE is registered twice, so each state broadcast reaches both the robot manager
        // and the robot connector.
        register(runActionReceiver, "roboid.intent.action.RUN");
        register(robotManager, "roboid.intent.action.ROBOT_REQ",
                 "roboid.intent.action.ROBOT_STATE",
                 "roboid.intent.action.PERIPHERALS_CHANGE");
        register(robotConnector, "roboid.intent.action.ROBOT_STATE");
    }

    /**
     * Ends the run: disconnects the robot, stops the idle action, unregisters the receivers,
     * closes the databases and turns Bluetooth off when the setting asks for it. The runtime
     * state starts over, so the next start is a cold one.
     */
    public void shutdown()
    {
        robotConnector.disconnect(false);
        robotManager.reset();
        idleController.stopIdleAction();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards this block when shutdown runs without a prior registerReceivers.
        if (registered)
        {
            registered = false;
            // One call removes every filter registered for the receiver, including both filters
            // added by registerPackageReceiver.
            unregisterReceiver(launcherModel);
            unregisterReceiver(idleController);
            unregisterReceiver(runActionReceiver);
            unregisterReceiver(robotManager);
            unregisterReceiver(robotConnector);
        }

        launcherModel.closeDatabase();
        launcherDatabase.clear();

        runtimeState.setRequestState(0);
        // Setting the caller to 0 also writes 0 to the default preferences, so the stored value
        // agrees with the reset state.
        runtimeState.setRuntimeCaller(0);
        runtimeState.setSequence(0);
        runtimeState.setRunning(false);
        runtimeState.setResultCode(0);

        // The default is true, so Bluetooth is shut down unless the preference was explicitly
        // stored as false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_bluetooth", true))
            BluetoothHelper.shutDown();
    }

    /**
     * Hands the callbacks to the launcher model, which loads items only while it has them.
     */
    public LauncherModel addPackageListener(LauncherCallbacks callbacks)
    {
        // The same model instance is returned to every caller, so all callers share its loaded
        // state.
        launcherModel.setCallbacks(callbacks);
        return launcherModel;
    }

    public IdleController addIdleListener(IdleCallback listener)
    {
        idleController.setListener(listener);
        return idleController;
    }

    public RuntimeState getRuntimeState()
    {
        return runtimeState;
    }

    public RobotRegistry getRobotRegistry()
    {
        return robotRegistry;
    }

    public PeripheralManager getPeripheralManager()
    {
        return peripheralManager;
    }

    public ChannelManager getChannelManager()
    {
        return channelManager;
    }

    /**
     * Despite the getter's name, this returns the robot manager, which is registered for the robot
     * request, robot state and peripheral-change actions.
     */
    public RobotManager getRobotRequestReceiver()
    {
        return robotManager;
    }

    /**
     * Returns the robot connector, which is registered only for ROBOT_STATE.
     */
    public RobotConnector getRobotStateReceiver()
    {
        return robotConnector;
    }

    public AppearanceSettings getAppearanceSettings()
    {
        return appearanceSettings;
    }

    /**
     * Returns the launcher model, which is registered for the package and external-applications
     * broadcasts.
     */
    public LauncherModel getPackageReceiver()
    {
        return launcherModel;
    }

    public RunActionReceiver getRunReceiver()
    {
        return runActionReceiver;
    }

    public IdleController getIdleReceiver()
    {
        return idleController;
    }

    public CallBlocker getCallBlocker()
    {
        return callBlocker;
    }
}
