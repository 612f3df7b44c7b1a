package org.welmetra.android.market;

import java.util.ArrayList;

/**
 * Receives the outcome of an app list request.
 */
interface AppListCallback {

    /**
     * Called when an asynchronous request for a page of items finishes.
     *
     * @param index The page index of the request
     * @param results The loaded items
     */
    void onLoaded(int index, ArrayList results);

    /**
     * Called when an error occurs, with a negative error code.
     */
    void onError(int code);
}
