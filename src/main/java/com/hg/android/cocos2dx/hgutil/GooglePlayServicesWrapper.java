package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlayServicesWrapper implements
		GameHelper.GameHelperListener, IActivityLifecycleListener,
		IActivityResultListener {

	/**
	 * Log Tag
	 */
	private static String TAG = "GooglePlayServices";

	/**
	 * Instance of the wrapper
	 */
	private static GooglePlayServicesWrapper instance = null;

	/**
	 * Handle to the helper class
	 */
	private GameHelper game_helper = null;

	/**
	 * List with listeners
	 */
	private List<GameHelper.GameHelperListener> listeners = new ArrayList<GameHelper.GameHelperListener>();

	/**
	 * Private constructor called by getInstance
	 */
	private GooglePlayServicesWrapper() {
	}

	/**
	 * Singleton
	 */
	public static GooglePlayServicesWrapper getInstance() {
		if (instance == null) {
			instance = new GooglePlayServicesWrapper();

			instance.init();

		}

		return instance;
	}

	/** request code sent to the google play services library if a registered activity result listener 
	 * should handle the result. It is obtained from the plugin registry in init.
	 */
	private int handleErrorResultCode = 0;
	public int getHandleErrorResultCode() {
		return handleErrorResultCode;
	}

	private int unusedResultCode = 0;

	public int getUnusedResultCode() {
		return unusedResultCode;
	}

	/**
	 * init the wrapper class and its needed objects
	 */
	private void init() {

		// get the settings

		Activity activity = Cocos2dxActivity
				.getInstance();

		int clients = 0;
		Bundle metaData;
		try {
			ApplicationInfo ai = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			metaData = ai.metaData;

			boolean has_games_id = checkIfAppIdExists(metaData,
					"com.google.android.gms.games.APP_ID");
			if (has_games_id) {
				// games client
				clients = clients | 1;
			}

			// enable app state connection
			boolean has_app_state_id = checkIfAppIdExists(metaData,
					"com.google.android.gms.appstate.APP_ID");
			if (has_app_state_id) {
				// app state and snapshot clients
				clients = clients | 4
						| 8;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		// hook in the activity lifecycle listener
		/**
		 * Register this class twice for activity result handling to obtain
		 * two request codes, which are unregistered again in dispose.
		 */
		handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
		unusedResultCode = PluginRegistry.registerActivityResultListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);

		// create and init the helper
		game_helper = new GameHelper(activity, clients,
				this.handleErrorResultCode, this.unusedResultCode);

		game_helper.setup(this);

		game_helper.onStart(activity);
	}

	/**
	 * Check if the parameter for the google play service is available and
	 * therefore has to be activated
	 * 
	 * @param metaData
	 *            application meta data
	 * @param key
	 *            meta data key of the app id
	 * @return true if the app id is set and not empty
	 */
	private boolean checkIfAppIdExists(Bundle metaData, String key) {
		if (metaData == null) {
			return false;
		}
		String id = metaData.getString(key);

		return id != null && !id.equals("");
	}

	/**
	 * Function to add a listener to the wrapper and in that way to the google
	 * service connection
	 * 
	 * @param listener
	 *            Providing object
	 * 
	 * @return The current game helper
	 */
	public GameHelper attachClient(GameHelper.GameHelperListener listener) {
		// check if a helper is already attached and notify the new listener
		if (game_helper.isSignedIn()) {
			listener.onSignInSucceeded(game_helper);
		}

		// save for status updates
		this.listeners.add(listener);

		return game_helper;
	}

	/**
	 * Detach a client from the game helper class
	 * 
	 * @param listener
	 *            Providing object
	 */
	public void detachClient(GameHelper.GameHelperListener listener) {
		// remove the listener
		this.listeners.remove(listener);

		// check if no listener is attached and cleanup
		if (this.listeners.size() == 0) {
			this.dispose();
		}
	}

	/**
	 * Cleanup the class and remove the components
	 */
	private void dispose() {

		// lets stop the helper if running
		if (game_helper != null) {
			game_helper.onStop();
			game_helper = null;
		}

		// remove the activity life cycle listener
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
		PluginRegistry.unregisterActivityResultListener(unusedResultCode);
		// and jump out of the instance
		instance = null;
	}

	// ***************************************************************************
	// activity result listener handling

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (game_helper != null) {
			game_helper.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ***************************************************************************
	// activity life circle listener handling
	// only onStart/onStop are forwarded to the game helper
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onSignInFailed() {

		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onSignInFailed();
		}
	}

	@Override
	public void onSignInSucceeded(GameHelper pHelper) {

		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onSignInSucceeded(pHelper);
		}
	}

	@Override
	public void onSignOut() {

		this.onPlayServicesWillStop();

		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onSignOut();
		}
	}

	@Override
	public void onClosedUI() {

		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onClosedUI();
		}
	}

	@Override
	public void onPlayServicesWillStop() {

		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onPlayServicesWillStop();
		}
	}

	@Override
	public void onStart() {

		if (game_helper != null) {
			game_helper.onStart(Application.getInstance());
		}
	}

	@Override
	public void onStop() {

		if (game_helper != null) {
			this.onPlayServicesWillStop();

			game_helper.onStop();
		}
	}

}
