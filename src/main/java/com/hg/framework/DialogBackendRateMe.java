/*
 * Shows a "rate me" dialog no more often than a growing series of delays allows, and stops showing
 * it for default and custom requests once the user has chosen to rate. Text, URL and delays in
 * seconds come from the backend data map passed to the constructor. The rated flag, the current
 * delay index and the next allowed time in epoch milliseconds are kept in the "frameworkData"
 * shared preferences. Every button or cancel action writes them back before notifying
 * DialogManager. checkShowDialog gates requestDialog, which builds the dialog on the UI thread.
 */
package com.hg.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class DialogBackendRateMe implements DialogBackend {

    /**
     * Volatile because dialog callbacks run on the UI thread while checkShowDialog may be called
     * from another thread.
     */
    private volatile boolean mHasRated;
    private volatile long mNextNotificationTime;
    /**
     * Index into mTimeouts of the delay last applied; -1 means no delay has been applied yet.
     */
    private volatile int mTimeoutIndex;

    private final boolean mEnableDebugLogs;
    private final String mModuleIdentifier;

    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mRateMeNowButtonText;
    private final String mRateMeLaterButtonText;
    private final String mRateMeURL;
    /**
     * Delays in seconds, kept sorted ascending so the wait grows with each "later".
     */
    private final ArrayList<Integer> mTimeouts;

    private static final String PREFERENCES_KEY_HAS_RATED = "dialog.rateme.has.rated";
    private static final String PREFERENCES_KEY_NEXT_NOTIFICATION_TIME = "dialog.rateme.next.notification.time";
    /**
     * Shared by loadPreferencesData and savePreferencesData, so renaming any of these keys loses
     * the state already stored on devices.
     */
    private static final String PREFERENCES_KEY_NEXT_IMEOUT_INDEX = "dialog.rateme.timeout.index";

    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "rateme.debug.logs";
    private static final String BACKEND_KEY_TITLE = "rateme.title";
    private static final String BACKEND_KEY_MESSAGE = "rateme.message";
    private static final String BACKEND_KEY_RATE_NOW_BUTTON = "rateme.rate.button";
    private static final String BACKEND_KEY_RATE_LATER_BUTTON = "rateme.later.button";
    private static final String BACKEND_KEY_RATE_URL = "rateme.url";
    /**
     * Prefix, not a full key: every backend entry whose key starts with it is read as one delay,
     * and the rest of the key is ignored.
     */
    private static final String BACKEND_KEY_RATE_TIMEOUT = "rateme.timeout.";
    private static final String BACKEND_KEY_PROPERTY_HAS_RATED = "rateme.has.rated";
    private static final String BACKEND_KEY_PROPERTY_NEXT_NOTIFICATION_TIME = "rateme.next.notification.time";
    private static final String BACKEND_KEY_PROPERTY_TIMEOUT_INDEX = "rateme.timeout.index";

    private static final String LOG_TAG = "DialogBackend-RateMe";

    public DialogBackendRateMe(String moduleIdentifier, HashMap<String, String> backendData) {

        mModuleIdentifier = moduleIdentifier;

        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
        mRateMeNowButtonText = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_NOW_BUTTON, backendData, "");
        mRateMeLaterButtonText = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_LATER_BUTTON, backendData, "");
        mRateMeURL = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_URL, backendData, null);

        mTimeouts = new ArrayList<Integer>();
        Iterator<String> iterator = backendData.keySet().iterator();
        while (iterator.hasNext()) {

            String key = iterator.next();
            // The HashMap yields keys in no fixed order, which is why the list is sorted
            // afterwards.
            if (key.startsWith(BACKEND_KEY_RATE_TIMEOUT)) {
                Integer timeout = Integer.valueOf(FrameworkWrapper.getIntegerProperty(key, backendData, 0));
                mTimeouts.add(timeout);
            }
        }

        // The defaults give delays of 900, 86400, 259200 and 604800 seconds.
        if (mTimeouts.size() == 0) {
            // we don't have custom timeouts. use defaults.
            mTimeouts.add(Integer.valueOf(15*60)); //15 min
            mTimeouts.add(Integer.valueOf(24*60*60)); //1 day
            mTimeouts.add(Integer.valueOf(24*60*60*3)); //3 days
            mTimeouts.add(Integer.valueOf(24*60*60*7)); //1 week
        }
        Collections.sort(mTimeouts);

        // Needs mTimeouts filled first, because a first run calls updateNextNotificationTime,
        // which indexes into the list.
        loadPreferencesData(backendData);
    }

    public void init() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Title: " + mDialogTitle);
            Log.i(LOG_TAG, "    Message: " + mDialogMessage);
            Log.i(LOG_TAG, "    Rate Now Button: " + mRateMeNowButtonText);
            Log.i(LOG_TAG, "    Rate Later Button: " + mRateMeLaterButtonText);
            Log.i(LOG_TAG, "    Rateme URL: " + mRateMeURL);
            Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
        }
        //nothing to init in this backend.
    }

    public void dispose() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "DialogBackend-Rateme(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
        }
        //nothing to dispose in this backend.
    }

    public boolean requestDialog(final DialogRequestType requestType) {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): requestDialog()");
            Log.i(LOG_TAG, "    RequestType: " + requestType);
            Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
        }

        // The check runs on the caller's thread; only the dialog itself is posted to the UI
        // thread.
        if (checkShowDialog(requestType) == false) {

            return false;
        }

        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                dialog.setTitle(mDialogTitle);
                dialog.setMessage(mDialogMessage);
                // The negative button and a cancel, such as the back key, both count as "later"
                // and advance the delay.
                dialog.setNegativeButton(mRateMeLaterButtonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        onBackClicked();
                    }
                });
                dialog.setPositiveButton(mRateMeNowButtonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        onRateMeClicked();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        onBackClicked();
                    }
                });
                dialog.create();
                dialog.show();
            }
        });

        // True means the dialog was posted to the UI thread, not that it has appeared yet.
        return true;
    }

    /**
     * DEFAULT is blocked by a past rating or by the clock being before mNextNotificationTime;
     * CUSTOM is blocked only by a past rating; FORCED is never blocked.
     */
    public boolean checkShowDialog(DialogRequestType requestType) {

        boolean showDialog = true;
        switch (requestType) {
        case DIALOG_REQUEST_TYPE_DEFAULT:

            if (mHasRated == true
                    || System.currentTimeMillis() < mNextNotificationTime) {

                showDialog = false;
            }
            break;
        case DIALOG_REQUEST_TYPE_CUSTOM:
            if (mHasRated == true) {

                showDialog = false;
            }
            break;
        case DIALOG_REQUEST_TYPE_FORCED:
            showDialog = true;
            break;
        }
        return showDialog;
    }

    /**
     * Button 0 is "rate now" and any other number is "later", matching the numbers this class
     * reports through fireOnDialogButtonPressed.
     */
    public void sendDialogButtonPressed(int buttonNumber) {

        if (buttonNumber == 0) {
            // Rate now
            onRateMeClicked();
        } else {
            // Later
            onBackClicked();
        }
    }

    private void onRateMeClicked() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onRatemeClicked()");
            Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
        }

        // The flag is stored before the URL opens, so a DEFAULT or CUSTOM request made afterwards
        // is refused even if the user never completes the rating.
        mHasRated = true;
        savePreferencesData();
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
        FrameworkWrapper.openRateMe(mRateMeURL);
    }

    private void onBackClicked() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onBackClicked()");
            Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
        }

        // Moves to the next longer delay and stores it before the button event is reported.
        updateNextNotificationTime();
        savePreferencesData();
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }

    /**
     * Stored preferences take priority; the backend data is used only when the preferences show no
     * rating and no delay index, and any non-default values taken from it are written back at
     * once.
     */
    private void loadPreferencesData(HashMap<String, String> backendData) {

        SharedPreferences prefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);

        mHasRated = prefs.getBoolean(PREFERENCES_KEY_HAS_RATED, false);
        mNextNotificationTime = prefs.getLong(PREFERENCES_KEY_NEXT_NOTIFICATION_TIME, 0L);
        mTimeoutIndex = prefs.getInt(PREFERENCES_KEY_NEXT_IMEOUT_INDEX, -1);

        // check if we have data stored in preferences.
        if (mHasRated == false && mTimeoutIndex == -1) {

            // if we don't have anything in our preferences, check backend data
            mHasRated = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_PROPERTY_HAS_RATED, backendData, false);
            mTimeoutIndex = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_PROPERTY_TIMEOUT_INDEX, backendData, -1);
            mNextNotificationTime = FrameworkWrapper.getLongProperty(BACKEND_KEY_PROPERTY_NEXT_NOTIFICATION_TIME, backendData, 0L);

            if (mHasRated != false || mTimeoutIndex != -1 || mNextNotificationTime != 0L) {

                savePreferencesData();
            }
        }

        // Still -1 means neither source held state, so the first delay is scheduled. With the
        // defaults the index goes from -1 to 0 and the next time becomes now plus 900000 ms, so a
        // DEFAULT request is refused for the first 15 minutes.
        if (mTimeoutIndex == -1) {

            // this is the first time we are running.
            // Initiate the notification time.
            updateNextNotificationTime();
            savePreferencesData();
        }
    }

    private void savePreferencesData() {

        SharedPreferences prefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREFERENCES_KEY_HAS_RATED, mHasRated);
        editor.putLong(PREFERENCES_KEY_NEXT_NOTIFICATION_TIME, mNextNotificationTime);
        editor.putInt(PREFERENCES_KEY_NEXT_IMEOUT_INDEX, mTimeoutIndex);
        // commit() writes synchronously, so the state is on disk when this returns.
        editor.commit();
    }

    /**
     * Advances one step and clamps at the last entry. With the four defaults, an index of 3
     * becomes 4, is reset to 3, and every later "later" waits another week.
     */
    private void updateNextNotificationTime() {

        mTimeoutIndex++;
        if (mTimeoutIndex >= mTimeouts.size()) {

            // we've reached the end of our timeouts
            // keep the last one to show "more dialogs" to the user.
            mTimeoutIndex = mTimeouts.size()-1;
        }

        // The 1000L factor makes the multiplication long, so a large delay in seconds cannot
        // overflow int when converted to milliseconds.
        mNextNotificationTime = System.currentTimeMillis()+(mTimeouts.get(mTimeoutIndex).intValue()*1000L);
    }
}
