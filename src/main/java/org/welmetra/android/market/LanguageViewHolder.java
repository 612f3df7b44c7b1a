/*
 * Holds a language cell's name view for reuse by LanguageAdapter.
 */
package org.welmetra.android.market;

import android.widget.TextView;

final class LanguageViewHolder {
	TextView name;
}
