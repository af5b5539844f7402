/*
 * Click listener for the privacy dialog's confirm choice; it reports the consent checkbox state to
 * native code.
 */
package com.hg.framework;

import android.content.DialogInterface;
import android.widget.CheckBox;

class CheckBoxConfirmListener implements DialogInterface.OnClickListener
{
    CheckBoxConfirmListener(PrivacyDialogTask owner, CheckBox checkBox)
    {
        this.owner = owner;
        this.checkBox = checkBox;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
    {
        // The box is read at click time, so the answer is "1" when checked and "0" when not,
        // whatever default was set. Unlike the alert listeners, there is no check for a zero
        // callback id.
        boolean isChecked = checkBox.isChecked();
        NativeMessageHandler.fireNativeCallback(
                owner.callbackId,
                owner.callbackTarget,
                "",
                new String[] { isChecked ? "1" : "0" });
    }

    final CheckBox checkBox;
    final PrivacyDialogTask owner;
}
