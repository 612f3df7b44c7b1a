/*
 * When the rename dialog appears, marks the launcher as in a transition, focuses the name field
 * and opens the soft keyboard for it. closeDialog clears the same inTransition flag, so the two
 * bracket the time the dialog is shown.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class FolderNameShowListener implements DialogInterface.OnShowListener {
    
    final LauncherFolderNameDialog owner;
    
	FolderNameShowListener(LauncherFolderNameDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		owner.launcher.inTransition = true;
        owner.nameInput.requestFocus();
        final InputMethodManager imm = (InputMethodManager) owner.launcher.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(owner.nameInput, 0);
	}

}
