/*
 * Stand-in for Google Play Games services' multiplayer extras
 * (com.google.android.gms.games.multiplayer.Multiplayer): the result extras of the
 * opponent-selection screen (auto-match bounds) and of the inbox screen (the chosen match).
 */
package com.google.android.gms.games.multiplayer;

public interface Multiplayer {
	String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	String EXTRA_TURN_BASED_MATCH = "turn_based_match";
}
