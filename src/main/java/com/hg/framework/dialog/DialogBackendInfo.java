/*
 * Dialog backend for an information popup with a back button and an optional policy button. Unless
 * the policy is disabled, the constructor requires a policy base URL. It extends that URL with the
 * app's package name and current locale. checkShowDialog always allows the dialog, and
 * requestDialog builds it on the UI thread, leaving out the policy button when it is disabled.
 * Policy presses open the URL and report button 0, while back and cancel report button 1.
 * sendDialogButtonPressed shifts its numbering when the policy is disabled.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

public class DialogBackendInfo implements DialogBackend {
	
	private final boolean debugLogs;
	
	private final String dialogId;
	private final String title;
	private final String message;
	private final String policyButtonLabel;
	private final String backButtonLabel;
	
	private final boolean policyDisabled;
	/**
	 * Stays null when the policy is disabled; otherwise it is set once in the constructor to the
	 * extended URL.
	 */
	private String policyUrl = null;
	
	public DialogBackendInfo(final String dialogId, final HashMap<String, String> modulePropertiesMap) {
		
		this.dialogId = dialogId;
		
		debugLogs = FrameworkWrapper.getBooleanProperty("info.debug.logs", modulePropertiesMap, false);
		title = FrameworkWrapper.getStringProperty("info.title", modulePropertiesMap, "");
		message = FrameworkWrapper.getStringProperty("info.message", modulePropertiesMap, "");
		backButtonLabel = FrameworkWrapper.getStringProperty("info.back.button", modulePropertiesMap, "");
		policyButtonLabel = FrameworkWrapper.getStringProperty("info.policy.button", modulePropertiesMap, "");
		
		policyDisabled = FrameworkWrapper.getBooleanProperty("info.disable.policy", modulePropertiesMap, false);
		
		// Read either way but required only when the policy is enabled. The extended form is the
		// base followed by "/?app=", the package name, "&lng=" and the current locale, so a base B
		// becomes B/?app=<package>&lng=<locale>.
		final String policyUrlRaw = FrameworkWrapper.getStringProperty("info.policy.url", modulePropertiesMap, null);
		if ( policyDisabled == false ) {
			if ( policyUrlRaw == null ) {
				final StringBuffer error = new StringBuffer();
				error.append("DialogBackendInfo(");
				error.append(dialogId);
				error.append("): ctor()\n");
				error.append("    ERROR creating the plugin");
				
				if ( policyUrlRaw == null ) {
					error.append("\n    Missing policy url, use ");
					error.append("info.policy.url");
					error.append(" to set an URL");
				}
				
				FrameworkWrapper.logError(error.toString());
				throw new IllegalArgumentException("Failed to create DialogBackend-Info module: " + dialogId);
			} else {
				// identifier of the application will be passed by the new URL
				policyUrl = new StringBuilder(policyUrlRaw).append("/?app=").append(FrameworkWrapper.getPackageName()).append("&lng=").append(FrameworkWrapper.getCurrentLocale()).toString();
			}
		}
	}
	
	/**
	 * Reports the back choice to DialogManager as button number 1.
	 */
	private void onBackClicked() {
		if ( debugLogs ) { 
			final StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendInfo(");
			logMessage.append(dialogId);
			logMessage.append("): onBackClicked()\n");
			logMessage.append("    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		DialogManager.fireOnDialogButtonPressed(dialogId, 1);
	}
	
	/**
	 * Opens the extended policy URL first, then reports button 0.
	 */
	private void onPolicyClicked() {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendInfo(");
			logMessage.append(dialogId);
			logMessage.append("): onPolicyClicked()\n");
			logMessage.append("    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
	    FrameworkWrapper.openURL(policyUrl);
		
		DialogManager.fireOnDialogButtonPressed(dialogId, 0);
	}
	
	/**
	 * The request type is only logged and never suppresses this dialog.
	 */
	@Override
	public boolean checkShowDialog(DialogRequestType requestType) {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendInfo(");
			logMessage.append(dialogId);
			logMessage.append("): checkShowDialog()\n");
			logMessage.append("    RequestType: ");
			logMessage.append(requestType);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		return true; // the info dialog will be shown every time 
	}

	@Override
	public void dispose() {
		
		if ( debugLogs ) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendInfo(");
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
			logMessage.append("DialogBackendInfo(");
			logMessage.append(dialogId);
			logMessage.append("): init()\n");
			logMessage.append("    Title: ");
			logMessage.append(title);
			logMessage.append("\n    Message: ");
			logMessage.append(message);
			logMessage.append("\n    Back Button: ");
			logMessage.append(backButtonLabel);
			logMessage.append("\n    Policy Button: ");
			logMessage.append(policyButtonLabel);
			logMessage.append("\n    Policy URL: ");
			logMessage.append(policyUrl);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
	}

	@Override
	public boolean requestDialog(DialogRequestType requestType) {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendInfo(");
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
		
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                
                builder.setNegativeButton(backButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	onBackClicked();
                    }
                });
                
                // With the policy disabled no positive button is added, so the dialog offers back
                // only.
                if (policyDisabled == false) {
                    builder.setPositiveButton(policyButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
    					public void onClick(DialogInterface dialog, int which) {
                        	onPolicyClicked();
                        }
                    });
                }
                // Cancelling is reported as back.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                    	onBackClicked();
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
			logMessage.append("DialogBackendInfo(");
			logMessage.append(dialogId);
			logMessage.append("): checkShowDialog()\n");
			logMessage.append("    Button: ");
			logMessage.append(buttonNumber);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		// Enabled policy gives policy 0 and back 1. Disabled policy makes back 0, so for example
		// input 1 is then logged as invalid.
		final int policyNumber = ( (policyDisabled) ? -1 : 0 );
		final int backNumber = ( (policyDisabled) ? 0 : 1 );
		
		if ( buttonNumber == policyNumber ) {
			onPolicyClicked();
		} else if ( buttonNumber == backNumber ) {
			onBackClicked();
		} else {
			FrameworkWrapper.logError("Invalid Button Number: " + buttonNumber);
		}

	}

}
