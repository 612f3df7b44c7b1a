/*
 * Action service that talks to the robot through a driver from RobotDriverFactory instead of a
 * bound service. onCreate creates the driver and connects. The driver's listener callbacks
 * configure the session, mark the service started and run one cycle per ping, in the same order
 * ActionCallback uses. onDestroy disconnects.
 */
package org.welmetra.android.action;

import org.robot.device.DeviceSession;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.RobotConnectionListener;
import org.welmetra.android.robot.RobotDriverFactory;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotServiceClient;

abstract class RobotActionService extends ActionService
    implements RobotConnectionListener
{
    protected RobotServiceClient robot;

    RobotActionService()
    {
    }

    @Override
    public void onPingReceived(long l)
    {
        if(running)
        {
            filters.dispatch(this);
            listeners.broadcastAudio(encodeSettings(), l);
            playNext();
            reset();
        }
    }

    @Override
    public void onRobotConnected(DeviceSession devicesession)
    {
        configure(devicesession);
    }

    @Override
    public void onServiceConnected()
    {
        // start runs here only if active is already set when the connection arrives.
        started = true;
        if(active)
            start();
    }

    @Override
    public void onServiceDisconnected()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        SmartApplication application = (SmartApplication)getApplication();
        RobotEntry robot = application.getRobotRequestReceiver().getCurrentRobot();
        if(robot != null)
        {
            String label = robot.getLabel();
            // createDriver may return null, in which case no listener is set and no connection is
            // attempted.
            this.robot = RobotDriverFactory.createDriver(this, label);
            if(this.robot!= null)
            {
                // The listener is set before connect so that no connection callback is missed.
                this.robot.setConnectionListener(this);
                this.robot.connect();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(robot != null)
            robot.disconnect();
    }
}
