/*
 * Fills a TextRange through LauncherActivity.loadLocale on a background thread, then on the UI
 * thread stores it in LauncherActivity.localeConfig and calls checkLocaleChange, so the check sees
 * the fresh value.
 */
package org.welmetra.android.launcher;

import android.os.AsyncTask;

class LoadItemsTask extends AsyncTask {
    final LauncherActivity activity;

    protected void onLoaded(TextRange locale)
    {
        LauncherActivity.localeConfig = locale;
        activity.checkLocaleChange();
    }

    protected TextRange loadInBackground(Void params[])
    {
        TextRange locale = new TextRange();
        LauncherActivity.loadLocale(activity, locale);
        return locale;
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        onLoaded((TextRange)obj);
    }

    @Override
    protected Object doInBackground(Object aobj[])
    {
        return loadInBackground(null);
    }

    LoadItemsTask(LauncherActivity context)
    {
        super();
        activity = context;
    }
}
