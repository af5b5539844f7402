/*
 * Runnable that shows a modal privacy dialog from the privacy_dialog layout. The dialog has two
 * buttons that open web pages, a consent checkbox and a confirm choice handled by
 * CheckBoxConfirmListener. The dialog cannot be cancelled by back or an outside touch. When
 * checkboxOptional is false, the button in the BUTTON_NEGATIVE slot follows the checkbox state.
 * Otherwise that button is enabled right after the dialog is shown.
 */
package com.hg.framework;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import androidx.appcompat.app.AlertDialog;

import com.hg.framework.core.R;

class PrivacyDialogTask implements Runnable
{
    PrivacyDialogTask(Activity activity, int callbackId, int callbackTarget, boolean checkedByDefault,
            boolean checkboxOptional)
    {
        this.activity = activity;
        this.callbackId = callbackId;
        this.callbackTarget = callbackTarget;
        this.checkedByDefault = checkedByDefault;
        this.checkboxOptional = checkboxOptional;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The inflated view is handed to the builder, and its buttons and checkbox are looked up
        // in that same view before the dialog is created.
        View root = layoutInflater.inflate(R.layout.privacy_dialog, null);
        AlertDialog.Builder builder = FrameworkWrapper.createAlertDialogBuilder(activity);
        builder.setView(root);

        final Button buttonAgb = (Button)root.findViewById(R.id.button_terms);
        buttonAgb.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(@SuppressWarnings("unused") View v)
            {
                FrameworkWrapper.openURL("http://play.studio.example/privacy/agb.html");
            }
        });

        final Button buttonPrivacy = (Button)root.findViewById(R.id.button_privacy);
        buttonPrivacy.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(@SuppressWarnings("unused") View v)
            {
                // The privacy page URL is built when the button is clicked, from the package name
                // and the locale current at that moment.
                FrameworkWrapper.openURL(
                        "http://play.studio.example/privacy/?app=" + FrameworkWrapper.getPackageName() +
                                "&lng=" + FrameworkWrapper.getCurrentLocale().toString());
            }
        });

        final CheckBox checkBox = (CheckBox)root.findViewById(R.id.checkbox_consent);

        // The listener receives the checkbox itself, not its value, so it sees the state at the
        // time of the click.
        builder.setNegativeButton(R.string.privacy_confirm, new CheckBoxConfirmListener(
                PrivacyDialogTask.this,
                checkBox));

        final AlertDialog dialog = builder.create();
        // The default is set before the change listener is attached below, so setting it does not
        // run that listener.
        checkBox.setChecked(checkedByDefault);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The getButton calls below come after show(), because the dialog's buttons are only
        // available once it is shown.
        dialog.show();

        // Required consent: the button starts enabled only if the box is ticked, and from then on
        // the listener enables or disables it whenever the box changes.
        if (!checkboxOptional)
        {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setEnabled(checkBox.isChecked());
            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        @SuppressWarnings("unused") boolean isChecked)
                {
                    // The state is read from buttonView rather than from the isChecked argument;
                    // both hold the new state.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(buttonView.isChecked());
                }
            });
        }
        if (checkboxOptional)
        {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setEnabled(true);
        }
    }

    final Activity activity;
    final boolean checkboxOptional;
    final boolean checkedByDefault;
    final int callbackId;
    final int callbackTarget;
}
