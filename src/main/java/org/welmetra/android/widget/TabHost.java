package org.welmetra.android.widget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Tab container whose tabs run activities: the tab bar is the TabWidget with id android:id/tabs,
 * and the current tab's activity window is shown in the FrameLayout with id android:id/tabcontent.
 * Each indicator is built from the layout given to addTab, whose android:id/title shows the
 * label.
 */
public final class TabHost extends FrameLayout implements TabChangeListener
{
    /**
     * One tab: its tag, indicator and the intent of its activity.
     */
    public final class TabSpec
    {
        final String tag;
        ViewGetter indicator;
        Intent intent;
        View launchedView;

        TabSpec(String tag)
        {
            this.tag = tag;
        }

        public TabSpec setIndicator(CharSequence label)
        {
            indicator = new LabelIndicator(label);
            return this;
        }

        public TabSpec setContent(Intent intent)
        {
            this.intent = intent;
            return this;
        }

        /**
         * Starts the activity under the tab's tag, or brings it back when it already runs, and
         * returns its window's decor view.
         */
        View getContentView()
        {
            Window window = activityManager.startActivity(tag, intent);
            View view = window != null ? window.getDecorView() : null;
            if (launchedView != view && launchedView != null && launchedView.getParent() != null)
                tabContent.removeView(launchedView);
            launchedView = view;
            if (launchedView != null)
            {
                launchedView.setVisibility(View.VISIBLE);
                launchedView.setFocusableInTouchMode(true);
                ((ViewGroup)launchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            return launchedView;
        }

        void tabClosed()
        {
            if (launchedView != null)
                launchedView.setVisibility(View.GONE);
        }
    }

    private final class LabelIndicator implements ViewGetter
    {
        private final CharSequence label;

        LabelIndicator(CharSequence label)
        {
            this.label = label;
        }

        @Override
        public View getView(int index)
        {
            View view = LayoutInflater.from(getContext()).inflate(index, tabWidget, false);
            TextView title = (TextView)view.findViewById(android.R.id.title);
            if (title != null)
                title.setText(label);
            return view;
        }
    }

    private final ArrayList<TabSpec> tabSpecs = new ArrayList<TabSpec>();
    private TabWidget tabWidget;
    private FrameLayout tabContent;
    private LocalActivityManager activityManager;
    private int currentTab = -1;

    public TabHost(Context context)
    {
        super(context);
    }

    public TabHost(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * Call before adding tabs; the manager starts the tabs' activities.
     */
    public void setup(LocalActivityManager manager)
    {
        tabWidget = (TabWidget)findViewById(android.R.id.tabs);
        tabContent = (FrameLayout)findViewById(android.R.id.tabcontent);
        tabWidget.listener = this;
        activityManager = manager;
    }

    public TabSpec newTabSpec(String tag)
    {
        return new TabSpec(tag);
    }

    /**
     * The first tab added becomes the current one.
     */
    public void addTab(TabSpec tabSpec, int indicatorLayout)
    {
        tabWidget.addTab(tabSpec.indicator.getView(indicatorLayout));
        tabSpecs.add(tabSpec);
        if (currentTab == -1)
            setCurrentTab(0);
    }

    public void setCurrentTab(int index)
    {
        if (index < 0 || index >= tabSpecs.size() || index == currentTab)
            return;

        if (currentTab != -1)
            tabSpecs.get(currentTab).tabClosed();

        currentTab = index;
        tabWidget.setCurrentTab(index);
        View view = tabSpecs.get(index).getContentView();
        if (view != null && view.getParent() == null)
            tabContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setCurrentTabByTag(String tag)
    {
        for (int i = 0; i < tabSpecs.size(); i++)
            if (tabSpecs.get(i).tag.equals(tag))
            {
                setCurrentTab(i);
                break;
            }
    }

    /**
     * Null before the first tab is added.
     */
    public String getCurrentTabTag()
    {
        return currentTab >= 0 ? tabSpecs.get(currentTab).tag : null;
    }

    @Override
    public void onTabChanged(int selectedIndex, boolean manual)
    {
        setCurrentTab(selectedIndex);
        // A click moves the focus into the new tab's content.
        if (manual)
            tabContent.requestFocus(View.FOCUS_FORWARD);
    }
}
