/*
 * Routes cancelling of the folder rename dialog into closeDialog, the same reset that the cancel
 * button performs.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;

class FolderNameCancelListener implements DialogInterface.OnCancelListener {
    
    final LauncherFolderNameDialog owner;
    
	FolderNameCancelListener(LauncherFolderNameDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		owner.closeDialog();
	}

}
