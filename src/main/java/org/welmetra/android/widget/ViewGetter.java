package org.welmetra.android.widget;

import android.view.View;

/**
 * Gives the view of a tab indicator; index is the layout resource the view is built from.
 */
interface ViewGetter {
	View getView(int index);
}
