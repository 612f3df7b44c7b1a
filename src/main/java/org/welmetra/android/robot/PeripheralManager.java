/*
 * Holds at most one RobotController for the selected robot and forwards monitoring, scanning,
 * disconnect and id queries to it; each forwarding call does nothing, or returns null, while no
 * controller is set. setRobotInfo swaps the controller, releasing the old one first, and picks
 * PeripheralPoller for the Bluetooth albert package and PeripheralRobot for any other package.
 */
package org.welmetra.android.robot;

import org.welmetra.android.application.SmartApplication;

public final class PeripheralManager
{
    private final SmartApplication application;
    private RobotController robot;

    public PeripheralManager(SmartApplication app)
    {
        application = app;
    }

    public void startMonitoring()
    {
        if(robot != null)
            robot.startMonitoring();
    }

    public void disconnect(int deviceType, int deviceId)
    {
        if(robot != null)
            robot.disconnect(deviceType, deviceId);
    }

    public int[] getPeripheralIds()
    {
        if(robot != null)
            return robot.getPeripheralIds();
        else
            return null;
    }

    /**
     * Passing null only releases the current controller and leaves none, so every later call
     * becomes a no-op.
     */
    public void setRobotInfo(RobotEntry info)
    {
        if(robot != null) {
            robot.release();
            robot = null;
        }
        
        if(info != null) {
            if(info.getPackageName().equals("kr.dalbevio.physical.albert.bt"))
                robot = new PeripheralPoller(application);
            else
                robot = new PeripheralRobot(application);
        }
    }
    
    public void startScan()
    {
        if(robot != null)
            robot.startScan();
    }

    public void stopScan()
    {
        if(robot != null)
            robot.stopScan();
    }

    public void dispose()
    {
        // The field is not cleared here, so the same controller keeps receiving forwarded calls
        // after dispose.
        if(robot != null)
            robot.dispose();
    }
}
