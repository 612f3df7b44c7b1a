/*
 * Action service that gets its data from a separately bound robot service. onCreate binds using
 * the current robot's label. ActionServiceConnection then registers the callback field, and
 * ActionCallback drives each cycle. onDestroy removes the observer and unbinds.
 */
package org.welmetra.android.action;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IRobotListener;
import org.welmetra.android.robot.RobotEntry;

abstract class RemoteActionService extends ActionService
{
    private final ServiceConnection serviceConnection;
    private boolean bound;
    final IDataCallback.Stub callback;
    IRobotListener remote;

    RemoteActionService()
    {
        serviceConnection = new ActionServiceConnection(this);
        callback = new ActionCallback(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        SmartApplication application = (SmartApplication)getApplication();
        // With no current robot, nothing is bound, so remote stays null and started is never set
        // by this class.
        RobotEntry robot = application.getRobotRequestReceiver().getCurrentRobot();
        if(robot != null)
        {
            String s = robot.getLabel();
            // The intent targets this app's own package, and the robot label is used as the intent
            // category.
            Intent intent = new Intent("roboid.intent.action.ROBOT");
            intent.addCategory(s);
            intent.setPackage(getPackageName());
            intent.putExtra("roboid.intent.extra.PACKAGE_NAME", getPackageName());
            try
            {
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // bound is set only when bindService does not throw, so onDestroy unbinds only
                // what was bound.
                bound = true;
            }
            catch(SecurityException securityexception) { }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(remote != null)
        {
            try
            {
                // Any failure while removing the observer is swallowed, so teardown still reaches
                // unbindService.
                remote.removeObserver(callback);
            }
            catch(Exception exception) { }
            remote = null;
        }
        if(bound)
        {
            bound = false;
            unbindService(serviceConnection);
        }
    }
}
