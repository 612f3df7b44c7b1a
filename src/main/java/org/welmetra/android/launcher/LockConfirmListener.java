/*
 * Positive-button handler for the lock dialog, routing by the id its owner was created with.
 */
package org.welmetra.android.launcher;

import android.content.DialogInterface;

class LockConfirmListener
    implements android.content.DialogInterface.OnClickListener
{
    final FolderLockDialog owner;

    public void onClick(DialogInterface dialog, int which)
    {
        // 2 sets a password, 3 removes it, 4 verifies it and opens the folder; any other id does
        // nothing here.
        switch(owner.dialogId)
        {
        default:
            break;

        case 2:
            owner.setPassword();
            break;

        case 4:
            owner.verifyAndOpen();
            break;

        case 3:
            owner.removePassword();
            break;
        }
    }

    LockConfirmListener(FolderLockDialog lockdialog)
    {
        super();
        owner = lockdialog;
    }
}
