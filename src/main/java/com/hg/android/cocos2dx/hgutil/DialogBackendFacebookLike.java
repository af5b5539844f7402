/*
 * Shows a two-button alert dialog whose title, message, button texts and target URL are read from
 * module-prefixed properties in init(), so init() must run before requestDialog(). requestDialog()
 * builds and shows the dialog on the UI thread. The back button and a cancel both report button
 * index 1 to DialogManager, while the like button reports index 0 and then opens the stored URL
 * with an ACTION_VIEW intent.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DialogBackendFacebookLike extends DialogBackend {
	
	private Uri facebookUrl = null;
	private String dialogTitle = null;
	private String dialogMessage = null;
	private String dialogBackButton = null;
	private String dialogLikeButton = null;
	
	private static final String BACKEND_KEY_TITLE = "facebook.title";
	private static final String BACKEND_KEY_MESSAGE = "facebook.message";
	private static final String BACKEND_KEY_BACK_BUTTON = "facebook.back.button";
	private static final String BACKEND_KEY_LIKE_BUTTON = "facebook.like.button";
	private static final String BACKEND_KEY_LIKE_URL = "facebook.like.url";

	
	private void onBackClicked(String _moduleIdentifier) {
		DialogManager.fireOnDialogButtonClicked(_moduleIdentifier, 1);
	}
	
	private void onPolicyClicked(String _moduleIdentifier) {
		DialogManager.fireOnDialogButtonClicked(_moduleIdentifier, 0);
		// The button event is sent to DialogManager before the view intent is started.
		Cocos2dxActivity.getContext().startActivity(new Intent(Intent.ACTION_VIEW, facebookUrl));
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
		// Each key is prefixed with the module identifier, e.g. module "like" reads
		// "like.facebook.title"; "" is passed as the default value.
		this.dialogTitle = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_TITLE, _properties, true, "");
		this.dialogMessage = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_MESSAGE, _properties, true, "");
		this.dialogBackButton = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_BACK_BUTTON, _properties, true, "");
		this.dialogLikeButton = Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_LIKE_BUTTON, _properties, true, "");
		this.facebookUrl = Uri.parse(Utility.getStringProperty(_moduleIdentifier + "." + BACKEND_KEY_LIKE_URL, _properties, true, ""));
	}
	
	
	@Override
	public void requestDialog(int _dialogIndex, final String _moduleIdentifier) {
		// Dialog creation is posted to the activity's UI thread, because the dialog must be built
		// and shown there; requestDialog() itself returns at once.
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Cocos2dxActivity.getContext());
				 
		    	builder.setTitle(dialogTitle);
				builder.setMessage(dialogMessage);
				
				// Add back button
				builder.setPositiveButton(dialogBackButton, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackClicked(_moduleIdentifier);		
					}
				});
				
				// Add Facebook button
				builder.setNegativeButton(dialogLikeButton, new DialogInterface.OnClickListener() {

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
