/*
 * Connects a module of the virtual currency system to the SponsorPay SDK, so that the module can
 * show an offer wall and report coins the user earned. init reads the application identifier and
 * security token from the module's backend data. It starts the SDK and registers this object both
 * for activity results and for currency updates on the shared SponsorpayCurrencyUpdate.
 * requestOffers launches the offer wall. When the wall closes, onActivityResult asks for a
 * currency update, and positive deltas are passed to VirtualCurrencyManager.fireOnCoinsEarned.
 * Most work is posted to the UI thread, and dispose undoes the registrations made in init.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.SponsorPayPublisher.UIStringIdentifier;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;

/**
 * Virtual currency backend provided by SponsorPay. Shows the SponsorPay offer wall
 * and reports earned coins to the VirtualCurrencyManager.
 */
public class VirtualCurrencyBackendSponsorpay implements IActivityResultListener, SponsorpayCurrencyUpdateListener, VirtualCurrencyBackend
{
	/**
	 * Both keys are looked up with the module identifier and a dot in front, so module "m" must
	 * supply "m.sponsorpay.application.identifier" and "m.sponsorpay.security.token".
	 */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	public static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// localization strings
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	private static final String LOCALIZED_CURRENCY = "sponsorpay.currency.name";
	/**
	 * These five keys are used twice: as suffixes for the per-module translation lookup and as
	 * keys into defaultMessages.
	 */
	private static final String LOCALIZED_ERROR_DIALOG_TITLE = "sponsorpay.error.dialog.title";
	private static final String LOCALIZED_DISMISS_ERROR_DIALOG = "sponsorpay.error.dialog.dismiss";
	private static final String LOCALIZED_GENERIC_ERROR = "sponsorpay.generic.error";
	private static final String LOCALIZED_LOADING_INTERSTITIAL = "sponsorpay.loading.interstitial";
	private static final String LOCALIZED_LOADING_OFFERWALL = "sponsorpay.loading.offerwall";
	
	/**
	 * Prefix placed between the module identifier and a localization key. For example, module "m"
	 * and LOCALIZED_CURRENCY give "m.sponsorpay.translation.sponsorpay.currency.name".
	 */
	private static final String LOCALIZED_ITEM_NAME = "sponsorpay.translation.";
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// state data
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	private String mCredentials; 
	/**
	 * All three fields are set inside the init runnable on the UI thread. They stay unset until it
	 * has run.
	 */
	private String mModuleIdentifier;
	/**
	 * Request code handed out by PluginRegistry. The same value starts the offer wall, filters
	 * onActivityResult and unregisters the listener in dispose.
	 */
	private int mCurrencyRequestCode;
	private HashMap<String, String> mBackendData;

	/**
	 * Identifier of the module whose translations are currently applied to the
	 * SponsorPay UI strings. As long as it does not change, the texts are not set again.
	 */
	private static String localizationIdentifier = null;
	/**
	 * Shared by every instance and filled only once, by the first init, with the SDK's own texts.
	 * Modules without a translation fall back to these.
	 */
	private static HashMap<String, String> defaultMessages = new HashMap<String, String>();
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// protected methods
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * helper method to look up the localized text for a property of the given module
	 * @param ids module identifier
	 * @param unlocalizedName
	 * @return the localized text or null if none is set
	 */
	private String getTranslatedItemName(String ids, String unlocalizedName)
	{
		// Builds the key as ids + "." + LOCALIZED_ITEM_NAME + unlocalizedName and reads it from
		// the data passed to init. A null result is treated by callers as "no translation".
		return Utility.getStringProperty(ids + "." + LOCALIZED_ITEM_NAME + unlocalizedName, mBackendData, true, null);
	}
	
	/**
	 * The SDK's custom UI strings are set through static calls, so the static
	 * localizationIdentifier records which module's texts are active. Calling this again for the
	 * same module does nothing. Each of the five strings uses the module's translation if present
	 * and otherwise the default captured in init. mModuleIdentifier is dereferenced, so init must
	 * have run first.
	 */
	private void updateLocalizedText()
	{
		if (!mModuleIdentifier.equals(localizationIdentifier))
		{
			String errorDialogTitle = getTranslatedItemName(mModuleIdentifier, LOCALIZED_ERROR_DIALOG_TITLE);
			if (errorDialogTitle == null)
			{
				errorDialogTitle = defaultMessages.get(LOCALIZED_ERROR_DIALOG_TITLE);
			}
			SponsorPayPublisher.setCustomUIString(UIStringIdentifier.ERROR_DIALOG_TITLE, errorDialogTitle);

			String dismissErrorDialog = getTranslatedItemName(mModuleIdentifier, LOCALIZED_DISMISS_ERROR_DIALOG);
			if (dismissErrorDialog == null)
			{
				dismissErrorDialog = defaultMessages.get(LOCALIZED_DISMISS_ERROR_DIALOG);
			}
			SponsorPayPublisher.setCustomUIString(UIStringIdentifier.DISMISS_ERROR_DIALOG, dismissErrorDialog);
			
			String genericError = getTranslatedItemName(mModuleIdentifier, LOCALIZED_GENERIC_ERROR);
			if (genericError == null)
			{
				genericError = defaultMessages.get(LOCALIZED_GENERIC_ERROR);
			}
			SponsorPayPublisher.setCustomUIString(UIStringIdentifier.GENERIC_ERROR, genericError);

			String loadingInterstitial = getTranslatedItemName(mModuleIdentifier, LOCALIZED_LOADING_INTERSTITIAL);
			if (loadingInterstitial == null)
			{
				loadingInterstitial = defaultMessages.get(LOCALIZED_LOADING_INTERSTITIAL);
			}
			SponsorPayPublisher.setCustomUIString(UIStringIdentifier.LOADING_INTERSTITIAL, loadingInterstitial);
			
			String loadingOfferwall = getTranslatedItemName(mModuleIdentifier, LOCALIZED_LOADING_OFFERWALL);
			if (loadingOfferwall == null)
			{
				loadingOfferwall = defaultMessages.get(LOCALIZED_LOADING_OFFERWALL);
			}
			SponsorPayPublisher.setCustomUIString(UIStringIdentifier.LOADING_OFFERWALL, loadingOfferwall);

			// Recorded only after all five strings are set, so a later call from the same module
			// skips the whole block.
			localizationIdentifier = mModuleIdentifier;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// VirtualCurrencyBackend interface
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData)
	{
		// The work runs on the UI thread. A missing identifier or token is thrown from the
		// runnable there, not from init's own frame, unless init is itself called on the UI
		// thread.
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				
				final String applicationIdentifier = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, true, null);
				final String securityToken = Utility.getStringProperty(	moduleIdentifier + "." + BACKEND_KEY_SECURITY_TOKEN, backendData, true, null);

				// Both values are required; a null from the lookup means the key is absent for
				// this module.
				if (applicationIdentifier == null)
				{
					throw new IllegalArgumentException("VirtualCurrencyBackendSponsorpay(" + moduleIdentifier + "): Invalid application identifier. Use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
				}
				if (securityToken == null)
				{
					throw new IllegalArgumentException("VirtualCurrencyBackendSponsorpay(" + moduleIdentifier + "): Invalid security token. Use " + BACKEND_KEY_SECURITY_TOKEN + " to set a valid token");
				}
				
				if (VirtualCurrencyManager.enableLogs)
				{
					Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + moduleIdentifier + "): init()");
					Log.i("VirtualCurrencyManager", "    ApplicationID: " + applicationIdentifier);
					// Only the application identifier is logged; the security token is masked.
					Log.i("VirtualCurrencyManager", "    ApplicationSecret: ***");
					Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
					SponsorPayLogger.enableLogging(true);
				}
				
				// save initialisation data
				mModuleIdentifier = moduleIdentifier;
				// Stored before the registrations below, so the callbacks and later calls can use
				// the module identifier and backend data.
				mBackendData = backendData;
				
				/**
				 * Register this class as an activity result listener
				 */
				mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(VirtualCurrencyBackendSponsorpay.this);
				
				/**
				 * Register this class as the delegate to handle SponsorPay currency updates
				 */
				SponsorpayCurrencyUpdate.sharedInstance().registerCurrencyUpdateListener(VirtualCurrencyBackendSponsorpay.this);
				
				/**
				 * Initialize the SponsorPay SDK with your app's credentials
				 */
				mCredentials = SponsorPay.start(applicationIdentifier, Utility.getUuid(), securityToken, activity);
				
				// Turns off the SDK's toast, so earned coins reach the game only through
				// VirtualCurrencyManager.
				SPVirtualCurrencyConnector.shouldShowToastNotification(false);
				
				/**
				 * Remember the SDK's default UI strings as fallback for missing translations
				 */
				if (defaultMessages.size() == 0)
				{
					// The size check keeps these as the SDK's original texts. A later init, after
					// updateLocalizedText has replaced them with one module's translations, would
					// otherwise capture those translations as defaults.
					defaultMessages.put(LOCALIZED_ERROR_DIALOG_TITLE, SponsorPayPublisher.getUIString(UIStringIdentifier.ERROR_DIALOG_TITLE));
					defaultMessages.put(LOCALIZED_DISMISS_ERROR_DIALOG, SponsorPayPublisher.getUIString(UIStringIdentifier.DISMISS_ERROR_DIALOG));
					defaultMessages.put(LOCALIZED_GENERIC_ERROR, SponsorPayPublisher.getUIString(UIStringIdentifier.GENERIC_ERROR));
					defaultMessages.put(LOCALIZED_LOADING_INTERSTITIAL, SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_INTERSTITIAL));
					defaultMessages.put(LOCALIZED_LOADING_OFFERWALL, SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_OFFERWALL));
				}
				// request an initial update on the currency credit status
				requestCurrencyUpdate();
			}
		});
	}
	
	@Override
	public void dispose()
	{
		// Runs on the UI thread like init, so it is queued behind a pending init runnable posted
		// from the same thread.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override public void run() {
				if (VirtualCurrencyManager.enableLogs)
				{
					Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): dispose()");
					Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				// Releases the localization only if this module owns it, so the next module to
				// open the offer wall applies its own texts again.
				if (mModuleIdentifier.equals(localizationIdentifier))
				{
					localizationIdentifier = null;
				}

				SponsorpayCurrencyUpdate.sharedInstance().unregisterCurrencyUpdateListener(VirtualCurrencyBackendSponsorpay.this);
				PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
			}
		});
	}
	
	/**
	 * Returns null until the init runnable has stored the result of SponsorPay.start.
	 */
	@Override
	public String getCredentials()
	{
		if (VirtualCurrencyManager.enableLogs)
		{
			Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): getCredentials()");
			Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		return mCredentials;
	}
	
	@Override
	public void requestCurrencyUpdate()
	{
		// Forwards to the shared SponsorpayCurrencyUpdate, on which init registered this instance
		// as a listener. Results are handled by the two listener methods below.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override public void run() {
				if (VirtualCurrencyManager.enableLogs)
				{
					Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestCurrencyUpdate()");
					Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				SponsorpayCurrencyUpdate.sharedInstance().requestCurrencyUpdate();
			}
		});
	}
	
	@Override
	public void requestOffers()
	{		
		/**
		 * Present the offer wall to the user
		 */
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (VirtualCurrencyManager.enableLogs)
				{
					Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): requestOffers()");
					Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				// Credentials exist only after init has run. Without them the offer wall is not
				// started, and only an error is logged.
				if (mCredentials == null)
				{
					Log.e("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): Credentials unknown");
				}
				else
				{
					// May be null when the module has no translation for the currency name, and is
					// then passed to the SDK as null.
					final String currencyName = getTranslatedItemName(mModuleIdentifier, LOCALIZED_CURRENCY);
					// Applied before the intent is built, so the offer wall shows this module's
					// texts even when another module set them last.
					updateLocalizedText();
					Intent intentForOfferWallActivity = SponsorPayPublisher.getIntentForOfferWallActivity(mCredentials,
							activity.getApplicationContext(), false, currencyName, null);			
					// Using the registered request code lets onActivityResult pick out the offer
					// wall's return among other activity results.
					activity.startActivityForResult(intentForOfferWallActivity, mCurrencyRequestCode);
				}
			}
		});
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// IActivityResultListener interface
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the offer wall activity returns
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (VirtualCurrencyManager.enableLogs)
		{
			Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + ") : onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
			Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		// Results with other request codes are ignored. When the offer wall closes, the balance is
		// refreshed first and then the manager is told the wall was closed.
		if (requestCode==mCurrencyRequestCode)
		{
			requestCurrencyUpdate();
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}

	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// SponsorpayCurrencyUpdateListener interface
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Received delta of coins update from the SponsorPay currency server
	 * 	   		 
	 * @param response received successful response from the SponsorPay currency server
	 */
	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response)
	{
		if (VirtualCurrencyManager.enableLogs)
		{
			Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onSPCurrencyDeltaReceived(" + response.getDeltaOfCoins() + ")");
			Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		
		// Math.round turns the delta into a whole number before the cast to int. For example, 2.5
		// becomes 3, 0.4 becomes 0 and is not reported, and negative deltas are never reported.
		int delta = (int)Math.round(response.getDeltaOfCoins());
		if (delta > 0)
		{
			VirtualCurrencyManager.fireOnCoinsEarned(mModuleIdentifier, delta);
		}
	}
	
	/**
	 * Received error from the SponsorPay currency server
	 * 	   		 
	 * @param response received error response from the SponsorPay currency server
	 */
	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response)
	{
		// Server errors are only logged, and only when logging is enabled; no event reaches
		// VirtualCurrencyManager.
		if (VirtualCurrencyManager.enableLogs)
		{
			Log.i("VirtualCurrencyManager", "VirtualCurrencyBackendSponsorpay(" + mModuleIdentifier + "): onSPCurrencyServerError(" + response.getErrorMessage() + ")");
			Log.i("VirtualCurrencyManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
	}
}
