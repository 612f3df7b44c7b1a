/*
 * When the cancelable lock dialog is cancelled, calls dismissDialog so the launcher's lock state
 * is reset as on any other close.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;

class LockCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final FolderLockDialog owner;

    public void onCancel(DialogInterface dialog)
    {
        owner.dismissDialog();
    }

    LockCancelListener(FolderLockDialog lockdialog)
    {
        super();
        owner = lockdialog;
    }
}
