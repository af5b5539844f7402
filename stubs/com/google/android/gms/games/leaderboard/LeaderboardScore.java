/*
 * Stand-in for Play Games' LeaderboardScore (see com.google.android.gms.games.PlayGames): one submitted score.
 */
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
	public final String leaderboardId;
	/**
	 * The submit time is a bare field here. Play Games gives it through getTimestampMillis.
	 */
	public final long timestamp;
	private final Player holder;
	private final long rawScore;

	public LeaderboardScore(String leaderboardId, Player holder, long rawScore, long timestamp) {
		this.leaderboardId = leaderboardId;
		this.holder = holder;
		this.rawScore = rawScore;
		this.timestamp = timestamp;
	}

	public Player getScoreHolder() {
		return holder;
	}

	public Uri getScoreHolderIconImageUri() {
		return holder.getIconImageUri();
	}

	public long getRawScore() {
		return rawScore;
	}
}
