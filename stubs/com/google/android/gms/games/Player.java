/*
 * Stand-in for Google Play Games services' Player (com.google.android.gms.games.Player): a signed-in
 * user of the games service. Only the members the project calls.
 */
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
	String getPlayerId();

	String getDisplayName();

	Uri getIconImageUri();
}
