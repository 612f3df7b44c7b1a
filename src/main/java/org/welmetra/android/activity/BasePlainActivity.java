package org.welmetra.android.activity;

import android.app.Activity;

/**
 * Base of the app's plain screens, both the tab pages and the screens they start.
 */
public class BasePlainActivity extends Activity
{
}
