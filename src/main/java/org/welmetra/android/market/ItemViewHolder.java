/*
 * Caches a market row's icon and name views for reuse.
 */
package org.welmetra.android.market;

import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder {
    ImageView icon;
    TextView name;
}
