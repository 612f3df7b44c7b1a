package org.welmetra.android.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welmetra.android.application.SmartApplication;

/**
 * Receives run requests and launches applications with the details of the
 * current robot.
 */
public final class RunActionReceiver extends BroadcastReceiver {

    /** Handler for RUN messages. */
    private final RunActionHandler handler;

    /** RoboID request manager. */
    private final org.welmetra.android.robot.RobotManager robotManager;

    /** RoboID application manager. */
    private final LauncherModel appManager;

    /** Robot connector. */
    private final org.welmetra.android.util.RobotConnector settings;

    /** RoboID application. */
    private final SmartApplication app;

    /**
     * Public constructor.
     * 
     * @param roboid RoboID application.
     */
    public RunActionReceiver(final SmartApplication roboid) {
    	
        // The handler is created on the constructing thread, so RUN requests are processed later
        // on that thread's looper, not inside onReceive.
        this.handler = new RunActionHandler(this);
        this.app = roboid;
        this.robotManager = roboid.getRobotRequestReceiver();
        this.appManager = roboid.getPackageReceiver();
        this.settings = roboid.getRobotStateReceiver();
    }

    /**
     * Starts application denoted by package name and class name from this
     * package. Package name is mandatory, class name optional.
     * 
     * @param packageName Package name of the application.
     * @param className Class name of the application.
     */
    void launchByName(final String packageName, String className) {

        AppInfo appInfo = null;
        if (packageName != null) {
	            // With no class name the app is found through findApp; otherwise both names go to
	            // findAppByPackage.
	            if (className == null) {
	                // A null package name launches nothing.
	                appInfo = this.appManager.findApp(packageName);
	        } else {
	            appInfo = this.appManager.findAppByPackage(packageName,
	                className);
	        }
        }

        // Found an app? Launch it.
        if (appInfo != null) {
            this.launchApp(appInfo);
        }
    }

    /**
     * Launches a RoboID application.
     * 
     * @param appInfo {@link AppInfo} of application.
     */
    public void launchApp(final AppInfo appInfo) {

        // Make sure there is the application to launch.
        if (appInfo != null && appInfo.intent != null) {

            // Obtain the robot.
            // If robot not found, do nothing.
            final org.welmetra.android.robot.RobotEntry robot = this.robotManager.getCurrentRobot();
            if (robot != null) {

                // The robot service is restarted for the launch only when an intent and a current
                // robot are both present.
                this.settings.reset();

                // Add the robot into the intent extras.
                final Intent failSafeIntent = appInfo.intent;
                failSafeIntent.putExtra(
                    "roboid.intent.extra.ROBOT_ID",
                    robot.getLabel());
                failSafeIntent.putExtra(
                    "roboid.intent.extra.ROBOT_COMPONENT",
                    robot.getPackageName());
                failSafeIntent.putExtra(
                    "roboid.intent.extra.ROBOT_NAME",
                    robot.getName());

                // Start the internal application.
                try {
                    // The item is saved only after startActivity returns; a missing activity or a
                    // refused start is silently ignored and nothing is saved.
                    this.app.startActivity(failSafeIntent);
                    LauncherDatabase.saveItem(robot.getLabel(), appInfo);
                } catch (final ActivityNotFoundException e) {
                } catch (final SecurityException e) {
                }
            }
        }
    }

    /**
     * Launches a RoboID application from passed {@link Activity}.
     * 
     * @param parent Parent {@link Activity}.
     * @param appInfo {@link AppInfo} of application.
     * @return <code>false</code> if the application requires a newer version
     *         than the parent's, <code>true</code> otherwise.
     */
    public boolean launchFromActivity(final Activity parent,
        final AppInfo appInfo) {

        // Make sure there is the application to launch.
        if (parent != null && appInfo != null) {

            // Application launch was excluded?
            final String targetVersion = appInfo.version;
            final String contextVersion = org.welmetra.android.util.VersionUtils.getVersionName(parent);
            // The required version is compared against the calling activity's version, and a newer
            // requirement returns false without launching.
            if (org.welmetra.android.util.VersionUtils.compareMajorMinor(targetVersion, contextVersion) > 0) {
                return false;
            }
            // From here on the method returns true even if nothing was launched, for example with
            // no intent or no current robot.
            if (appInfo.intent != null) {

                // Obtain the robot.
                // If robot not found, do nothing.
                final org.welmetra.android.robot.RobotEntry robot = this.robotManager.getCurrentRobot();
                if (robot != null) {

                    this.settings.reset();

                    // Prepare external application intent.
                    final Intent failSafeIntent = appInfo.intent;
                    failSafeIntent.putExtra(
                        "roboid.intent.extra.ROBOT_ID",
                        robot.getLabel());
                    failSafeIntent.putExtra(
                        "roboid.intent.extra.ROBOT_COMPONENT",
                        robot.getPackageName());
                    failSafeIntent.putExtra(
                        "roboid.intent.extra.ROBOT_NAME",
                        robot.getName());

                    // Start the internal application.
                    try {
                        // The activity is started from parent rather than the application context.
                        parent.startActivity(failSafeIntent);
                        LauncherDatabase.saveItem(robot.getLabel(), appInfo);
                    } catch (final ActivityNotFoundException e) {
                    } catch (final SecurityException e) {
                    }
                }
            }
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("roboid.intent.action.RUN".equals(intent.getAction())) {
            // Only RUN actions are forwarded, and the whole intent travels to the handler as the
            // message object.
            handler.obtainMessage(0, intent).sendToTarget();
        }
    }
}
