/*
 * Receives the parsed app and goods lists, or a negative search error code.
 */
package org.welmetra.android.market;

import java.util.ArrayList;

interface SearchResultListener {
    void onLoaded(ArrayList apps, ArrayList goods);

    void onError(int errorCode);
}
