/*
 * Dialog backend that offers to buy one store item through BillingManager. The constructor
 * requires an item id and a store module id, and throws if either is missing. checkShowDialog asks
 * BillingManager whether the item is already purchased and allows the dialog only if it is not,
 * whatever the request type. The store button reports button 0 and then starts the purchase, while
 * back or cancel reports button 1. sendDialogButtonPressed maps the same numbers onto those two
 * handlers.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

public class DialogBackendPurchaseItem implements DialogBackend {
	
	private final boolean debugLogs;
	
	private final String dialogId;
	
	private final String title;
	private final String message;
	private final String backButtonLabel;
	private final String storeButtonLabel;
	
	private final String storeItemId;
	private final String storeModuleId;
	
	public DialogBackendPurchaseItem(String dialogId, HashMap<String, String> modulePropertiesMap) {
		
		this.dialogId = dialogId;
		
		debugLogs = FrameworkWrapper.getBooleanProperty("purchase.debug.logs", modulePropertiesMap, false);
		
		title = FrameworkWrapper.getStringProperty("purchase.title", modulePropertiesMap, "");
		message = FrameworkWrapper.getStringProperty("purchase.message", modulePropertiesMap, "");
		backButtonLabel = FrameworkWrapper.getStringProperty("purchase.back.button", modulePropertiesMap, "");
		storeButtonLabel = FrameworkWrapper.getStringProperty("purchase.store.button", modulePropertiesMap, "");
		
		// Both default to null so that a missing value can be detected; the labels above default
		// to an empty string instead.
		storeItemId = FrameworkWrapper.getStringProperty("purchase.store.item", modulePropertiesMap, null);
		storeModuleId = FrameworkWrapper.getStringProperty("purchase.store.module", modulePropertiesMap, null);
		
		// The error names each missing key on its own line; with both missing, the message carries
		// two hints before the exception is thrown.
		if ( storeItemId == null || storeModuleId == null ) {
			StringBuffer error = new StringBuffer();
			error.append("DialogBackendPurchaseItem(");
			error.append(dialogId);
			error.append("): ctor()\n");
			error.append("    ERROR creating the plugin");
			
			if ( storeItemId == null ) {
				error.append("\n    Missing item identifier use ");
				error.append("purchase.store.item");
				error.append(" to set an item");
			}
			
			if ( storeModuleId == null ) {
				error.append("\n    Missing store module use ");
				error.append("purchase.store.module");
				error.append(" to set a store module");
			}
			
			FrameworkWrapper.logError(error.toString());
			throw new IllegalArgumentException("Failed to create DialogBackend-PurchaseItem module: " + dialogId);
		}
	}
	
	/**
	 * Listeners get button 0 before the purchase request is made through the configured store
	 * module.
	 */
	private void onPurchaseClicked() {
		
		DialogManager.fireOnDialogButtonPressed(dialogId, 0);
		
		BillingManager.requestPurchase(storeModuleId, storeItemId);
	}
	
	private void onDismissed() { 
		
		DialogManager.fireOnDialogButtonPressed(dialogId, 1);
	}
	
	/**
	 * Unlike the like dialog, a forced request is also suppressed once the item is owned.
	 */
	@Override
	public boolean checkShowDialog(DialogRequestType requestType) {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendPurchaseItem(");
			logMessage.append(dialogId);
			logMessage.append("): checkShowDialog()\n");
			logMessage.append("    RequestType: ");
			logMessage.append(requestType);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		// check with the billing manager if the selected item is purchased already
		boolean isPurchased = BillingManager.isItemPurchased(storeModuleId, storeItemId);
		
		// when the item is already owned we do not need to show the purchase dialog
		return isPurchased == false; 
	}

	@Override
	public void dispose() {
		
		if ( debugLogs ) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendPurchaseItem(");
			logMessage.append(dialogId);
			logMessage.append("): dispose()\n");
			logMessage.append("    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
	}

	@Override
	public void init() {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendPurchaseItem(");
			logMessage.append(dialogId);
			logMessage.append("): init()\n");
			logMessage.append("    Title: ");
			logMessage.append(title);
			logMessage.append("\n    Message: ");
			logMessage.append(message);
			logMessage.append("\n    Back Button: ");
			logMessage.append(backButtonLabel);
			logMessage.append("\n    Store Button: ");
			logMessage.append(storeButtonLabel);
			logMessage.append("\n    Store Item: ");
			logMessage.append(storeItemId);
			logMessage.append("\n    Store Module: ");
			logMessage.append(storeModuleId);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
	}

	@Override
	public boolean requestDialog(DialogRequestType requestType) {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendPurchaseItem(");
			logMessage.append(dialogId);
			logMessage.append("): requestDialog()\n");
			logMessage.append("    RequestType: ");
			logMessage.append(requestType);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

		if ( checkShowDialog(requestType) == false ) {
			return false;
		}
		
        // Shown asynchronously; true means the dialog was posted, and the choice arrives later
        // through the listeners.
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                
                builder.setNegativeButton(backButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	onDismissed();
                    }
                });
                builder.setPositiveButton(storeButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	onPurchaseClicked();
                    }
                });
                // Cancelling counts as dismissal and reports button 1.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                    	onDismissed();
                    }
                });
                
                builder.create();
                builder.show();
			}
		});
        
        return true;

	}

	@Override
	public void sendDialogButtonPressed(int buttonNumber) {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendPurchaseItem(");
			logMessage.append(dialogId);
			logMessage.append("): sendDialogButtonPressed()\n");
			logMessage.append("    Button: ");
			logMessage.append(buttonNumber);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		// The purchase check of checkShowDialog is not repeated here, so button 0 requests the
		// purchase directly.
		if ( buttonNumber == 0 ) {
			onPurchaseClicked();
		} else if ( buttonNumber == 1 ) {
			onDismissed();
		} else {
			FrameworkWrapper.logError("Invalid Button Number: " + buttonNumber);
		}
	}

}
