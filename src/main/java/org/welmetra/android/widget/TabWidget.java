package org.welmetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab indicators of a TabHost. A click on an indicator is reported to listener, which
 * the TabHost sets in setup.
 */
public final class TabWidget extends LinearLayout
{
    TabChangeListener listener;

    public TabWidget(Context context)
    {
        super(context);
    }

    public TabWidget(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * Indicators share the width of the row equally.
     */
    void addTab(View indicator)
    {
        indicator.setOnClickListener(new TabClickListener(this, getChildCount()));
        addView(indicator, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
    }

    /**
     * Marks the indicator at index as selected and every other one as not selected.
     */
    void setCurrentTab(int index)
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
            getChildAt(i).setSelected(i == index);
    }
}
