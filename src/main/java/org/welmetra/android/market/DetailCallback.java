/*
 * Receives a loaded app detail, or a negative failure code from the fetch.
 */
package org.welmetra.android.market;

interface DetailCallback {
    void onLoaded(AppItem app);

    void onLoadFailed(int cause);
}
