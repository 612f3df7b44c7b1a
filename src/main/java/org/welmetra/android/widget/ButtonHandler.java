package org.welmetra.android.widget;

import android.os.Message;
import android.view.View;

/**
 * Click listener of the three dialog buttons: sends a copy of the clicked button's message. A
 * button with a listener leaves closing the dialog to it; one without dismisses the dialog.
 */
final class ButtonHandler implements View.OnClickListener
{
    private final AlertController controller;

    ButtonHandler(AlertController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onClick(View view)
    {
        Message message = null;
        if (view == controller.positiveButton && controller.positiveButtonMessage != null)
            message = Message.obtain(controller.positiveButtonMessage);
        else
        if (view == controller.negativeButton && controller.negativeButtonMessage != null)
            message = Message.obtain(controller.negativeButtonMessage);
        else
        if (view == controller.neutralButton && controller.neutralButtonMessage != null)
            message = Message.obtain(controller.neutralButtonMessage);

        if (message == null)
        {
            controller.dialog.dismiss();
            return;
        }
        message.sendToTarget();
    }
}
