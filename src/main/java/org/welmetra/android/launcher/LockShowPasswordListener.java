package org.welmetra.android.launcher;

import android.widget.CompoundButton;

class LockShowPasswordListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final FolderLockDialog owner;

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        CharSequence text;
        if(isChecked)
            owner.passwordInput.setInputType(1);
        else
            owner.passwordInput.setInputType(129);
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
