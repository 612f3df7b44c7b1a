/*
 * Ties the rename dialog's confirm button to the name field, with only onTextChanged doing any
 * work. applyName also ignores an empty name, so an empty rename is never applied whatever state
 * the button is in.
 */
package org.welmetra.android.launcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import org.welmetra.android.widget.ChoiceDialog;

class FolderNameTextWatcher implements TextWatcher {

    final LauncherFolderNameDialog owner;
    private final ChoiceDialog dialog;
    
	FolderNameTextWatcher(LauncherFolderNameDialog owner, ChoiceDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
        // ignore
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // the confirm button is enabled only while a name is entered
        Button button = dialog.findButton(-1);
        // When findButton returns null, the text change is ignored.
        if (button != null) {
            // Example: deleting the last character gives length 0 and disables the button, and
            // typing one character enables it again.
            boolean enabled = s.length() > 0;
            button.setEnabled(enabled);
        }
    }
	
}
