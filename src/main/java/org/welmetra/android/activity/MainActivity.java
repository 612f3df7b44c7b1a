/*
 * Main tabbed activity of the launcher. onCreate pulls shared components from SmartApplication,
 * registers itself for robot status and appearance changes, builds four tabs and then routes by
 * the runtime request state. A "preferences_runtime_abend" flag is set true in onCreate and
 * cleared in onDestroy and restart. Finding it true at startup therefore means the previous run
 * never cleared it, which triggers recovery. The idle timer runs between onResume and onPause and
 * is reset on each user interaction.
 */
package org.welmetra.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.idle.IdleController;
import org.welmetra.android.launcher.DropZone;
import org.welmetra.android.launcher.HistoryActivity;
import org.welmetra.android.launcher.IconCache;
import org.welmetra.android.launcher.LauncherActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotListActivity;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.robot.RobotNamingActivity;
import org.welmetra.android.setting.CallBlocker;
import org.welmetra.android.setting.SettingActivity;
import org.welmetra.android.util.AppearanceListener;
import org.welmetra.android.util.AppearanceSettings;
import org.welmetra.android.util.BluetoothHelper;
import org.welmetra.android.util.RobotConnector;
import org.welmetra.android.util.StatusListener;
import org.welmetra.android.util.VersionUtils;
import org.welmetra.android.util.VolumeController;
import org.welmetra.android.widget.TabHost;

public final class MainActivity extends BaseActivity
                                implements StatusListener, AppearanceListener
{

    SmartApplication application;
    RuntimeState appState;
    private RobotManager robotManager;
    private RobotConnector robotEvents;
    private AppearanceSettings themeManager;
    private IdleController idleTimer;
    private CallBlocker settingsController;
    private View tabHostView;
    private TextView titleView;
    private View progressView;
    private DropZone dropZone;
    private LauncherActivity launcherActivity;

    /**
     * A state of 1 shows the progress view in place of the title, and any other state shows the
     * title. Both onStateChanged and onResume feed robot connector states into this.
     */
    private void updateLoadingView(int state)
    {
        switch(state)
        {
        case 1:
        {
            titleView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            break;
        }

        default:
        {
            titleView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            break;
        }
        }
    }

    /**
     * Chooses the next screen from the request state and runtime caller held in RuntimeState. The
     * states lead to the splash, scanning or naming activities, or to shutdown.
     * overridePendingTransition(0, 0) suppresses the transition animation on each switch. Runs at
     * the end of onCreate and on every new intent.
     */
    final void routeByState()
    {
        switch (appState.getRequestState())
        {
        case 10:
        {
            // With caller 0 the splash screen opens; otherwise the request state becomes 11 and
            // nothing is started.
            if (appState.getRuntimeCaller() == 0)
            {
                startActivity(new Intent(this, SplashActivity.class));
                overridePendingTransition(0, 0);
            }
            else
                appState.setRequestState(11);
            break;
        }

        case 8:
        case 9:
        {
            if (appState.getRuntimeCaller() == 0)
            {
                startActivity(new Intent(this, SplashActivity.class));
                overridePendingTransition(0, 0);
            }
            break;
        }

        case 0:
        {
            // Save the volume, then go on as in state 2.
            VolumeController.saveOriginalVolume(this);
        }
        case 2:
        {
            if (appState.getRuntimeCaller() == 0)
            {
                startActivity(new Intent(this, SplashActivity.class));
                overridePendingTransition(0, 0);
            }
            else
            {
                // Storing 2 replaces 0, so a later routing does not call saveOriginalVolume again
                // unless the state is set back to 0.
                appState.setRequestState(2);
                robotManager.loadRobots();
                RobotEntry robot = robotManager.getCurrentRobot();
                if (robot == null)
                {
                    startActivity(new Intent(this, SplashActivity.class));
                    overridePendingTransition(0, 0);
                }
                else
                {
                    // Only a successful connect moves the request state to 9. On failure it stays
                    // 2.
                    boolean ok = robotEvents.connect(robot);
                    if (ok)
                        appState.setRequestState(9);
                }
            }
            break;
        }
        case 3:
        case 5:
        case 4:
        case 6:
        case 12:
        {
            startActivity(new Intent(this, ScanningActivity.class));
            overridePendingTransition(0, 0);
            break;
        }

        case 7:
        {
            startActivity(new Intent(this, RobotNamingActivity.class));
            overridePendingTransition(0, 0);
            break;
        }

        case 14:
            shutdown();
            break;

        case 13:
        {
            startActivity(new Intent(this, RobotNamingActivity.class));
            overridePendingTransition(0, 0);
            break;
        }
        case 1:
        default:
            break;
        }
    }

    /**
     * finish only schedules the activity's end, so the calls after it still run. The volume
     * restored last is the one saved when routing state 0.
     */
    final void shutdown()
    {
        application.shutdown();
        settingsController.stopListening();

        finish();

        if (launcherActivity != null)
            launcherActivity.closeAllFolders();

        VolumeController.restoreOriginalVolume(this);
    }

    public DropZone getDropZone()
    {
        return dropZone;
    }

    /**
     * The background comes from the theme's wallpaper drawable. The launcher's icon sizes are
     * refreshed only once a launcher activity has been attached.
     */
    public void updateTabBackground(boolean showOnAllHomes)
    {
        tabHostView.setBackgroundDrawable(themeManager
                .getWallpaperDrawable(showOnAllHomes));

        if (launcherActivity != null)
            launcherActivity.refreshIconSize();
    }

    @Override
    public void onStateChanged(int state)
    {
        updateLoadingView(state);

        // With caller 1, reaching connector state 2 moves the request state to 11.
        if (state == 2 && appState.getRuntimeCaller() == 1)
            appState.setRequestState(11);

        switch (state)
        {
        case 1:
        case 2:
        {
            // States 1 and 2 turn the call blocker on, states 3 to 5 turn it off, and other states
            // leave it unchanged.
            settingsController.startListening();
            break;
        }

        case 3:
        case 4:
        case 5:
        {
            settingsController.stopListening();
            break;
        }
        }
    }

    @Override
    public void onNameFound(String name)
    {
    }

    /**
     * Stays null until a launcher activity registers itself, which is why every use is
     * null-checked.
     */
    public void setLauncherActivity(LauncherActivity val)
    {
        launcherActivity = val;
    }

    public void showConnectDialog()
    {
        // The sequence is set before the dialog opens. onCreateDialog maps id 2 to ConnectDialog.
        appState.setSequence(3);
        showDialog(2);
    }

    @Override
    public void onErrorCode(int error)
    {
    }

    public void restart()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        // Clearing the abend flag keeps the new instance out of the recovery path in onCreate, so
        // Bluetooth is not disabled and the saved caller is not restored.
        ed.putString("preferences_current_tab",
                     "contents");
        ed.putBoolean("preferences_runtime_abend",
                      false);
        ed.commit();
        finish();
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in,
                                  android.R.anim.fade_out);
    }

    public void refreshLauncher()
    {
        if (launcherActivity != null)
            launcherActivity.refreshDefaultIcon();
    }

    public void selectLauncherTab()
    {
        getTabs().setCurrentTab(0);
    }

    /**
     * Intercepts a tab child's finish. Request state 14 shuts down, the launcher child opens the
     * exit dialog, and any other child switches back to tab 0, the launcher tab added first.
     */
    @Override
    public void finishFromChild(Activity activity)
    {
        if (appState.getRequestState() == 14)
            shutdown();
        else if (activity instanceof LauncherActivity)
            showDialog(0);
        else
            getTabs().setCurrentTab(0);
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // The screen is kept on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VersionUtils.startVersionCheck(this);

        application = (SmartApplication) getApplication();
        robotManager = application.getRobotRequestReceiver();
        appState = application.getRuntimeState();
        robotEvents = application.getRobotStateReceiver();
        themeManager = application.getAppearanceSettings();
        idleTimer = application.getIdleReceiver();
        settingsController = application.getCallBlocker();
        application.registerReceivers();

        robotEvents.addStatusListener(this);
        themeManager.setListener(this);
        // The theme is set before setContentView, because views inflated afterwards take their
        // styling from it.
        setTheme(themeManager.getThemeStyle());
        IconCache.recycleDefaultIcon();


        setContentView(R.layout.tab_content);

        tabHostView = findViewById(android.R.id.tabhost);
        titleView = (TextView)findViewById(R.id.title);
        progressView = findViewById(R.id.progress);

        dropZone = (DropZone)findViewById(R.id.drop_zone);
        dropZone.addChild(findViewById(android.R.id.tabs));

        View view = findViewById(R.id.tab_decoration);
        if (view != null)
            dropZone.addChild(view);

        updateTabBackground(true);

        final Resources res = getResources();
        // Tabs are added in order launcher, history, robot, setting. Indexes used elsewhere, such
        // as setCurrentTab(0), depend on this order.
        final TabHost tabHost = getTabs();

        Intent intent = (new Intent()).setClass(this, LauncherActivity.class);
        tabHost.addTab(tabHost.newTabSpec("contents")
                              .setIndicator(res.getText(R.string.tab_launcher))
                              .setContent(intent),
                       R.layout.tab_indicator_contents);

        intent = (new Intent()).setClass(this, HistoryActivity.class);
        tabHost.addTab(tabHost.newTabSpec("history")
                              .setIndicator(res.getText(R.string.tab_history))
                              .setContent(intent),
                       R.layout.tab_indicator_history);

        intent = (new Intent()).setClass(this, RobotListActivity.class);
        tabHost.addTab(tabHost.newTabSpec("robot")
                              .setIndicator(res.getText(R.string.tab_robot))
                              .setContent(intent),
                       R.layout.tab_indicator_robot);

        intent = (new Intent()).setClass(this, SettingActivity.class);
        tabHost.addTab(tabHost.newTabSpec("setting")
                              .setIndicator(res.getText(R.string.tab_setting))
                              .setContent(intent),
                       R.layout.tab_indicator_setting);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean abend = prefs.getBoolean("preferences_runtime_abend", false);
        // A true flag here means the previous instance ran onCreate but never reached onDestroy or
        // restart. Recovery then turns Bluetooth off and restores the saved tab and runtime
        // caller, with the caller defaulting to 0.
        if (abend)
        {
            BluetoothHelper.disableBluetooth();

            String tabTag = prefs.getString("preferences_current_tab",
                                            null);
            if (tabTag != null)
                getTabs().setCurrentTabByTag(tabTag);

            int step = prefs.getInt("preferences_runtime_caller",
                                    0);
            appState.setRuntimeCaller(step);
        }
        SharedPreferences.Editor ed = prefs.edit();
        // Marks this run as in progress until onDestroy or restart clears the flag.
        ed.putBoolean("preferences_runtime_abend",
                      true);
        ed.commit();
        EasyTracker.getInstance().setContext(application);
        // Routing comes last so that the tabs and every listener exist before another activity may
        // be started.
        routeByState();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Id 0 is the exit dialog shown from finishFromChild, and id 2 is the connect dialog from
        // showConnectDialog.
        switch (id)
        {
        case 0:
        {
            dialog = (new ExitDialog(this)).create();
            break;
        }

        case 2:
        {
            dialog = (new ConnectDialog(this)).create();
            break;
        }

        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes this activity from the shared application objects so they stop calling it after
        // destruction.
        robotEvents.removeStatusListener(this);
        themeManager.setListener(null);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor ed = prefs.edit();
        // Clearing the flag records a normal end, so the next onCreate skips recovery.
        ed.putBoolean("preferences_runtime_abend", false);
        ed.commit();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        EasyTracker.getInstance().setContext(application);
        routeByState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        idleTimer.stopIdleAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        VolumeController.restoreMediaVolume(this);
        idleTimer.startIdleAction();

        // Outside request state 7, a set running flag is cleared and the current robot is
        // reconnected.
        if (appState.getRequestState() != 7)
            if (appState.getRunning())
            {
                appState.setRunning(false);
                RobotEntry robot = robotManager.getCurrentRobot();
                robotEvents.connect(robot);
            }

        // Syncs the title and progress views with the connector's current state, which may have
        // changed while the activity was paused.
        updateLoadingView(robotEvents.getState());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The tab is saved to shared preferences rather than the bundle. onCreate reads it back
        // only on the recovery path.
        TabHost tabHost = getTabs();
        if (tabHost != null)
        {
            String tabTag = tabHost.getCurrentTabTag();
            if (tabTag != null)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("preferences_current_tab", tabTag);
                ed.commit();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onUserInteraction()
    {
        idleTimer.resetTimer();
    }

    /**
     * Writes to the custom title view in the layout instead of the window title. Only this int
     * overload is redirected.
     */
    @Override
    public void setTitle(int titleId)
    {
        CharSequence title = getText(titleId);
        titleView.setText(title);
    }
}
