/*
 * Starts loading one player's avatar. When run, it builds the backend's AvatarImageLoadCallback
 * for the backend id, player and keepCache flag, adds it to the backend's pending list, and asks
 * Play Services' ImageManager for the activity to load the parsed URL into that callback.
 */
package com.hg.framework;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.images.ImageManager;

class AvatarRequestRunnable implements Runnable {

	private final MultiplayerBackendGooglePlay backend;
	private final String playerId;
	private final boolean keepCache;
	private final Activity activity;
	private final String avatarUrl;

	AvatarRequestRunnable(MultiplayerBackendGooglePlay backend, String playerId, boolean keepCache, Activity activity, String avatarUrl) {
		this.backend = backend;
		this.playerId = playerId;
		this.keepCache = keepCache;
		this.activity = activity;
		this.avatarUrl = avatarUrl;
	}

	@Override
	public void run() {
		MultiplayerBackendGooglePlay.AvatarImageLoadCallback callback = backend.new AvatarImageLoadCallback(backend.backendId, playerId, keepCache);
		backend.pendingAvatarCallbacks.add(callback);
		ImageManager.create(activity).loadImage(callback, Uri.parse(avatarUrl));
	}

}
