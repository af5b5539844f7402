/*
 * Dialog backend that asks the user to like a page and stops asking once they have. The
 * constructor reads the title, message, button labels and a required like URL from the module
 * properties. It restores the liked flag from the "frameworkData" shared preferences, falling back
 * to a module property. requestDialog shows an AlertDialog on the UI thread. The like button
 * records the flag, opens the URL and reports button 0 to DialogManager, while back or cancel
 * reports button 1. sendDialogButtonPressed follows the same numbering so a press can be driven
 * without the UI.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

public class DialogBackendFacebookLike implements DialogBackend {
	
	private final boolean debugLogs;
	
	private final String dialogId;
	/**
	 * Volatile because click handlers write it on the UI thread while checkShowDialog reads it on
	 * the caller's thread; the code here only ever sets it to true.
	 */
	private volatile boolean hasLiked;
	
	private final String title;
	private final String message;
	private final String likeButtonLabel;
	private final String backButtonLabel;
	
	private final String likeUrl;
	
	public DialogBackendFacebookLike(String dialogId, HashMap<String, String> modulePropertiesMap) {
		
		this.dialogId = dialogId;
		
		debugLogs = FrameworkWrapper.getBooleanProperty("facebook.debug.logs", modulePropertiesMap, false);
		
		title = FrameworkWrapper.getStringProperty("facebook.title", modulePropertiesMap, "");
		message = FrameworkWrapper.getStringProperty("facebook.message", modulePropertiesMap, "");
		backButtonLabel = FrameworkWrapper.getStringProperty("facebook.back.button", modulePropertiesMap, "");
		likeButtonLabel = FrameworkWrapper.getStringProperty("facebook.like.button", modulePropertiesMap, "");
		
		// Defaults to null, unlike the labels which default to an empty string, so that a missing
		// URL can be detected below.
		likeUrl = FrameworkWrapper.getStringProperty("facebook.like.url", modulePropertiesMap, null);
		
		// Loaded before the URL check, so a true module property can already be saved to
		// preferences even when the constructor then throws.
		hasLiked = loadLikedState(modulePropertiesMap);
		
		// Only the URL is required; a missing one aborts construction with
		// IllegalArgumentException after logging which property to set.
		if (likeUrl == null ) {
			StringBuffer error = new StringBuffer();
			error.append("DialogBackendFacebook(");
			error.append(dialogId);
			error.append("): ctor()\n");
			error.append("    ERROR creating the plugin");
			
			if ( likeUrl == null ) {
				error.append("\n    Missing facebook url, use ");
				error.append("facebook.like.url");
				error.append(" to set an URL");
			}
			
			FrameworkWrapper.logError(error.toString());
			throw new IllegalArgumentException("Failed to create DialogBackend-Facebook module: " + dialogId);
		}
	}

	/**
	 * Prefers the stored flag; only when that is false does it read the module property, default
	 * false. Example: stored false and property true writes true and returns true, so later
	 * launches see true from storage even if the property is removed.
	 */
	private boolean loadLikedState(HashMap<String, String> modulePropertiesMap) {
		// if the user already liked, that is saved in our data file
		// so load that information. if not, fall back to the
		// "facebook.has.liked" module property
		
		final SharedPreferences dataStore = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
		// Preferences name and key must match saveLikedState, or a saved like would not be found
		// on the next launch.
		boolean hasLiked = dataStore.getBoolean("dialog.facebook.has.liked", false);
		
		if ( hasLiked == false ) {
			hasLiked = FrameworkWrapper.getBooleanProperty("facebook.has.liked", modulePropertiesMap, false);
			
			if ( hasLiked ) { // only save the new liked state if it has been set to true (otherwise it is the same value)
				saveLikedState(hasLiked);
			}
		}
		
		return hasLiked;
	}
	
	/**
	 * A forced request always shows; any other request shows only while the user has not liked.
	 * Example: after a like, a non-forced request returns false.
	 */
	@Override
	public boolean checkShowDialog(DialogRequestType requestType) {
		
		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendFacebook(");
			logMessage.append(dialogId);
			logMessage.append("): checkShowDialog()\n");
			logMessage.append("    RequestType: ");
			logMessage.append(requestType);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		if ( requestType == DialogRequestType.DIALOG_REQUEST_TYPE_FORCED ) {
			return true;
		} else {
			return hasLiked == false;
		}
	}

	@Override
	public void dispose() {
		
		if ( debugLogs ) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendFacebook(");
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
			logMessage.append("DialogBackendFacebook(");
			logMessage.append(dialogId);
			logMessage.append("): init()\n");
			logMessage.append("    Title: ");
			logMessage.append(title);
			logMessage.append("\n    Message: ");
			logMessage.append(message);
			logMessage.append("\n    Back Button: ");
			logMessage.append(backButtonLabel);
			logMessage.append("\n    Like Button: ");
			logMessage.append(likeButtonLabel);
			logMessage.append("\n    Like URL: ");
			logMessage.append(likeUrl);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
	}

	@Override
	public boolean requestDialog(DialogRequestType requestType) {

		if ( debugLogs ) { 
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendFacebook(");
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
		
        // The dialog is built and shown asynchronously, so true means only that it was posted; the
        // user's choice reaches DialogManager later through the listeners.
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
                builder.setPositiveButton(likeButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	onLikeClicked();
                    }
                });
                // Cancelling is reported as back, so every way of closing the dialog reports a
                // button.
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
			logMessage.append("DialogBackendFacebook(");
			logMessage.append(dialogId);
			logMessage.append("): sendDialogButtonPressed()\n");
			logMessage.append("    Button: ");
			logMessage.append(buttonNumber);
			logMessage.append("\n    Thread: ");
			logMessage.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
		
		// 0 is like and 1 is back, matching the numbers the click handlers report; any other value
		// is only logged.
		if ( buttonNumber == 0 ) {
			onLikeClicked();
		} else if ( buttonNumber == 1 ) {
			onBackClicked();
		} else {
			FrameworkWrapper.logError("DialogBackendFacebook: Invalid Button Number: " + buttonNumber);
		}
	}
	
	/**
	 * Persists only the first change to true, but opens the URL and reports button 0 on every like
	 * press.
	 */
	private void onLikeClicked() {
		
		if ( hasLiked == false ) {
			hasLiked = true;
			saveLikedState(hasLiked);
		}

		FrameworkWrapper.openURL(likeUrl);
		
		DialogManager.fireOnDialogButtonPressed(dialogId, 0);
	}
	
	private void onBackClicked() {
		
		DialogManager.fireOnDialogButtonPressed(dialogId, 1);
	}

	/**
	 * commit() writes synchronously and blocks the calling thread, which is the UI thread when
	 * reached from a dialog click.
	 */
	private void saveLikedState(boolean hasLiked) {
		
		final SharedPreferences dataStore = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = dataStore.edit();
		editor.putBoolean("dialog.facebook.has.liked", hasLiked);
		editor.commit();
	}

}
