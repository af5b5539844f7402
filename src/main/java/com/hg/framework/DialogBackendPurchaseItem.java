package com.hg.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;

/**
 * A dialog that asks the user to buy an item through the store.<br>
 * This module provides the following module properties:<br>
 * <li>
 * purchase.debug.logs: enables the debug logs</li>
 * <li>
 * purchase.title: the title of the dialog</li>
 * <li>
 * purchase.message: the message the dialog shows</li>
 * <li>
 * purchase.back.button: the name of the Back Button</li>
 * <li>
 * purchase.store.button: the name of the Store Button</li>
 * <li>
 * purchase.store.item: the identifier of the item in the store</li>
 * <li>
 * purchase.store.module: the billing module the item resides in</li>
 */
public class DialogBackendPurchaseItem implements DialogBackend {

    private static final String LOG_TAG = "DialogBackend-PurchaseItem";

    // Property Keys
    private static final String BACKEND_KEY_TITLE = "purchase.title";
    private static final String BACKEND_KEY_MESSAGE = "purchase.message";
    private static final String BACKEND_KEY_BACK_BUTTON = "purchase.back.button";
    private static final String BACKEND_KEY_STORE_BUTTON = "purchase.store.button";
    private static final String BACKEND_KEY_PURCHASE_ITEM = "purchase.store.item";
    private static final String BACKEND_KEY_PURCHASE_MODULE = "purchase.store.module";

    // Value Keys
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "purchase.debug.logs";

    // data related to the dialog
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mDialogBackButton;
    private final String mDialogPurchaseButton;
    private final String mDialogPurchaseItem;
    private final String mDialogPurchaseModule;

    public DialogBackendPurchaseItem(String moduleIdentifier, HashMap<String, String> backendData) {

        // setup the module
        mModuleIdentifier = moduleIdentifier;

        // setup all properties
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
        mDialogBackButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
        mDialogPurchaseButton = FrameworkWrapper.getStringProperty(BACKEND_KEY_STORE_BUTTON, backendData, "");
        mDialogPurchaseItem = FrameworkWrapper.getStringProperty(BACKEND_KEY_PURCHASE_ITEM, backendData, null);
        mDialogPurchaseModule = FrameworkWrapper.getStringProperty(BACKEND_KEY_PURCHASE_MODULE, backendData, null);

        // fire an exception on error
        if (mDialogPurchaseItem == null || mDialogPurchaseModule == null) {
            Log.e(LOG_TAG, "DialogBackend-PurchaseItem(" + mModuleIdentifier + "): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");
            if (mDialogPurchaseItem == null)
                Log.e(LOG_TAG, "    Missing item identifier use " + BACKEND_KEY_PURCHASE_ITEM + "to set an item");
            if (mDialogPurchaseModule == null)
                Log.e(LOG_TAG, "    Missing store module use " + BACKEND_KEY_PURCHASE_MODULE + "to set a store module");
            throw new IllegalArgumentException("Failed to create DialogBackend-PurchaseItem module: " + mModuleIdentifier);
        }
    }

    @Override
    public void init() {

        if (mEnableDebugLogs) {
            // log the init for debug
            Log.i(LOG_TAG, "DialogBackend-PurchaseItem(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Title: " + mDialogTitle);
            Log.i(LOG_TAG, "    Message: " + mDialogMessage);
            Log.i(LOG_TAG, "    Back Button: " + mDialogBackButton);
            Log.i(LOG_TAG, "    Store Button: " + mDialogPurchaseButton);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public void dispose() {

        if (mEnableDebugLogs) {
            // log the dispose for debug
            Log.i(LOG_TAG, "DialogBackend-PurchaseItem(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public boolean requestDialog(DialogRequestType requestType) {

        if (mEnableDebugLogs) {
            // log the requestDialog for debug
            Log.i(LOG_TAG, "DialogBackend-PurchaseItem(" + mModuleIdentifier + "): requestDialog()");
            Log.i(LOG_TAG, "    RequestType: " + requestType);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // check if a dialog should be shown for this request
        if (!checkShowDialog(requestType))
            // abort
            return false;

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
                dialog.setPositiveButton(mDialogPurchaseButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onPurchaseStoreClicked();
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
            Log.i(LOG_TAG, "DialogBackend-PurchaseItem(" + mModuleIdentifier + "): checkShowDialog()");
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
            Log.i(LOG_TAG, "DialogBackend-PurchaseItem(" + mModuleIdentifier + "): sendDialogButtonPressed()");
            Log.i(LOG_TAG, "    Button: " + button);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        if (button == 0)
            // purchase button
            onPurchaseStoreClicked();
        else if (button == 1)
            // back button
            onBackClicked();
        else
            Log.e(LOG_TAG, "Invalid Button Number: " + button);
    }

    private void onBackClicked() {

        // fire the button callback
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }

    private void onPurchaseStoreClicked() {

        // fire the button callback
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);

        // request the purchase of the given item
        BillingManager.requestPurchase(mDialogPurchaseModule, mDialogPurchaseItem);
    }
}
