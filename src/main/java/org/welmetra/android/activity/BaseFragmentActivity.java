package org.welmetra.android.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens that show pages of fragments.
 */
public class BaseFragmentActivity extends FragmentActivity
{
}
