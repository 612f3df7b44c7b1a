/*
 * Confirm-button handler for the folder rename dialog; applyName stores the typed name and then
 * closes the dialog itself.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;

class FolderNamePositiveListener implements DialogInterface.OnClickListener {
    
    final LauncherFolderNameDialog owner;
	
    FolderNamePositiveListener(LauncherFolderNameDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.applyName();
	}

}
