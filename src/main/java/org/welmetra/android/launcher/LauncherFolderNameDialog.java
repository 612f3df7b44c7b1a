/*
 * Builds and drives the folder rename dialog. createDialog inflates the layout and wires the
 * listeners, and they call back into applyName or closeDialog. The rename target and the open
 * state live on the launcher, in renameFolderId and inTransition. createDialog must run before
 * applyName, because only createDialog sets nameInput.
 */
package org.welmetra.android.launcher;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.welmetra.android.widget.ChoiceDialog;
import org.welmetra.android.widget.ChoiceDialogBuilder;

class LauncherFolderNameDialog {

	final LauncherActivity launcher;
	/**
	 * Null until createDialog inflates the layout.
	 */
	EditText nameInput;
	
	LauncherFolderNameDialog(LauncherActivity launcher) {
		this.launcher = launcher;
	}
	
	final void applyName() {
		final String name = nameInput.getText().toString();
		// A negative renameFolderId means no rename is pending; closeDialog resets it to -1.
		if (!TextUtils.isEmpty(name) && launcher.renameFolderId >= 0) {
			FolderInfo folder = LauncherModel.getFolder(launcher.renameFolderId);
			if(folder != null) {
				folder.title = name;
				LauncherModel.updateItem(folder);
				// While loading, the folder's view is not patched; the reload rebinds items with
				// the new title, and updateItem has already queued that title for the database.
				if(launcher.loading) {
					launcher.model.loadItems(launcher);
				} else {
					final View view = launcher.workspace.findViewForItem(folder);
					if (view instanceof FolderIcon) {
						final FolderIcon icon = (FolderIcon) view;
						icon.setTitle(name);
						icon.updateBackground(launcher.defaultIcon);
						launcher.workspace.requestLayout();
						final Folder openFolder = launcher.workspace.getOpenFolder();
						if(openFolder != null) {
							openFolder.refreshTitle();
						}
					} else {
						// No FolderIcon was found for the folder, so a full reload marked as
						// loading picks up the new title instead.
						launcher.loading = true;
						launcher.model.loadItems(launcher);
					}
				}
			}
		}
		// Runs on every path, including an empty name or an unknown folder, so the rename state is
		// always reset.
		closeDialog();
	}
	
	final void closeDialog() {
		try {
			// Activity.dismissDialog throws when dialog 1 was never shown through showDialog;
			// catching it lets the resets below still run.
			launcher.dismissDialog(1);
		} catch (Exception e) {
        }
        launcher.inTransition = false;
        launcher.renameFolderId = -1;
        launcher.renameFolderTitle = null;
	}
	
	Dialog createDialog() {
	    View layout = View.inflate(launcher, R.layout.folder_name_page, null);
        nameInput =  (EditText) layout.findViewById(R.id.name);
        
        ChoiceDialogBuilder builder = new ChoiceDialogBuilder(launcher);
        builder.setTitle(R.string.folder_name_title);
        builder.setStyle(1);
        builder.setCancelable(true);
        builder.setOnCancelListener(new FolderNameCancelListener(this));
        builder.setNegativeButton(R.string.button_cancel, new FolderNameNegativeListener(this));
        builder.setPositiveButton(R.string.button_confirm, new FolderNamePositiveListener(this));
        builder.setView(layout);
        
        ChoiceDialog dialog = builder.create();
        
        dialog.setOnShowListener(new FolderNameShowListener(this));
        nameInput.addTextChangedListener(new FolderNameTextWatcher(this, dialog));
        
        return dialog;
	}
	
}
