/*
 * Shows a rate-me prompt with texts taken from the page info map under identifier-prefixed keys,
 * and a target URI that init resolves once. The rate button sends 0 to the native side and then
 * opens that URI with ACTION_VIEW. The later button and cancelling both send 1. init must run
 * first, because requestDialog and onRatemeClicked use the fields it sets.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DialogBackendRateme extends DialogBackend {

	@Override
	public void dispose(String uniqueIdentifier) {

	}

	private static final String BACKEND_KEY_TITLE = "rateme.title";
	private static final String BACKEND_KEY_MESSAGE = "rateme.message";
	private static final String BACKEND_KEY_RATE_NOW_BUTTON = "rateme.rate.button";
	private static final String BACKEND_KEY_RATE_LATER_BUTTON = "rateme.later.button";
	private static final String BACKEND_KEY_RATE_TIMEOUT = "rateme.timeout.";
	private static final String BACKEND_KEY_RATE_URL = "rateme.url";

	private String dialogTitle;
	private String dialogMessage;
	private String rateMeNowButtonText;
	private String rateMeLaterButtonText;

	/**
	 * This is resolved in init, so a missing rateme.url key never leaves it null.
	 */
	private Uri rateMeURL;

	@Override
	public void init(String uniqueIdentifier, HashMap<String, String> pageInfo) {
		super.init(uniqueIdentifier, pageInfo);
		// get some strings from page info object and stores it for later usage.
		dialogTitle = Utility.getStringProperty(uniqueIdentifier + "."
				+ BACKEND_KEY_TITLE, pageInfo, true, "");
		dialogMessage = Utility.getStringProperty(uniqueIdentifier + "."
				+ BACKEND_KEY_MESSAGE, pageInfo, true, "");
		rateMeNowButtonText = Utility.getStringProperty(uniqueIdentifier + "."
				+ BACKEND_KEY_RATE_NOW_BUTTON, pageInfo, true, "");
		rateMeLaterButtonText = Utility.getStringProperty(uniqueIdentifier
				+ "." + BACKEND_KEY_RATE_LATER_BUTTON, pageInfo, true, "");

		String rateURL = Utility.getStringProperty(uniqueIdentifier + "."
				+ BACKEND_KEY_RATE_URL, pageInfo, true, null);
		if (rateURL != null) {
			rateMeURL = Uri.parse(rateURL);
		} else {
			rateMeURL = Uri
					.parse("market://details?id="
							+ Cocos2dxActivity.getContext()
									.getApplicationInfo().packageName);
		}

	}

	/**
	 * On true, the native side hears 0 before the view intent is started; on false, only 1 is sent
	 * and nothing is opened.
	 */
	private void onRatemeClicked(final String uniqueIdentifier, boolean wasRated) {
		if(wasRated){
			if (getLogsEnabled()) 
				Log.e("Dialog", "Rateme clicked");
			
			DialogManager.fireOnDialogButtonClicked(uniqueIdentifier, 0);	
			
			Cocos2dxActivity.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, rateMeURL));
		}
		else{
			if (getLogsEnabled()) 
				Log.e("Dialog", "Rateme canceled");
			
			DialogManager.fireOnDialogButtonClicked(uniqueIdentifier, 1);	
		}

	}

	@Override
	public void requestDialog(int requestType, final String uniqueIdentifier) {

		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Cocos2dxActivity.getContext());
				builder.setTitle(dialogTitle);
				builder.setMessage(dialogMessage);
				// Later uses the negative slot and rate uses the positive slot; their codes are 1
				// and 0.
				builder.setNegativeButton(rateMeLaterButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onRatemeClicked(uniqueIdentifier, false);
					}
				});

				builder.setPositiveButton(rateMeNowButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onRatemeClicked(uniqueIdentifier, true);
					}
				});

				// A cancel counts as choosing later, so it sends 1 and opens no URI.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						onRatemeClicked(uniqueIdentifier, false);	
					}
				});

				builder.create();
				builder.show();
			}
		});
	}
}
