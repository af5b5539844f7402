/*
 * Stand-in for Google Play Games services' status codes (com.google.android.gms.games.GamesStatusCodes):
 * STATUS_OK, which the project checks, and the refusals of the turn-based stand-in.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	/** The match is unknown to the service. */
	public static final int STATUS_MATCH_NOT_FOUND = 6506;
	/** The match is not active (complete, canceled) for what was asked. */
	public static final int STATUS_MATCH_ERROR_INACTIVE_MATCH = 6501;
	/** The caller or the named participant can't do that now (not their turn, left, finished, unknown). */
	public static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 6502;
	/** The match already has a rematch, or isn't complete. */
	public static final int STATUS_MATCH_ERROR_ALREADY_REMATCHED = 6505;
	/** An invited player isn't known to the service. */
	public static final int STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION = 6004;

	private GamesStatusCodes() {
	}
}
