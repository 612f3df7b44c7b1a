/*
 * Holds an item view with two integers, index and count.
 */
package org.welmetra.android.market;

import android.view.View;

final class ViewHolder {
    View itemView;
    int index;
    int count;
}
