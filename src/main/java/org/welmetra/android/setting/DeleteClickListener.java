package org.welmetra.android.setting;

import android.view.View;

/**
 * A custom {@link View.OnClickListener} that removes a number from the block
 * list and reloads the list. It is set on the delete button of a list row.
 */
class DeleteClickListener implements View.OnClickListener {
	
	final CallListViewBinder binder;
	private final String number;
	
	DeleteClickListener(CallListViewBinder binder, String number) {
		this.binder = binder;
		this.number=number;
	}

	@Override
	public void onClick(View v) {
		// Removes the number from the working copy only. The change is saved when the finish
		// button is pressed.
		if (number != null) {
			binder.activity.blockedNumbers.remove(number);
			binder.activity.refreshContacts();
		}
	}
}
