/*
 * Applies the robot picked in a dialog to the search screen: it shows the robot's name, stores its
 * id and runs the search again.
 */
package org.welmetra.android.market;

import android.content.DialogInterface;

class SearchDialogClickListener implements DialogInterface.OnClickListener {
	final SearchActivity activity;

	SearchDialogClickListener(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final RobotEntry info = activity.getRobot(which);

		activity.robotNameView.setText(info.name);
		activity.robotId = info.id;

		activity.search();
	}
}
