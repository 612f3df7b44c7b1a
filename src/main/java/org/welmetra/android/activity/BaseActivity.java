package org.welmetra.android.activity;

import android.app.ActivityGroup;

import org.welmetra.android.widget.TabHost;

/**
 * Base of an activity whose content holds a TabHost with the id android:id/tabhost. The tabs
 * run their activities as children of this one, so a child's getParent() is this activity.
 */
public class BaseActivity extends ActivityGroup
{
    private TabHost tabHost;

    /**
     * Null until setContentView has set a layout with the tab host.
     */
    public TabHost getTabs()
    {
        return tabHost;
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup(getLocalActivityManager());
    }
}
