/*
 * Builds a two-button dialog and routes every way of closing it through onCancel, which dismisses
 * dialog 0 and resets the activity's sequence to 0; onClick calls onCancel first and then acts on
 * the exit button alone.
 */
package org.welmetra.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;

import org.welmetra.android.launcher.R;
import org.welmetra.android.widget.ChoiceDialogBuilder;

/**
 * Dialog 0 of MainActivity: asks whether to leave the app. Exit shuts the app down; cancel, back
 * or a tap outside only closes the dialog.
 */
final class ExitDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    private final MainActivity activity;

    ExitDialog(MainActivity activity)
    {
        this.activity = activity;
    }

    Dialog create()
    {
        ChoiceDialogBuilder builder = new ChoiceDialogBuilder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.exit_message);
        builder.setStyle(2);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_exit, this);
        builder.setNegativeButton(R.string.button_cancel, this);
        builder.setOnCancelListener(this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Running the cancel path first means the dialog is gone and the sequence reset before
        // shutdown starts.
        onCancel(dialog);
        if (which == DialogInterface.BUTTON_POSITIVE)
            activity.shutdown();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        try
        {
            // dismissDialog throws IllegalArgumentException when dialog 0 was never shown through
            // showDialog; it is ignored so the sequence reset below still happens.
            activity.dismissDialog(0);
        }
        catch (IllegalArgumentException e)
        {
        }
        activity.appState.setSequence(0);
    }
}
