/*
 * Stand-in for Google Play Games services' room configuration
 * (com.google.android.gms.games.multiplayer.realtime.RoomConfig): only its auto-match criteria,
 * which turn-based match configurations take as well.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public class RoomConfig {
	public static final String KEY_MIN_PLAYERS = "min_automatch_players";
	public static final String KEY_MAX_PLAYERS = "max_automatch_players";
	public static final String KEY_EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(KEY_MIN_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(KEY_MAX_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong(KEY_EXCLUSIVE_BIT_MASK, exclusiveBitMask);
		return criteria;
	}
}
