/*
 * Tracks the binding that RemoteActionService opens. On connect it stores the remote interface,
 * registers the owner's callback as an observer, marks the owner started and starts it if it is
 * already active. On disconnect it clears the stored interface.
 */
package org.welmetra.android.action;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.welmetra.android.client.IRobotListener;

class ActionServiceConnection
    implements ServiceConnection
{
    final RemoteActionService owner;

    ActionServiceConnection(RemoteActionService service)
    {
        owner = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        owner.remote = IRobotListener.Stub.asInterface(binder);
        try
        {
            // If addObserver throws RemoteException, started stays unset and start is skipped, but
            // the remote reference is still kept.
            owner.remote.addObserver(owner.callback);
            owner.started = true;
            if(owner.active)
                owner.start();
        }
        catch(RemoteException remoteexception) { }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        owner.remote = null;
    }
}
