/*
 * A plain holder that pairs a view with start and end integers, with no behaviour of its own.
 */
package org.welmetra.android.market;

import android.view.View;

final class PageSlot {

	int start;
	int end;
	View view;

}
