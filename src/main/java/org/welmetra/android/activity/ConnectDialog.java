package org.welmetra.android.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.welmetra.android.launcher.R;
import org.welmetra.android.widget.ChoiceDialogBuilder;

/**
 * Dialog 2 of MainActivity, shown when an app needs a newer version of this launcher: connect
 * opens the download address of the latest version, which the version check stored; cancel only
 * closes the dialog. Either way the sequence goes back from 3 to 0.
 */
final class ConnectDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    private final MainActivity activity;

    ConnectDialog(MainActivity activity)
    {
        this.activity = activity;
    }

    Dialog create()
    {
        ChoiceDialogBuilder builder = new ChoiceDialogBuilder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.connect_message);
        builder.setStyle(2);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_connect, this);
        builder.setNegativeButton(R.string.button_cancel, this);
        builder.setOnCancelListener(this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        onCancel(dialog);
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;

        // Null when no version check has succeeded yet; then there is nothing to open.
        String url = PreferenceManager.getDefaultSharedPreferences(activity)
                                      .getString("preferences_version_url", null);
        if (url != null)
        {
            try
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch (ActivityNotFoundException e)
            {
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        try
        {
            activity.dismissDialog(2);
        }
        catch (IllegalArgumentException e)
        {
        }
        activity.appState.setSequence(0);
    }
}
