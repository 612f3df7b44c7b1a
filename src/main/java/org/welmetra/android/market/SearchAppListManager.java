/*
 * Works like AppListManager, but load calls the loader's loadRecommended with the same arguments
 * instead of loadPage. The adapter, item list and cancelling are inherited.
 */
package org.welmetra.android.market;

import android.content.Context;

final class SearchAppListManager extends AppListManager {

    SearchAppListManager(Context context, int loaderId) {
        super(context, loaderId);
    }

    @Override
    void load(Context context, AppListCallback callback, String categoryId,
            String language, String country, String query, int pageIndex, int pageSize) {
        loader.loadRecommended(context, callback, categoryId, language, country, query, pageIndex, pageSize);
    }
}
