/*
 * Cancel listener for the ShowAlertDialogTask dialog; it turns a cancel into the same answer that
 * one of the button listeners gives.
 */
package com.hg.framework;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
    DialogCancelListener(ShowAlertDialogTask owner)
    {
        this.owner = owner;
    }

    /** (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // With no negative text the dialog offers a single choice, so a cancel reports "1". With
        // negative text it reports "0", the same as DialogNegativeClickListener.
        final String confirmed = owner.negativeText == null ? "1" : "0";
        if (owner.callbackId != 0)
        {
            NativeMessageHandler.fireNativeCallback(owner.callbackId, owner.callbackTarget, "", new String[]{confirmed});
        }
    }

    final ShowAlertDialogTask owner;
}
