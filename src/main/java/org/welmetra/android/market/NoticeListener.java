/*
 * Receives the loaded notice list, or a negative error code from the notice task.
 */
package org.welmetra.android.market;

import java.util.ArrayList;

interface NoticeListener {
    void onLoaded(ArrayList apps);

    void onError(int errorCode);
}
