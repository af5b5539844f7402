/*
 * Click listener for the dialog built by ShowAlertDialogTask; it reports "1" to native code
 * through the owner's callback id and target.
 */
package com.hg.framework;

import android.content.DialogInterface;

class DialogPositiveClickListener implements DialogInterface.OnClickListener
{
    DialogPositiveClickListener(ShowAlertDialogTask owner)
    {
        this.owner = owner;
    }

    /** (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // A callback id of 0 means no native callback was requested, so the click fires nothing.
        if (owner.callbackId != 0)
        {
            NativeMessageHandler.fireNativeCallback(owner.callbackId, owner.callbackTarget, "", new String[]{"1"});
        }
    }

    final ShowAlertDialogTask owner;
}
