/*
 * Shows a purchase prompt whose texts and optional store and virtual-currency targets come from
 * the page info map, looked up under keys prefixed by the dialog's identifier. init must run
 * before requestDialog, because requestDialog only reads the fields that init fills. requestDialog
 * builds an AlertDialog on the UI thread and reports each choice to the native side through
 * DialogManager.fireOnDialogButtonClicked. The back button and cancelling send 0, the store button
 * sends 1 and the virtual-currency button sends 2. The store and currency buttons appear only when
 * both their item and module values were found.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DialogBackendPurchaseItemDialog extends DialogBackend {
	
	/**
	 * The dialog is not kept after it is shown, so there is nothing per identifier to release
	 * here.
	 */
	@Override
	public void dispose(String uniqueIdentifier) {

	}
	
	// page info string keys
	private static final String BACKEND_KEY_TITLE = "purchase.title";
	/**
	 * These are suffixes, not full keys: init joins them as identifier + "." + suffix, so
	 * identifier "shop" reads "shop.purchase.message".
	 */
	private static final String BACKEND_KEY_MESSAGE= "purchase.message";
	private static final String BACKEND_KEY_BACK_BUTTON = "purchase.back.button";
	private static final String BACKEND_KEY_STORE_BUTTON = "purchase.store.button";
	private static final String BACKEND_KEY_VIRTUAL_CURRENCY_BUTTON = "purchase.virtual.currency.button";
	private static final String BACKEND_KEY_STORE_ITEM = "purchase.store.item";
	private static final String BACKEND_KEY_STORE_MODULE = "purchase.store.module";
	private static final String BACKEND_KEY_VIRTUAL_CURRENCY_ITEM = "purchase.virtual.currency.item";
	private static final String BACKEND_KEY_VIRTUAL_CURRENCY_MODULE = "purchase.virtual.currency.module";
	
	private String dialogTitle;
	private String dialogMessage;
	private String dialogBackButton;
	private String dialogPurchaseStoreButton;
	/**
	 * Holds the label for the virtual-currency button, read from the
	 * purchase.virtual.currency.button key.
	 */
	private String dialogPurchaseFreeButton;
	
	/**
	 * These four are read with null as the last argument, and requestDialog tests them against
	 * null to decide whether the neutral and negative buttons are added.
	 */
	private String storeItem;
	private String storeModule;
	private String virtualCurrencyItem;
	private String virtualCurrencyModule;
	
	@Override
	public void init(String uniqueIdentifier, HashMap<String, String> pageInfo) {
		super.init(uniqueIdentifier, pageInfo);
		// get some strings from page info object and stores it for later usage.
		dialogTitle = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_TITLE, pageInfo, true, "");
		
		dialogMessage = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_MESSAGE, pageInfo, true, "");
		
		dialogBackButton = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_BACK_BUTTON, pageInfo, true, "");
		
		dialogPurchaseStoreButton = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_STORE_BUTTON, pageInfo, true, "");
		
		dialogPurchaseFreeButton = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_VIRTUAL_CURRENCY_BUTTON, pageInfo, true, "");
		
		storeItem = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_STORE_ITEM, pageInfo, true, null);
		
		storeModule = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_STORE_MODULE, pageInfo, true, null);
		
		virtualCurrencyItem = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_VIRTUAL_CURRENCY_ITEM, pageInfo, true, null);
		
		virtualCurrencyModule = Utility.
				getStringProperty(uniqueIdentifier + "." + BACKEND_KEY_VIRTUAL_CURRENCY_MODULE, pageInfo, true, null);
	}

	/**
	 * The codes 0, 1 and 2 are the button types the native side receives; back and cancel both
	 * send 0, so it cannot tell them apart.
	 */
	private void onBackClicked(final String uniqueIdentifier){
		DialogManager.fireOnDialogButtonClicked(uniqueIdentifier, 0);
	}
	
	private void onPurchaseStoreClicked(final String uniqueIdentifier){
		DialogManager.fireOnDialogButtonClicked(uniqueIdentifier, 1);		
	}

	private void onPurchaseFreeClicked(final String uniqueIdentifier){
		DialogManager.fireOnDialogButtonClicked(uniqueIdentifier, 2);		
	}

	@Override
	public void requestDialog(int requestType, final String uniqueIdentifier) {
		// The builder and dialog are created inside the posted Runnable, so they run on the
		// Android UI thread even when the request comes from the game thread.
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
				builder.setTitle(dialogTitle);
				builder.setMessage(dialogMessage);
				// The back action sits in the positive slot, so it is always present, while the
				// other two slots depend on configuration.
				builder.setPositiveButton(dialogBackButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onBackClicked(uniqueIdentifier);
					}
				});
				
				// only show store button if store item and module are given
				if (storeItem !=null && storeModule !=null) {				
					builder.setNeutralButton(dialogPurchaseStoreButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onPurchaseStoreClicked(uniqueIdentifier);
						}
					});
				}
				
				// only show virtual currency button if virtual currency item and module are given
				if (virtualCurrencyItem !=null && virtualCurrencyModule !=null ){							
					builder.setNegativeButton(dialogPurchaseFreeButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onPurchaseFreeClicked(uniqueIdentifier);
						}
					});
				}
				
				// A cancel, such as the system back key or a touch outside the dialog, is reported
				// like the back button.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						onBackClicked(uniqueIdentifier);
					}
				});
								
				builder.create();
				builder.show();
		
			}
		});
		
	}

}
