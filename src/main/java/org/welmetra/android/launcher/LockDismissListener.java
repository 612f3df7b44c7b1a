/*
 * Negative-button handler that closes the lock dialog through dismissDialog, so inTransition and
 * lockFolderId are reset as well.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;

class LockDismissListener
    implements android.content.DialogInterface.OnClickListener
{
    final FolderLockDialog owner;

    public void onClick(DialogInterface dialog, int which)
    {
        owner.dismissDialog();
    }

    LockDismissListener(FolderLockDialog lockdialog)
    {
        super();
        owner = lockdialog;
    }
}
