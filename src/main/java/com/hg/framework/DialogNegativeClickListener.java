/*
 * Click listener for the dialog built by ShowAlertDialogTask; it reports "0" to native code
 * through the owner's callback id and target.
 */
package com.hg.framework;

import android.content.DialogInterface;

class DialogNegativeClickListener implements DialogInterface.OnClickListener
{
    DialogNegativeClickListener(ShowAlertDialogTask owner)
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
            NativeMessageHandler.fireNativeCallback(owner.callbackId, owner.callbackTarget, "", new String[]{"0"});
        }
    }

    final ShowAlertDialogTask owner;
}
