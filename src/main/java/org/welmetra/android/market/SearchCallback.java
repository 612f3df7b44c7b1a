/*
 * Declares two hooks: one receives a query string, the other takes no arguments.
 */
package org.welmetra.android.market;

interface SearchCallback {
    void onQuery(String query);

    void onClear();
}
