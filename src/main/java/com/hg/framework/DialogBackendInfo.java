package com.hg.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;

/**
 * A dialog that asks the user to visit the policy page.<br>
 * This module provides the following module properties:<br>
 * <li>
 * info.debug.logs: enables the debug logs</li>
 * <li>
 * info.title: the title of the dialog</li>
 * <li>
 * info.message: the message the dialog shows</li>
 * <li>
 * info.back.button: the name of the Back Button</li>
 * <li>
 * info.policy.button: the name of the Policy Button</li>
 * <li>
 * info.policy.url: the url of the policy page</li>
 */
public class DialogBackendInfo implements DialogBackend {

    private static final String LOG_TAG = "DialogBackend-Info";

    // Property Keys
    private static final String BACKEND_KEY_TITLE = "info.title";
    private static final String BACKEND_KEY_MESSAGE = "info.message";
    private static final String BACKEND_KEY_BACK_BUTTON = "info.back.button";
    private static final String BACKEND_KEY_POLICY_BUTTON = "info.policy.button";
    private static final String BACKEND_KEY_POLICY_URL = "info.policy.url";

    // Value Keys
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "info.debug.logs";

    // data related to the dialog
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mDialogBackButton;
    private final String mDialogPolicyButton;
    private final String mPolicyURL;

    public DialogBackendInfo(String moduleIdentifier, HashMap<String, String> backendData) {

        // setup the module
        mModuleIdentifier = moduleIdentifier;

        // setup all properties
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
        mDialogBackButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
        mDialogPolicyButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_POLICY_BUTTON, backendData, "");
        mPolicyURL = FrameworkWrapper.getStringProperty(BACKEND_KEY_POLICY_URL, backendData, null);

        // fire an exception on error
        if (mPolicyURL == null) {
            Log.e(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");
            if (mPolicyURL == null)
                Log.e(LOG_TAG, "    Missing policy url, use " + BACKEND_KEY_POLICY_URL + " to set an URL");
            throw new IllegalArgumentException("Failed to create DialogBackend-Info module: " + mModuleIdentifier);
        }
    }

    @Override
    public void init() {

        if (mEnableDebugLogs) {
            // log the init for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Title: " + mDialogTitle);
            Log.i(LOG_TAG, "    Message: " + mDialogMessage);
            Log.i(LOG_TAG, "    Back Button: " + mDialogBackButton);
            Log.i(LOG_TAG, "    Policy Button: " + mDialogPolicyButton);
            Log.i(LOG_TAG, "    Policy URL: " + mPolicyURL);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public void dispose() {

        if (mEnableDebugLogs) {
            // log the dispose for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public boolean requestDialog(DialogRequestType requestType) {

        if (mEnableDebugLogs) {
            // log the requestDialog for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): requestDialog()");
            Log.i(LOG_TAG, "    RequestType: " + requestType);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // check if a dialog should be shown for this request
        if (!checkShowDialog(requestType)) {

            // abort
            return false;
        }

        // create a dialog on the ui thread
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                dialog.setTitle(mDialogTitle);
                dialog.setMessage(mDialogMessage);

                dialog.setNegativeButton(mDialogBackButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        onBackClicked();
                    }
                });

                dialog.setPositiveButton(mDialogPolicyButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        onPolicyClicked();
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        onBackClicked();
                    }
                });

                dialog.create();
                dialog.show();
            }
        });

        return true;
    }

    @Override
    public boolean checkShowDialog(DialogRequestType requestType) {

        if (mEnableDebugLogs) {
            // log the checkShowDialog for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): checkShowDialog()");
            Log.i(LOG_TAG, "    RequestType: " + requestType);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // this dialog is shown on every request
        return true;
    }

    @Override
    public void sendDialogButtonPressed(int button) {

        if (mEnableDebugLogs) {
            // log the sendDialogButtonPressed for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): sendDialogButtonPressed()");
            Log.i(LOG_TAG, "    Button: " + button);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        if (button == 0) {

            // policy button
            onPolicyClicked();

        } else if (button == 1) {

            // back button
            onBackClicked();

        } else {

            Log.e(LOG_TAG, "Invalid Button Number: " + button);
        }
    }

    private void onPolicyClicked() {

        if (mEnableDebugLogs) {
            // log the onPolicyClicked for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): onPolicyClicked()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // open the policy url
        FrameworkWrapper.openURL(mPolicyURL);

        // fire the button callback
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
    }

    private void onBackClicked() {

        if (mEnableDebugLogs) {
            // log the onBackClicked for debug
            Log.i(LOG_TAG, "DialogBackend-Info(" + mModuleIdentifier + "): onBackClicked()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // fire the button callback
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }
}
