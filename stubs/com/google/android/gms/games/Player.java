/*
 * Stand-in for Play Games' Player (see PlayGames): a player's id, display name and avatar.
 */
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
	private final String playerId;
	private final String displayName;
	private final Uri iconImageUri;

	public Player(String playerId, String displayName, Uri iconImageUri) {
		this.playerId = playerId;
		this.displayName = displayName;
		this.iconImageUri = iconImageUri;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Uri getIconImageUri() {
		return iconImageUri;
	}
}
