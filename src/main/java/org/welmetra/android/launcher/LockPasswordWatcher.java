/*
 * Keeps the lock dialog's confirm button enabled only while the password field has text, so an
 * empty password is never submitted with that button.
 */
package org.welmetra.android.launcher;

import android.text.Editable;
import android.widget.Button;

import org.welmetra.android.widget.ChoiceDialog;

class LockPasswordWatcher
    implements android.text.TextWatcher
{
    private final ChoiceDialog dialog;
    final FolderLockDialog owner;

    LockPasswordWatcher(FolderLockDialog lockdialog, ChoiceDialog choicedialog)
    {
        super();
        owner = lockdialog;
        dialog = choicedialog;
    }

    public void afterTextChanged(Editable editable)
    {
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public void onTextChanged(CharSequence password, int start, int before, int count)
    {
        // -1 is the value of DialogInterface.BUTTON_POSITIVE; if no such button is found, nothing
        // changes.
        Button button = dialog.findButton(-1);
        if(button != null)
            button.setEnabled(password.length() > 0);
    }
}
