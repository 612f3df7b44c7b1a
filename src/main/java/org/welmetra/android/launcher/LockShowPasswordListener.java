/*
 * Switches the lock dialog's password field between plain and masked text as the show-password box
 * is ticked or cleared.
 */
package org.welmetra.android.launcher;

import android.text.InputType;
import android.widget.CompoundButton;

class LockShowPasswordListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final FolderLockDialog owner;

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        CharSequence text;
        if(isChecked)
            owner.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            owner.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // After the type change the cursor is placed at the end of the text so typing continues
        // there; a null text is skipped.
        text = owner.passwordInput.getText();
        if(text != null)
            owner.passwordInput.setSelection(text.length());
    }

    LockShowPasswordListener(FolderLockDialog lockdialog)
    {
        super();
        owner = lockdialog;
    }
}
