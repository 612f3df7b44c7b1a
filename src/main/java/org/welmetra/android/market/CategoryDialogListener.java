/*
 * Handles a pick in a list dialog opened from AppsActivity. The chosen entry's name goes on both
 * of the activity's buttons and its id becomes selectedRobot. The activity then resets its pages
 * and starts loading, in that order.
 */
package org.welmetra.android.market;

import android.content.DialogInterface;

/**
 * 分类列表窗口<code>OnClickListener</code>实现类。
 * 
 * @see DialogInterface.OnClickListener
 */
class CategoryDialogListener implements DialogInterface.OnClickListener {
	
	final AppsActivity activity;
	
	CategoryDialogListener(AppsActivity activity) {
		this.activity = activity;
	}

	/**
	 * 分类被选定的回调函数。
	 * 
	 * @param dialog dialog
	 * @param which which category.
	 */
	public void onClick(DialogInterface dialog, int which) {
        final RobotEntry entry = activity.getEntryAt(which);
        activity.fakeRobotButton.setText(entry.name);
        activity.robotButton.setText(entry.name);

        activity.selectedRobot = entry.id;
        activity.resetPages();
        activity.startLoading();
	}
}
