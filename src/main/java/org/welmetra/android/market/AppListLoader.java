/*
 * Holds one page of app list results and starts an AppListTask to fetch them, reusing a finished
 * result instead of querying again. Both load methods first cancel any running task. They then
 * either hand the cached list straight to the callback, or replace the list and post a form query
 * built from the arguments, the market country and language, and the device SDK level. The task
 * fills the same list object it is given and sets loaded on success, so later calls return at once
 * until reset.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.util.ArrayList;

/**
 * <p>Loads pages of apps from the network. Use {@link #loadPage} for each page of interest.
 * This will call back through the supplied listener to deliver the data.</p>
 */
final class AppListLoader {
    /**
     * Page index sent in queries and passed back in onLoaded; fixed at construction.
     */
    private int page;
    
    /**
     * Shared with the running task, which appends parsed items to it directly.
     */
    private ArrayList results = new ArrayList();
    private AppListTask task;

    /**
     * Set by the task when it delivers a success; while true, load calls skip the network.
     */
    boolean loaded;
    
    AppListLoader(int index) {
        this.page = index;
    }
    
    /**
     * After cancel, AsyncTask does not run onPostExecute, so the cancelled task's callback never
     * fires.
     */
    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * A new list rather than clear(), so a cancelled task still appending to the old list cannot
     * mix its items into the new one.
     */
    private void clearResults() {
        results = new ArrayList();
        loaded = false;
    }

    /**
     * Resets the state, canceling any pending tasks and clearing previous data.
     */
    void reset() {
        cancelTask();
        clearResults();
    }

    /**
     * The query has no pag field; the task picks the endpoint from the page index, not from which
     * load method was called.
     */
    void loadRecommended(Context context, AppListCallback callback, String keyword, String currentValue, String os, String sdk, int min, int max) {
        // Without a context or callback, nothing happens and any running task keeps running.
        if (context == null || callback == null) {
            return;
        }
        cancelTask();
        // A cached result is delivered synchronously on the caller's thread.
        if (loaded) {
            callback.onLoaded(page, results);
        } else {
            clearResults();
            task = new AppListTask(this, context, callback, page, results);
            QueryParams params = MarketManager.getParams();
            final String country = params.getCountry();
            final String language = params.getLanguage();
            final int version = android.os.Build.VERSION.SDK_INT;
            // Fields are joined as name=value pairs with &; values are appended as is, and a null
            // string appears as "null".
            task.execute(new StringBuilder()
                    .append("rob=").append(keyword)
                    .append("&cat=").append(currentValue)
                    .append("&bra=").append(os)
                    .append("&cou=").append(country)
                    .append("&lan=").append(language)
                    .append("&sdk=").append(version)
                    .append("&lft=").append(sdk)
                    .append("&fro=").append(min)
                    .append("&num=").append(max)
                    .toString());
        }
    }

    /**
     * Same as loadRecommended, except that the query starts with pag set to this loader's page
     * index.
     */
    void loadPage(Context context, AppListCallback callback, String keyword, String currentValue, String os, String sdk, int min, int max) {
        if (context == null || callback == null) {
            return;
        }
        cancelTask();
        if (loaded) {
            callback.onLoaded(page, results);
        } else {
            clearResults();
            task = new AppListTask(this, context, callback, page, results);
            QueryParams params = MarketManager.getParams();
            final int index = page;
            final String country = params.getCountry();
            final String language = params.getLanguage();
            final int version = android.os.Build.VERSION.SDK_INT;
            task.execute(new StringBuilder()
                    .append("pag=").append(index)
                    .append("&rob=").append(keyword)
                    .append("&cat=").append(currentValue)
                    .append("&bra=").append(os)
                    .append("&cou=").append(country)
                    .append("&lan=").append(language)
                    .append("&sdk=").append(version)
                    .append("&lft=").append(sdk)
                    .append("&fro=").append(min)
                    .append("&num=").append(max)
                    .toString());
        }
    }
}
