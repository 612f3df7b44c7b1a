/*
 * Gives out one shared list adapter for search autocomplete rows, created on first request over an
 * empty list. Callers fetch it with getInstance and empty it with clearItems.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;

final class AutoCompleteAdapter extends ArrayAdapter {
    private static AutoCompleteAdapter instance = null;

    private AutoCompleteAdapter(Context context, int textViewResId, ArrayList objects) {
        super(context, textViewResId, objects);
    }

    static AutoCompleteAdapter getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the shared instance does not hold on to the
            // context it was first requested from.
            final Context appContext = context.getApplicationContext();

            instance = new AutoCompleteAdapter(appContext,
                    R.layout.market_search_autocomplete_item, new ArrayList());
        }

        return instance;
    }

    void clearItems() {
        clear();
    }
}
