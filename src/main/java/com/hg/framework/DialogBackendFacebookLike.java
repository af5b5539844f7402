package com.hg.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

/**
 * A dialog that asks the user to Like the game on Facebook. <br>
 * This module provides the following module properties:<br>
 * <li>
 * facebook.debug.logs: enables the debug logs</li>
 * <li>
 * facebook.title: the title of the dialog</li>
 * <li>
 * facebook.message the message the dialog shows</li>
 * <li>
 * facebook.back.button: the name of the Back Button</li>
 * <li>
 * facebook.like.button: the name of the Like Button</li>
 * <li>
 * facebook.like.url: the url the Like Button opens</li>
 * <li>
 * facebook.has.liked: marks the Like Button as already pressed, so the dialog
 * is only shown on forced requests</li>
 */
public class DialogBackendFacebookLike implements DialogBackend {

    private static final String LOG_TAG = "DialogBackend-Facebook";

    // Property Keys
    private static final String BACKEND_KEY_TITLE = "facebook.title";
    private static final String BACKEND_KEY_MESSAGE = "facebook.message";
    private static final String BACKEND_KEY_BACK_BUTTON = "facebook.back.button";
    private static final String BACKEND_KEY_LIKE_BUTTON = "facebook.like.button";
    private static final String BACKEND_KEY_LIKE_URL = "facebook.like.url";
    private static final String BACKEND_KEY_PROPERTY_HAS_LIKED = "facebook.has.liked";

    // Value Keys
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "facebook.debug.logs";

    // preferences keys
    private static final String PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED = "dialog.facebook.has.liked";

    // data related to the dialog
    private final String mModuleIdentifier;
    private volatile boolean mHasLikeButtonPressed;
    private final boolean mEnableDebugLogs;
    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mDialogBackButton;
    private final String mDialogLikeButton;
    private final String mFacebookUrl;

    public DialogBackendFacebookLike(String moduleIdentifier, HashMap<String, String> backendData) {

        // setup the module
        mModuleIdentifier = moduleIdentifier;

        // setup all properties
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
        mDialogBackButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
        mDialogLikeButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_LIKE_BUTTON, backendData, "");
        mFacebookUrl = FrameworkWrapper.getStringProperty(BACKEND_KEY_LIKE_URL, backendData, null);

        // load stored preferences
        mHasLikeButtonPressed = loadPreferencesData(backendData);

        // fire an exception on error
        if (mFacebookUrl == null) {
            Log.e(LOG_TAG, "DialogBackend-Facebook(" + mModuleIdentifier + "): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");
            if (mFacebookUrl == null)
                Log.e(LOG_TAG, "    Missing facebook url, use " + BACKEND_KEY_LIKE_URL + " to set an URL");
            throw new IllegalArgumentException("Failed to create DialogBackend-Facebook module: " + mModuleIdentifier);
        }
    }

    @Override
    public void init() {

        if (mEnableDebugLogs) {
            // log the init for debug
            Log.i(LOG_TAG, "DialogBackend-Facebook(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Title: " + mDialogTitle);
            Log.i(LOG_TAG, "    Message: " + mDialogMessage);
            Log.i(LOG_TAG, "    Back Button: " + mDialogBackButton);
            Log.i(LOG_TAG, "    Like Button: " + mDialogLikeButton);
            Log.i(LOG_TAG, "    Like URL: " + mFacebookUrl);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public void dispose() {

        if (mEnableDebugLogs) {
            // log the dispose for debug
            Log.i(LOG_TAG, "DialogBackend-Facebook(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public boolean requestDialog(DialogRequestType requestType) {

        if (mEnableDebugLogs) {
            // log the requestDialog for debug
            Log.i(LOG_TAG, "DialogBackend-Facebook(" + mModuleIdentifier + "): requestDialog()");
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

                dialog.setPositiveButton(mDialogLikeButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        onLikeButtonClicked();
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
            Log.i(LOG_TAG, "DialogBackend-Facebook(" + mModuleIdentifier + "): checkShowDialog()");
            Log.i(LOG_TAG, "    RequestType: " + requestType);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // setup a return flag
        boolean showDialog = true;

        // check if the dialog request is forced
        if (requestType != DialogRequestType.DIALOG_REQUEST_TYPE_FORCED) {

            // check if the user has already pressed the like button
            if (mHasLikeButtonPressed) {

                // no second request
                showDialog = false;
            }
        }

        return showDialog;
    }

    @Override
    public void sendDialogButtonPressed(int button) {

        if (mEnableDebugLogs) {
            // log the sendDialogButtonPressed for debug
            Log.i(LOG_TAG, "DialogBackend-Facebook(" + mModuleIdentifier + "): sendDialogButtonPressed()");
            Log.i(LOG_TAG, "    Button: " + button);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        if (button == 0) {

            // like
            onLikeButtonClicked();

        } else if (button == 1) {

            // cancel
            onBackClicked();

        } else {

            Log.e(LOG_TAG, "Invalid Button Number: " + button);
        }
    }

    private void onLikeButtonClicked() {

        // check if the like button has been pressed for the first time
        if (!mHasLikeButtonPressed) {

            // store the current state
            mHasLikeButtonPressed = true;

            // set the preferences
            savePreferencesData(mHasLikeButtonPressed);
        }

        // open the like url
        FrameworkWrapper.openURL(mFacebookUrl);

        // fire the button callback
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
    }

    private void onBackClicked() {

        // fire the button callback
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }

    private boolean loadPreferencesData(HashMap<String, String> properties) {

        // get app preferences
        SharedPreferences sharedPreferences = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", 0);

        // load has like button pressed
        boolean hasLikeButtonPressed = sharedPreferences.getBoolean(PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED, false);

        // check if the preferences do not record a press yet
        if (!hasLikeButtonPressed) {

            // if this is true the user has already pressed the like button
            // so store the info for later use
            hasLikeButtonPressed = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_PROPERTY_HAS_LIKED, properties, false);

            // check if the user has already pressed the like button
            if (hasLikeButtonPressed) {

                // set the preferences
                savePreferencesData(hasLikeButtonPressed);
            }
        }

        return hasLikeButtonPressed;
    }

    private void savePreferencesData(boolean hasLikeButtonPressed) {

        // get app preferences
        SharedPreferences sharedPreferences = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", 0);

        // modify the preferences
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED, hasLikeButtonPressed);

        // save them
        sharedPreferencesEditor.commit();
    }
}
