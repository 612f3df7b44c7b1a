/*
 * Builds the contents of an alert dialog inside a given Window. Setters first store the title,
 * icon, message, buttons, custom views and layout mode. setupContent then picks the layout, and
 * setupView wires in the message, buttons, title, custom panel and list, in that order. Views are
 * looked up only during setup, so getButton returns null and the key handlers return false until
 * setupContent has run. After setup, setTitle, setMessage and the icon setters also update the
 * views already found. Listeners passed to setButton are wrapped in messages from the dialog's
 * message handler.
 */
package org.welmetra.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.welmetra.android.launcher.R;
import org.welmetra.android.launcher.Styleables;

public final class AlertController
{
    /**
     * A ListView subclass whose constructors each set recycleEnabled to true.
     */
    public static class RecycleListView extends ListView
    {

        boolean recycleEnabled;

        public RecycleListView(Context context)
        {
            super(context);
            recycleEnabled = true;
        }

        public RecycleListView(Context context, AttributeSet attributeset)
        {
            super(context, attributeset);
            recycleEnabled = true;
        }

        public RecycleListView(Context context, AttributeSet attributeset, int i)
        {
            super(context, attributeset, i);
            recycleEnabled = true;
        }
    }


    ListAdapter listAdapter;
    ListView listView;
    Button negativeButton;
    Message negativeButtonMessage;
    Button neutralButton;
    Message neutralButtonMessage;
    Button positiveButton;
    Message positiveButtonMessage;
    private final Context context;
    final DialogInterface dialog;
    View.OnClickListener buttonHandler;
    /**
     * Index of the preselected list item, where -1 means none.
     */
    int checkedItem;
    private View customTitleView;
    private View customView;
    private boolean hasCustomPadding;
    /**
     * -1 means no resource icon was given, 0 hides the icon, and a positive value is a drawable
     * resource id.
     */
    private int iconId;
    private ImageView iconView;
    private CharSequence message;
    private TextView messageView;
    private int customPaddingTop;
    private int customPaddingRight;
    private int customPaddingLeft;
    private int customPaddingBottom;
    private CharSequence title;
    private TextView titleView;
    private Drawable icon;
    private ScrollView scrollView;
    private Handler handler;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;
    private CharSequence neutralButtonText;
    private final Window window;
    private int layoutMode;
    
    private void configureButton(Button button)
    {
    }

    private void setupList(LinearLayout linearlayout, LinearLayout linearlayout1, View view, boolean flag, TypedArray typedarray, boolean flag1, View view1)
    {
    	// Nothing happens unless both a list view and an adapter were supplied.
    	if (listView == null || listAdapter == null)
    		return;
    	listView.setAdapter(listAdapter);
    	if (checkedItem > -1)
    	{
    		listView.setItemChecked(checkedItem, true);
    		// The checked item is also selected, so the list scrolls to show it.
    		listView.setSelection(checkedItem);
    	}
    }
    
    /**
     * Searches depth-first, visiting children from last to first, and stops at the first view that
     * reports itself as a text editor.
     */
    static boolean containsTextEditor(View view)
    {
        if (view.onCheckIsTextEditor())
            return true;
        if (!(view instanceof ViewGroup))
            return false;
        ViewGroup viewgroup = (ViewGroup)view;
        int i = viewgroup.getChildCount();
        while (i > 0)
        {
            i--;
            if (containsTextEditor(viewgroup.getChildAt(i)))
                return true;
        }
        return false;
    }

    /**
     * Returns true when a custom title or a non-empty title is shown, and false when the title
     * template is hidden.
     */
    private boolean setupTitle(LinearLayout linearlayout)
    {
    	boolean flag = true;
    	if (customTitleView != null)
    	{
    		android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		linearlayout.addView(customTitleView, layoutparams);
    		window.findViewById(R.id.title_template).setVisibility(View.GONE);
    	} else
    	{
    		boolean hasTitle = !TextUtils.isEmpty(title);
    		iconView = (ImageView)window.findViewById(R.id.icon);
    		if (hasTitle)
    		{
    			titleView = (TextView)window.findViewById(R.id.alertTitle);
    			titleView.setText(title);
    			
    			// Icon precedence is a positive resource id first, then a drawable. Only for id 0
    			// is the icon hidden and its padding moved onto the title. With the default -1 and
    			// no drawable, the layout's own icon is left as it is.
    			if (iconId > 0)
					iconView.setImageResource(iconId);
    			else
    			if (icon != null)
    				iconView.setImageDrawable(icon);
    			else
    			if (iconId == 0)
    			{
    				titleView.setPadding(iconView.getPaddingLeft(), iconView.getPaddingTop(), iconView.getPaddingRight(), iconView.getPaddingBottom());
    				iconView.setVisibility(View.GONE);
    			}
    		} else
    		{
    			window.findViewById(R.id.title_template).setVisibility(View.GONE);
    			iconView.setVisibility(View.GONE);
    			flag = false;
    		}
    	}
    	return flag;
    }


    public AlertController(Context context1, DialogInterface dialoginterface, Window window1)
    {
        hasCustomPadding = false;
        iconId = -1;
        checkedItem = -1;
        buttonHandler = new ButtonHandler(this);
        context = context1;
        dialog = dialoginterface;
        window = window1;
        handler = new ButtonMessageHandler(dialoginterface);
    }

    private void setupView()
    {
        LinearLayout linearlayout = (LinearLayout)window.findViewById(R.id.contentPanel);
        setupMessage(linearlayout);
        boolean flag = setupButtons();
        LinearLayout linearlayout1 = (LinearLayout)window.findViewById(R.id.topPanel);
        // These styled attributes are passed on to setupList and recycled at the end of setupView.
        TypedArray typedarray = context.obtainStyledAttributes(null, Styleables.AlertDialog, R.attr.alertDialogStyle, 0);
        boolean flag1 = setupTitle(linearlayout1);
        View view = window.findViewById(R.id.buttonPanel);
        // setupButtons returns false when no button has text, and then the whole button panel is
        // hidden.
        if (!flag)
            view.setVisibility(View.GONE);
        FrameLayout framelayout;
        if (customView != null)
        {
            framelayout = (FrameLayout)window.findViewById(R.id.customPanel);
            FrameLayout framelayout1 = (FrameLayout)window.findViewById(R.id.custom);
            framelayout1.addView(customView, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Padding applies only when the view came from setView, because setCustomView clears
            // hasCustomPadding.
            if (hasCustomPadding)
                framelayout1.setPadding(customPaddingLeft, customPaddingTop, customPaddingRight, customPaddingBottom);
            // With a list present, the custom panel's weight is set to 0 so it takes no extra
            // space from the list.
            if (listView != null)
            {
                ((android.widget.LinearLayout.LayoutParams)framelayout.getLayoutParams()).weight = 0.0F;
            }
        } else
        {
            window.findViewById(R.id.customPanel).setVisibility(View.GONE);
            framelayout = null;
        }
        // setupList runs last, after setupMessage has moved the list view into the content panel.
        setupList(linearlayout1, linearlayout, framelayout, flag, typedarray, flag1, view);
        typedarray.recycle();
    }

    private void setupMessage(LinearLayout linearlayout)
    {
        scrollView = (ScrollView)window.findViewById(R.id.scrollView);
        scrollView.setFocusable(false);
        messageView = (TextView)window.findViewById(R.id.message);
        if (messageView != null)
        {
            // A message wins over a list: the list view is placed only when no message text is
            // set.
            if (message != null)
            {
                messageView.setText(message);
                return;
            }
            messageView.setVisibility(View.GONE);
            scrollView.removeView(messageView);
            // The scroll view is swapped for the list, and the content panel gets height 0 with
            // weight 1 so the list fills the remaining space.
            if (listView != null)
            {
                View view = window.findViewById(R.id.scrollView);
                linearlayout.removeView(view);
                linearlayout.addView(listView, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                linearlayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
                return;
            } else
            {
                // With neither a message nor a list, the content panel is hidden.
                linearlayout.setVisibility(View.GONE);
                return;
            }
        } else
        {
            return;
        }
    }

    private boolean setupButtons()
    {
        boolean flag = true;
        // Layout modes 1 and 2 use alternative positions for the positive button
        if (layoutMode == 1)
        {
            positiveButton = (Button)window.findViewById(R.id.button4);
            window.findViewById(R.id.button1).setVisibility(View.GONE);
        } else
        if (layoutMode == 2)
        {
            positiveButton = (Button)window.findViewById(R.id.button5);
            window.findViewById(R.id.button1).setVisibility(View.GONE);
        } else
        {
            positiveButton = (Button)window.findViewById(R.id.button1);
        }
        positiveButton.setOnClickListener(buttonHandler);
        // Bit mask of visible buttons: 1 positive, 2 negative, 4 neutral
        int i;
        if (TextUtils.isEmpty(positiveButtonText))
        {
            positiveButton.setVisibility(View.GONE);
            i = 0;
        } else
        {
            positiveButton.setText(positiveButtonText);
            positiveButton.setVisibility(View.VISIBLE);
            i = 1;
        }
        negativeButton = (Button)window.findViewById(R.id.button2);
        negativeButton.setOnClickListener(buttonHandler);
        if (TextUtils.isEmpty(negativeButtonText))
        {
            negativeButton.setVisibility(View.GONE);
        } else
        {
            negativeButton.setText(negativeButtonText);
            negativeButton.setVisibility(View.VISIBLE);
            i |= 2;
        }
        neutralButton = (Button)window.findViewById(R.id.button3);
        neutralButton.setOnClickListener(buttonHandler);
        if (TextUtils.isEmpty(neutralButtonText))
        {
            neutralButton.setVisibility(View.GONE);
        } else
        {
            neutralButton.setText(neutralButtonText);
            neutralButton.setVisibility(View.VISIBLE);
            i |= 4;
        }
        // configureButton is applied only when exactly one button is shown. For example, i == 2
        // when only the negative button has text.
        if (i == 1)
            configureButton(positiveButton);
        else
        if (i == 2)
            configureButton(negativeButton);
        else
        if (i == 4)
            configureButton(neutralButton);
        if (i == 0)
            flag = false;
        return flag;
    }

    public void setupContent()
    {
        // requestFeature has to come before setContentView, as Window requires, to drop the
        // platform title bar.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // When the custom view holds no text editor, FLAG_ALT_FOCUSABLE_IM keeps the window from
        // interacting with the soft keyboard.
        if (customView == null || !containsTextEditor(customView))
            window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Layout mode 3 selects the market dialog layout, and any other mode uses the standard
        // one.
        if (layoutMode == 3)
            window.setContentView(R.layout.market_alert_dialog);
        else
            window.setContentView(R.layout.alert_dialog);
        setupView();
    }
    
    /**
     * Before setup iconView is null, so the id is only stored for setupTitle. After setup, a
     * positive id sets the image and 0 hides the view.
     */
    public void setIcon(int i)
    {
        iconId = i;
        if (iconView != null)
        {
            if (i > 0)
                iconView.setImageResource(iconId);
            else
            if (i == 0)
                iconView.setVisibility(View.GONE);
        }
    }

    /**
     * i is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; any
     * other value throws. An explicit message wins. Otherwise the listener is wrapped in a message
     * whose what is the button id.
     */
    public void setButton(int i, CharSequence charsequence, DialogInterface.OnClickListener onclicklistener, Message message1)
    {
        if (message1 == null && onclicklistener != null)
            message1 = handler.obtainMessage(i, onclicklistener);
        switch (i)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
            negativeButtonText = charsequence;
            negativeButtonMessage = message1;
            return;

        case DialogInterface.BUTTON_NEUTRAL: 
            neutralButtonText = charsequence;
            neutralButtonMessage = message1;
            return;

        case DialogInterface.BUTTON_POSITIVE: 
            positiveButtonText = charsequence;
            positiveButtonMessage = message1;
            return;
        }
        throw new IllegalArgumentException("Button does not exist");
    }

    public void setIcon(Drawable drawable)
    {
        icon = drawable;
        // A null drawable is stored but does not clear an image already shown.
        if (iconView != null && icon != null)
            iconView.setImageDrawable(icon);
    }

    /**
     * The four numbers are the left, top, right and bottom padding that setupView applies to the
     * custom frame.
     */
    public void setView(View view, int i, int j, int k, int l)
    {
        customView = view;
        hasCustomPadding = true;
        customPaddingLeft = i;
        customPaddingTop = j;
        customPaddingRight = k;
        customPaddingBottom = l;
    }

    public void setTitle(CharSequence charsequence)
    {
        title = charsequence;
        if (titleView != null)
            titleView.setText(title);
    }

    public void setCancelable(boolean flag)
    {
    }
    
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        // Keys go to the message scroll view so they can scroll long text. Returns false before
        // setup or when there is no scroll view.
        return scrollView != null && scrollView.executeKeyEvent(keyevent);
    }

    /**
     * Read only by setupContent and setupButtons, so it must be set before setupContent.
     */
    public void setLayoutMode(int i)
    {
        layoutMode = i;
    }

    public void setCustomTitle(View view)
    {
        customTitleView = view;
    }

    /**
     * After setup, this changes the text, but a message view removed because no message was set
     * stays hidden.
     */
    public void setMessage(CharSequence charsequence)
    {
        message = charsequence;
        if (messageView != null)
            messageView.setText(message);
    }

    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        return scrollView != null && scrollView.executeKeyEvent(keyevent);
    }
    
    /**
     * Returns null for an unknown id, or before setupButtons has looked up the buttons.
     */
    public Button getButton(int i)
    {
        Button button;
        switch (i)
        {
        case DialogInterface.BUTTON_NEUTRAL:
            button = neutralButton;
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            button = negativeButton;
            break;

        case DialogInterface.BUTTON_POSITIVE:
            button = positiveButton;
            break;

        default:
            button = null;
            break;
        }
        return button;
    }

    public void setCustomView(View view)
    {
        // Clears hasCustomPadding, so padding from an earlier setView is no longer applied.
        customView = view;
        hasCustomPadding = false;
    }
}
