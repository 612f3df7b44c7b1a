/*
 * Returns the same single view whatever index is requested.
 */
package org.welmetra.android.widget;

import android.view.View;

class ViewProvider implements ViewGetter {
	private View view;

	@Override
	public View getView(int index) {
		return view;
	}
	
}
