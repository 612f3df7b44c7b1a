/*
 * Runs one search at a time through SearchTask and caches its app and goods lists until cancel or
 * a new search clears them. search reuses the cached lists when the last task set loaded.
 * Otherwise it cancels the running task, makes fresh lists for the new task to fill and posts the
 * query.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

final class SearchRequestManager {
    boolean loaded;

    private SearchTask task;
    private ArrayList apps;
    private ArrayList goods;

    SearchRequestManager() {
        apps = new ArrayList();
        goods = new ArrayList();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void clearResults() {
        // Fresh lists are used rather than clear(), so a task still holding the old lists writes
        // into lists no one reads.
        apps = new ArrayList();
        goods = new ArrayList();

        loaded = false;
    }

    void cancel() {
        cancelTask();
        clearResults();
    }

    void search(Context context, SearchResultListener listener, String key, String rob, String lft, int fro, int num) {
        if (context == null || listener == null)
            return;

        cancelTask();

        if (loaded) {
            listener.onLoaded(apps, goods);
        } else {
            clearResults();
            task = new SearchTask(this, context, listener, apps, goods);

            final QueryParams params = MarketManager.getParams();
            final String country = params.getCountry();
            final String language = params.getLanguage();
            final int sdk = Build.VERSION.SDK_INT;

            // The keyword is user input and must not break up the form body
            String encodedKey = key;
            try {
                // Encoding turns a key such as a b&c into a+b%26c; if the charset is refused, the
                // raw key is sent.
                if (key != null) encodedKey = URLEncoder.encode(key, "utf-8");
            } catch (final UnsupportedEncodingException e) {
            }

            task.execute("key=" + encodedKey + "&rob=" + rob + "&cou=" + country + "&lan=" + language + "&sdk=" + sdk + "&lft=" + lft + "&fro=" + fro + "&num=" + num);
        }
    }
}
