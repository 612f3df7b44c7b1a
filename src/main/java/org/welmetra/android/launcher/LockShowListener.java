/*
 * When the lock dialog appears, marks the launcher as in transition until dismissDialog clears it,
 * then focuses the password field and opens the soft keyboard on it.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class LockShowListener
    implements android.content.DialogInterface.OnShowListener
{
    final FolderLockDialog owner;

    public void onShow(DialogInterface paramDialogInterface)
    {
        owner.launcher.inTransition = true;
        owner.passwordInput.requestFocus();
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        InputMethodManager inputManager = (InputMethodManager)owner.launcher.getSystemService("input_method");
        inputManager.showSoftInput(owner.passwordInput, 0);
    }

    LockShowListener(FolderLockDialog lockdialog)
    {
        super();
        owner = lockdialog;
    }
}
