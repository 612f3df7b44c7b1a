/*
 * Cancel-button handler for the folder rename dialog; it drops the typed name and clears the
 * rename state through closeDialog.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;

class FolderNameNegativeListener implements DialogInterface.OnClickListener {
    
    final LauncherFolderNameDialog owner;
    
	FolderNameNegativeListener(LauncherFolderNameDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.closeDialog();
	}

}
