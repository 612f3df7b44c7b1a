/*
 * Binder callback that the bound robot service calls with data. When the owning
 * RemoteActionService is running, each sendData call runs one cycle: pull settings from data
 * sources, broadcast them with the given time value, advance playback, then reset.
 */
package org.welmetra.android.action;

import org.welmetra.android.client.IDataCallback;

class ActionCallback extends IDataCallback.Stub
{
    final RemoteActionService owner;

    ActionCallback(RemoteActionService service)
    {
        owner = service;
    }

    @Override
    public void sendFrame(int i, int j, byte abyte0[], long l)
    {
    }

    @Override
    public void sendData(byte abyte0[], long l)
    {
        // Calls that arrive while the owner is not running are dropped, and the received byte
        // array is not read in either case.
        if(owner.running)
        {
            owner.filters.dispatch(owner);
            owner.listeners.broadcastAudio(owner.encodeSettings(), l);
            owner.playNext();
            owner.reset();
        }
    }
}
