/*
 * Stand-in for EasyTracker of the Google Analytics for Android SDK (v2), which no package registry
 * serves. It sends nothing: an event is only written to the log. It holds just the calls the app
 * makes: getInstance().setContext(Context), and b().a(category, action, label, value), the
 * SDK's obfuscated form of sending an event.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public final class EasyTracker
{
    private static final EasyTracker instance = new EasyTracker();

    private Context context;

    public static EasyTracker getInstance()
    {
        return instance;
    }

    /**
     * The tracker that events are sent through.
     */
    public static EasyTracker b()
    {
        return instance;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Sends an event; dropped until setContext has been called, as no tracker exists before.
     */
    public void a(String category, String action, String label, Long value)
    {
        if (context != null)
            Log.v("EasyTracker", category + "/" + action + "/" + label + "/" + value);
    }
}
