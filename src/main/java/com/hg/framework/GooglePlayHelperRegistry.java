/*
 * Shares one GameHelper among all Google Play listeners. getInstance builds the singleton lazily.
 * init reads the app's manifest meta-data to pick the clients to request, registers two
 * activity-result codes and the lifecycle listener, then sets up and starts the helper. Each
 * GameHelper event is fanned out to every registered listener. Activity start, stop and result
 * calls are forwarded to the helper while it exists. When the last listener unregisters, dispose
 * stops the helper, undoes every registration and clears the singleton, so the next getInstance
 * builds a fresh one.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.games.GameHelper;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayHelperRegistry implements GameHelper.GameHelperListener, IActivityLifecycleListener, IActivityResultListener {

	/**
	 * These flags are read only in init, so they must be set before the first getInstance. They
	 * force a client request even when the manifest has no matching app id.
	 */
	public static boolean requestGamesApi = false;
	public static boolean requestCloudApi = false;
	private static GooglePlayHelperRegistry instance = null;
	private GameHelper game_helper = null;
	private List<GameHelper.GameHelperListener> listeners = new ArrayList<GameHelper.GameHelperListener>();
	private int handleErrorResultCode = 0;
	private int unusedResultCode = 0;
	
	private GooglePlayHelperRegistry() {
	}
	
	public static GooglePlayHelperRegistry getInstance() {
		if (instance == null) {
			instance = new GooglePlayHelperRegistry();
			instance.init();
		}
		return instance;
	}
	
	private void init() {
		int request_clients = 0;
		Activity activity = FrameworkWrapper.getActivity();
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (requestGamesApi || checkIfAppIdExists(bundle, "com.google.android.gms.games.APP_ID")) {
				// The flags are ORed together. The games check adds 1 and the appstate check adds
				// 4 and 8, so both together give 13. With neither, the helper gets 0.
				request_clients |= 1;
			}
			if (requestCloudApi || checkIfAppIdExists(bundle, "com.google.android.gms.appstate.APP_ID")) {
				request_clients |= 4;
				request_clients |= 8;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Both codes come from PluginRegistry and are handed to GameHelper, so results for either
		// code reach onActivityResult.
		handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
		unusedResultCode = PluginRegistry.registerActivityResultListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
		game_helper = new GameHelper(activity, request_clients, handleErrorResultCode, unusedResultCode);
		game_helper.setup(this);
		game_helper.onStart(activity);
	}
	
	private boolean checkIfAppIdExists(Bundle bundle, String key) {
		String payload = bundle.getString(key);
		// A missing key and an empty string both count as absent.
		return (payload != null && payload.equals("") == false);
	}
	
	private void dispose() {
		if (game_helper != null) {
			game_helper.onStop();
			game_helper = null;
		}
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
		PluginRegistry.unregisterActivityResultListener(unusedResultCode);
		instance = null;
	}
	
	public int getHandleErrorResultCode() {
		return handleErrorResultCode;
	}
	
	public int getUnusedResultCode() {
		return unusedResultCode;
	}
	
	public GameHelper register(GameHelper.GameHelperListener listener) {
		// A listener that joins after sign-in has already happened gets onSignInSucceeded at once,
		// before it is added to the list, so it does not miss the event.
		if (game_helper.isSignedIn()) {
			listener.onSignInSucceeded(game_helper);
		}
		listeners.add(listener);
		return game_helper;
	}
	
	public void unregister(GameHelper.GameHelperListener listener) {
		listeners.remove(listener);
		// Removing the last listener tears the whole registry down. A later getInstance runs init
		// again and registers new result codes.
		if (listeners.size() == 0) {
			dispose();
		}
	}
	
	@Override
	public void onSignInSucceeded(GameHelper helper) {
		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onSignInSucceeded(helper);
		}
	}
	
	@Override
	public void onSignInFailed() {
		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onSignInFailed();
		}
	}
	
	@Override
	public void onSignOut() {
		// Listeners are told that play services will stop before they see onSignOut.
		onPlayServicesWillStop();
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
	public void onCreate() {
	}

	@Override
	public void onStart() {
		if (game_helper != null) {
			game_helper.onStart(FrameworkWrapper.getActivity());
		}
	}
	
	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
		// game_helper is null after dispose, so a stop arriving later does nothing.
		if (game_helper != null) {
			onPlayServicesWillStop();
			game_helper.onStop();
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (game_helper != null) {
			game_helper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onPlayServicesWillStop() {
		for (GameHelper.GameHelperListener listener : listeners) {
			listener.onPlayServicesWillStop();
		}
	}

}
