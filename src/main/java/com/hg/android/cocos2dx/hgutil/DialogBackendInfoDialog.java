/*
 * Shows a two-button info dialog whose title, message, button texts, policy URL and web-view flag
 * are read from module-prefixed properties in init(), so init() must run before requestDialog().
 * requestDialog() builds and shows the dialog on the UI thread. The back button and a cancel both
 * report button index 1 to DialogManager. The policy button reports index 0 and then opens the
 * policy URL, either in a web view through Utility.openWebViewForUrl() or with an ACTION_VIEW
 * intent, depending on the info.use.webview property.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DialogBackendInfoDialog extends DialogBackend {

	private Uri policyURL = null;
	private String dialogTitle = null;
	private String dialogMessage = null;
	private String dialogBackButton = null;
	private String dialogPolicyButton = null;
	private boolean dialogUseWebView = false;
	
	private static final String BACKEND_KEY_TITLE = "info.title";
	private static final String BACKEND_KEY_MESSAGE = "info.message";
	private static final String BACKEND_KEY_BACK_BUTTON = "info.back.button";
	private static final String BACKEND_KEY_POLICY_BUTTON = "info.policy.button";
	private static final String BACKEND_KEY_POLICY_URL = "info.policy.url";
	private static final String BACKEND_KEY_USE_WEBVIEW = "info.use.webview";
	
	private static final String BACKEND_KEY_CUSOM_TEXT = "info.custom.text";
	

	private void onBackClicked(String _moduleIdentifier) {
		DialogManager.fireOnDialogButtonClicked(_moduleIdentifier, 1);
	}
	
	/**
	 * Index 0 is sent before the URL is opened. With the web-view flag set, the policy button
	 * text, the URL string and the back button text are handed to Utility.openWebViewForUrl();
	 * otherwise the system handles the URL through an ACTION_VIEW intent.
	 */
	private void onPolicyClicked(String _moduleIdentifier) {
		DialogManager.fireOnDialogButtonClicked(_moduleIdentifier, 0);
		if (this.dialogUseWebView) {
			Utility.openWebViewForUrl(this.dialogPolicyButton, this.policyURL.toString(), this.dialogBackButton);
		} else {
			Cocos2dxActivity.getContext().startActivity(new Intent(Intent.ACTION_VIEW, this.policyURL));
		}
	}
	
	/*************************************************************
	 * PUBLIC METHODS
	 *************************************************************/
	
	@Override
	public void dispose(String _moduleIdentifier) {
		// Do nothing
	}
	
	@Override
	public void init(String _moduleIdentifier, HashMap<String, String> _properties) {
		super.init(_moduleIdentifier, _properties);

		// Keys are prefixed with the module identifier, e.g. module "info1" reads
		// "info1.info.title"; "" is passed as the default for every string property.
		this.dialogTitle = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_TITLE, _properties, true, "");
		this.dialogMessage = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_MESSAGE, _properties, true, "");
		this.dialogBackButton = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_BACK_BUTTON, _properties, true, "");
		this.dialogPolicyButton = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_POLICY_BUTTON, _properties, true, "");
		// The default is false, so a module without this key opens the policy URL with an
		// ACTION_VIEW intent.
		this.dialogUseWebView = Utility.getBooleanProperty(_moduleIdentifier + "." + BACKEND_KEY_USE_WEBVIEW, _properties, true, false);
		this.policyURL = Uri.parse(Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_POLICY_URL, _properties, true, ""));
	}
	
	
	@Override
	public void requestDialog(int _dialogIndex, final String _moduleIdentifier) {
		// Dialog creation is posted to the activity's UI thread, because the dialog must be built
		// and shown there; requestDialog() itself returns at once.
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Cocos2dxActivity.getContext());
				 
		    	// The qualified DialogBackendInfoDialog.this reaches the outer instance's fields
		    	// from inside the anonymous Runnable.
		    	builder.setTitle(DialogBackendInfoDialog.this.dialogTitle);
				builder.setMessage(DialogBackendInfoDialog.this.dialogMessage);
				
				// Add back button
				builder.setPositiveButton(DialogBackendInfoDialog.this.dialogBackButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackClicked(_moduleIdentifier);		
					}
				});
				
				// Add policy button
				builder.setNegativeButton(DialogBackendInfoDialog.this.dialogPolicyButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onPolicyClicked(_moduleIdentifier);
					}
				});
				
				// A cancel, such as the back key, closes the dialog without a button click, so it
				// is reported like the back button with index 1.
				builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						onBackClicked(_moduleIdentifier);
						
					}
				});
				
		    	AlertDialog alert = builder.create();
		    	alert.show();	
			}
		});
	}
}
