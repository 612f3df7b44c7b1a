package org.welmetra.android.activity;

import android.app.ListActivity;

/**
 * Base of the app's list screens that are started on their own.
 */
public class BaseListActivity extends ListActivity
{
}
