package org.welmetra.android.widget;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Runs dialog actions on the main thread: what, a button id, calls the button's listener held in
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
        case DialogInterface.BUTTON_NEUTRAL:
        case DialogInterface.BUTTON_NEGATIVE:
        case DialogInterface.BUTTON_POSITIVE:
            ((DialogInterface.OnClickListener)msg.obj).onClick(dialog, msg.what);
            break;
        }
    }
}
