/*
 * Shared holder of the notice list that runs one NoticeTask at a time and caches its result. If a
 * task has set loaded, load hands back the cached list. Otherwise it cancels any running task,
 * starts a fresh list and posts the country and language. reset cancels the task and forgets the
 * list, so the next load fetches again.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.util.ArrayList;

final class NoticeManager {
    boolean loaded;
    private NoticeTask task;
    private ArrayList notices;

    private static final NoticeManager instance = new NoticeManager();

    private NoticeManager() {
        notices = new ArrayList();
    }

    static NoticeManager getInstance() {
        return instance;
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void clearNotices() {
        notices.clear();
        loaded = false;
    }

    void load(Context context, NoticeListener listener, int left, int top) {
        if (context == null || listener == null)
            return;

        cancelTask();

        if (loaded) {
            listener.onLoaded(notices);
        } else {
            // A new list is made so that a cancelled task still holding the old one cannot write
            // into the list the new task fills.
            notices = new ArrayList();
            clearNotices();
            task = new NoticeTask(this, context, listener, notices);

            QueryParams params = MarketManager.getParams();
            final String country = params.getCountry();
            final String language = params.getLanguage();
            task.execute("cou=" + country + "&lan=" + language);
        }
    }

    void reset() {
        cancelTask();
        clearNotices();
    }
}
