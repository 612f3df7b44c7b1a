/*
 * The setters only record values, turning resource ids into text through the context at once.
 * create then makes a new ChoiceDialog and copies each part that was set into its AlertController.
 * Parts left unset are skipped, so a dialog without a title, message, icon, buttons, view or list
 * just lacks that part.
 */
package org.welmetra.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Collects the parts of a ChoiceDialog; every setter returns the builder. create() makes the
 * dialog.
 */
public final class ChoiceDialogBuilder
{
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    /**
     * 0 means no icon, and create then skips setIcon.
     */
    private int iconId;
    private boolean cancelable = true;
    private DialogInterface.OnCancelListener onCancelListener;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private View view;
    private ListAdapter adapter;
    private DialogInterface.OnClickListener itemListener;
    private int style;

    public ChoiceDialogBuilder(Context context)
    {
        this.context = context;
    }

    public ChoiceDialogBuilder setTitle(int titleId)
    {
        // The text is resolved here, so a later call replaces it and the resource id is not kept.
        title = context.getText(titleId);
        return this;
    }

    public ChoiceDialogBuilder setMessage(int messageId)
    {
        message = context.getText(messageId);
        return this;
    }

    public ChoiceDialogBuilder setIcon(int iconId)
    {
        this.iconId = iconId;
        return this;
    }

    public ChoiceDialogBuilder setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
        return this;
    }

    public ChoiceDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        onCancelListener = listener;
        return this;
    }

    public ChoiceDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
    {
        positiveText = context.getText(textId);
        positiveListener = listener;
        return this;
    }

    public ChoiceDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
    {
        negativeText = context.getText(textId);
        negativeListener = listener;
        return this;
    }

    /**
     * The view goes into the custom panel with its own padding.
     */
    public ChoiceDialogBuilder setView(View view)
    {
        this.view = view;
        return this;
    }

    /**
     * The items are shown as a list; a tap calls listener with the item's position.
     */
    public ChoiceDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
    {
        this.adapter = adapter;
        itemListener = listener;
        return this;
    }

    /**
     * The layout mode of AlertController: 1 or 2 move the positive button, 3 uses the market
     * layout.
     */
    public ChoiceDialogBuilder setStyle(int style)
    {
        this.style = style;
        return this;
    }

    public ChoiceDialog create()
    {
        // Each call builds a fresh dialog from the builder's current values.
        ChoiceDialog dialog = new ChoiceDialog(context);
        AlertController controller = dialog.controller;
        // The mode is set on every dialog; it is 0 unless setStyle was called.
        controller.setLayoutMode(style);
        if (title != null)
            controller.setTitle(title);
        if (message != null)
            controller.setMessage(message);
        if (iconId != 0)
            controller.setIcon(iconId);
        if (positiveText != null)
            controller.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener, null);
        if (negativeText != null)
            controller.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener, null);
        if (view != null)
            controller.setCustomView(view);
        if (adapter != null)
        {
            // The list gets its own RecycleListView with the dialog as its click listener, and
            // ChoiceDialog.onItemClick then passes the tapped position to itemListener and
            // dismisses the dialog.
            ListView listView = new AlertController.RecycleListView(context);
            listView.setOnItemClickListener(dialog);
            controller.listView = listView;
            controller.listAdapter = adapter;
            dialog.itemListener = itemListener;
        }
        // With the default of true, BACK cancels the dialog; the cancel listener is passed through
        // as given, null when none was set.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(onCancelListener);
        // Lays the content out now, so an activity's onPrepareDialog finds its views.
        dialog.create();
        return dialog;
    }
}
