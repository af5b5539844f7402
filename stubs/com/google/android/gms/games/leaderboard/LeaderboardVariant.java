/*
 * Stand-in for Play Games' LeaderboardVariant constants (see com.google.android.gms.games.PlayGames): the
 * collections and time spans a leaderboard is read in.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;

	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;

	private LeaderboardVariant() {
	}
}
