package org.welmetra.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.RobotNamingActivity;
import org.welmetra.android.util.RobotConnector;
import org.welmetra.android.util.StatusListener;

/**
 * Robot search screen. It scans while shown and shows the scan status and error texts; once a
 * robot is found (status 6) it goes on to naming in request state 7.
 */
public final class ScanningActivity extends Activity implements StatusListener
{
    private SmartApplication application;
    private RuntimeState appState;
    private RobotConnector robotEvents;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanning_page);
        statusView = (TextView) findViewById(R.id.status);

        application = (SmartApplication) getApplication();
        appState = application.getRuntimeState();
        robotEvents = application.getRobotStateReceiver();
        robotEvents.addStatusListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Without a Bluetooth adapter nothing can scan.
        if (robotEvents.startScanning())
            statusView.setText(R.string.scanning_status_searching);
        else
            statusView.setText(R.string.connection_error_message_no_bluetooth);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        robotEvents.stopScanning();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        robotEvents.removeStatusListener(this);
    }

    /**
     * With no current robot there is nothing to go back to, so the app exits (request state 14);
     * otherwise MainActivity goes on in request state 11.
     */
    @Override
    public void onBackPressed()
    {
        if (application.getRobotRequestReceiver().getCurrentRobot() == null)
        {
            appState.setRequestState(14);
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        else
        {
            appState.setRequestState(11);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onStateChanged(int state)
    {
    }

    /**
     * Scan status from RobotConnector: 3 searching, 5 pairing, 6 robot found.
     */
    @Override
    public void onErrorCode(int code)
    {
        switch (code)
        {
        case 3:
            statusView.setText(R.string.scanning_status_searching);
            break;
        case 5:
            statusView.setText(R.string.scanning_status_pairing);
            break;
        case 6:
            appState.setRequestState(7);
            finish();
            startActivity(new Intent(this, RobotNamingActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        }
    }

    /**
     * Error texts, e.g. no Bluetooth or an invalid robot.
     */
    @Override
    public void onNameFound(String message)
    {
        statusView.setText(message);
    }
}
