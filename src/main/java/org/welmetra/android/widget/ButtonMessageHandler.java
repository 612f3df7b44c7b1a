package org.welmetra.android.widget;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Runs dialog actions on the main thread: what -1, -2 and -3 call the button's listener held in
 * obj.
 */
final class ButtonMessageHandler extends Handler
{
    private final DialogInterface dialog;

    ButtonMessageHandler(DialogInterface dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case -3:
        case -2:
        case -1:
            ((DialogInterface.OnClickListener)msg.obj).onClick(dialog, msg.what);
            break;
        }
    }
}
