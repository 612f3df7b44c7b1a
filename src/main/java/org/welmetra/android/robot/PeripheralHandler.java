/*
 * Drives periodic channel polling: each message whose what is a channel number from 1 to 10 sends
 * event 4 for that channel through the ChannelManager and schedules the same message again.
 * Messages outside that range are ignored and not rescheduled.
 */
package org.welmetra.android.robot;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.welmetra.android.util.ChannelManager;

class PeripheralHandler extends Handler
{

    private final ChannelManager dispatcher;

    PeripheralHandler(Looper looper, ChannelManager appState)
    {

        super(looper);
        dispatcher = appState;
    }

    /**
     * Without a looper argument the Handler binds to the calling thread's looper.
     */
    PeripheralHandler(ChannelManager appState)
    {
        dispatcher = appState;
    }

    // re-polls the channel every second until the message is removed
    @Override
    public void handleMessage(Message message)
    {
        int i = message.what;
        if(i > 0 && i <= 10)
        {
            dispatcher.sendEvent(4, i, 0, 0, null);
            sendEmptyMessageDelayed(i, 1000L);
        }
    }
}
