/*
 * Drives the password dialog for the folder whose id is in launcher.lockFolderId, in three modes
 * chosen by the dialog id: 2 sets a password, 3 removes it, 4 checks it and opens the folder.
 * createDialog builds the view and wires the listener classes. Those listeners send the positive
 * button to setPassword, removePassword or verifyAndOpen, and cancel or the negative button to
 * dismissDialog. Passwords are stored and compared as computeSha1 digests. Every path ends in
 * dismissDialog, which sets lockFolderId back to -1, except a wrong password, which keeps the
 * dialog open with an error.
 */
package org.welmetra.android.launcher;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.welmetra.android.widget.ChoiceDialog;
import org.welmetra.android.widget.ChoiceDialogBuilder;

class FolderLockDialog
{
    private TextView messageView;
    EditText passwordInput;
    private CheckBox showPasswordBox;
    final LauncherActivity launcher;
    /**
     * Set by createDialog; LockConfirmListener switches on it and dismissDialog closes the dialog
     * by it.
     */
    int dialogId;

    FolderLockDialog(LauncherActivity context)
    {
        launcher = context;
    }

    /**
     * An empty password or no selected folder only closes the dialog.
     */
    final void setPassword()
    {
        String password = passwordInput.getText().toString();
        if(!TextUtils.isEmpty(password) && launcher.lockFolderId >= 0L)
        {
            FolderInfo folder = LauncherModel.getFolder(launcher.lockFolderId);
            if(folder != null)
            {
                folder.locked = true;
                folder.password = launcher.computeSha1(password);
                LauncherModel.updateItem(folder);
                // The screen is refreshed by the lightest means that works: a pending load is
                // rerun, a visible folder icon is redrawn in place, and otherwise loading is set
                // and a full reload started.
                if(launcher.loading)
                {
                    launcher.model.loadItems(launcher);
                } else
                {
                    View view = launcher.workspace.findViewForItem(folder);
                    if(view instanceof FolderIcon)
                    {
                        ((FolderIcon)view).refreshPreview();
                        Folder openFolder = launcher.workspace.getOpenFolder();
                        if(openFolder != null)
                            openFolder.updateButtons();
                    } else
                    {
                        launcher.loading = true;
                        launcher.model.loadItems(launcher);
                    }
                }
            }
        }
        dismissDialog();
    }

    final void removePassword()
    {
        String password = passwordInput.getText().toString();
        if(!TextUtils.isEmpty(password) && launcher.lockFolderId >= 0L)
        {
            FolderInfo folder = LauncherModel.getFolder(launcher.lockFolderId);
            if(folder != null)
                if(launcher.computeSha1(password).equals(folder.password))
                {
                    // Only the locked flag is cleared; the stored digest stays on the folder.
                    folder.locked = false;
                    LauncherModel.updateItem(folder);
                    if(launcher.loading)
                    {
                        launcher.model.loadItems(launcher);
                    } else
                    {
                        View view = launcher.workspace.findViewForItem(folder);
                        if(view instanceof FolderIcon)
                        {
                            FolderIcon icon = (FolderIcon)view;
                            icon.refreshPreview();
                            icon.refreshBadge();
                            Folder openFolder = launcher.workspace.getOpenFolder();
                            if(openFolder != null)
                                openFolder.updateButtons();
                        } else
                        {
                            launcher.loading = true;
                            launcher.model.loadItems(launcher);
                        }
                    }
                } else
                {
                    // On a mismatch the failure text is shown and the method returns without
                    // dismissing, so lockFolderId stays set and the user can try again.
                    messageView.setText(R.string.lock_password_fail);
                    return;
                }
        }
        dismissDialog();
    }

    final void verifyAndOpen()
    {
        View view;
        String password = passwordInput.getText().toString();
        if(!TextUtils.isEmpty(password) && launcher.lockFolderId >= 0L)
        {
            FolderInfo folder = LauncherModel.getFolder(launcher.lockFolderId);
            if(folder != null)
                if(launcher.computeSha1(password).equals(folder.password))
                {
                    if(launcher.loading)
                    {
                        launcher.model.loadItems(launcher);
                    } else
                    {
                        view = launcher.workspace.findViewForItem(folder);
                        // The folder is opened only when its icon is on screen; otherwise a reload
                        // runs and nothing is opened here.
                        if(view instanceof FolderIcon)
                        {
                            launcher.openFolder(folder);
                        } else
                        {
                            launcher.loading = true;
                            launcher.model.loadItems(launcher);
                        }
                    }
                } else
                {
                    messageView.setText(R.string.lock_password_fail);
                    return;
                }
        }
        dismissDialog();
    }

    final void dismissDialog()
    {
        try
        {
            // Activity.dismissDialog throws IllegalArgumentException when no dialog with this id
            // was shown; it is ignored so the state below is always reset.
            launcher.dismissDialog(dialogId);
        }
        catch(Exception _ex) { }
        launcher.inTransition = false;
        // With -1 the three action methods only dismiss, and createDialog returns null.
        launcher.lockFolderId = -1L;
    }

    Dialog createDialog(int id)
    {
        ChoiceDialog dialog = null;
        if(launcher.lockFolderId >= 0L)
        {
            dialogId = id;
            View view = View.inflate(launcher, R.layout.folder_lock_page, null);
            messageView = (TextView)view.findViewById(R.id.message);
            passwordInput = (EditText)view.findViewById(R.id.password);
            showPasswordBox = (CheckBox)view.findViewById(R.id.show);
            ChoiceDialogBuilder builder = new ChoiceDialogBuilder(launcher);
            // Any id other than 2, 3 or 4 leaves the builder's default title.
            switch(id)
            {
            case 2:
                builder.setTitle(R.string.lock_password_title);
                break;

            case 3:
                builder.setTitle(R.string.unlock_password_title);
                break;

            case 4:
                builder.setTitle(R.string.folder_password_title);
                break;
            }
            builder.setStyle(1);
            builder.setCancelable(true);
            builder.setOnCancelListener(new LockCancelListener(this));
            builder.setNegativeButton(R.string.button_cancel, new LockDismissListener(this));
            builder.setPositiveButton(R.string.button_confirm, new LockConfirmListener(this));
            builder.setView(view);
            dialog = builder.create();
            dialog.setOnShowListener(new LockShowListener(this));
            passwordInput.addTextChangedListener(new LockPasswordWatcher(this, dialog));
            showPasswordBox.setOnCheckedChangeListener(new LockShowPasswordListener(this));
        }
        return dialog;
    }
}
