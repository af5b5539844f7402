/*
 * Runnable that builds and shows an alert dialog on the activity returned by
 * Application.getActivityInstance. It wires the positive, optional negative and cancel listeners,
 * which report the user's answer to native code. The listeners hold this task and read callbackId,
 * callbackTarget and negativeText from it when the user acts.
 */
package com.hg.framework;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.hg.android.cocos2dx.Application;

class ShowAlertDialogTask implements Runnable
{
    ShowAlertDialogTask(String title, String message, String positiveText, int callbackId, int callbackTarget,
            String negativeText)
    {
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.callbackId = callbackId;
        this.callbackTarget = callbackTarget;
        this.negativeText = negativeText;
    }

    /** (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        Activity activity = Application.getActivityInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(positiveText, new DialogPositiveClickListener(ShowAlertDialogTask.this));
        // The negative listener is attached only when negative text is given. DialogCancelListener
        // uses the same null check to choose its answer.
        if (negativeText != null)
        {
            builder.setNegativeButton(negativeText, new DialogNegativeClickListener(ShowAlertDialogTask.this));
        }
        // The cancel listener is attached in every case, so a cancel also fires a native callback
        // when the callback id is non-zero.
        builder.setOnCancelListener(new DialogCancelListener(ShowAlertDialogTask.this));

        builder.create();
        builder.show();
    }

    final int callbackId;
    final int callbackTarget;
    final String message;
    final String positiveText;
    final String negativeText;
    final String title;
}
