package org.welmetra.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import org.welmetra.android.launcher.R;

/**
 * Dialog laid out by an AlertController; made by ChoiceDialogBuilder. A tap on a list item calls
 * the item listener with the item's position, then dismisses the dialog.
 */
public final class ChoiceDialog extends Dialog implements AdapterView.OnItemClickListener
{
    final AlertController controller;
    DialogInterface.OnClickListener itemListener;

    ChoiceDialog(Context context)
    {
        super(context, R.style.Theme_Dialog);
        controller = new AlertController(getContext(), this, getWindow());
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    public Button findButton(int which)
    {
        return controller.getButton(which);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        controller.setupContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (controller.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (controller.onKeyUp(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        itemListener.onClick(this, position);
        dismiss();
    }
}
