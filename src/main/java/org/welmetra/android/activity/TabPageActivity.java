package org.welmetra.android.activity;

import android.app.ListActivity;

/**
 * Base of a list screen that runs as a tab of MainActivity, which is then its parent.
 */
public class TabPageActivity extends ListActivity
{
}
