package org.welmetra.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;
import org.welmetra.android.util.RobotConnector;

/**
 * Start screen of a cold start (runtime caller 0). It shows the current robot's splash image and
 * connects the robot; after the splash time it returns to MainActivity in request state 11, or,
 * with no robot stored yet, goes on to scanning in request state 3.
 */
public final class SplashActivity extends Activity implements Runnable
{
    private final Handler handler = new Handler();
    private RuntimeState appState;
    private RobotEntry robot;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_page);

        SmartApplication application = (SmartApplication) getApplication();
        RobotManager robotManager = application.getRobotRequestReceiver();
        RobotConnector robotEvents = application.getRobotStateReceiver();
        appState = application.getRuntimeState();

        robotManager.loadRobots();
        robot = robotManager.getCurrentRobot();
        if (robot != null)
        {
            ((ImageView)findViewById(R.id.splash)).setImageResource(robot.getVersion());
            // The state moves to 9 only if the connect request is accepted.
            if (robotEvents.connect(robot))
                appState.setRequestState(9);
        }
        handler.postDelayed(this, 2000);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(this);
    }

    /**
     * Ends the splash time.
     */
    @Override
    public void run()
    {
        if (robot == null)
        {
            appState.setRequestState(3);
            startActivity(new Intent(this, ScanningActivity.class));
        }
        else
            appState.setRequestState(11);
        finish();
        overridePendingTransition(0, 0);
    }
}
