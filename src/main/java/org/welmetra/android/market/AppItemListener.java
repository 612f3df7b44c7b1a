/*
 * Callback pair that AppItem forwards readiness and integer error codes to.
 */
package org.welmetra.android.market;

interface AppItemListener {
    void onReady();
    void onError(int code);
}
