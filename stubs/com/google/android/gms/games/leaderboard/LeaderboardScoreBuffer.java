/*
 * Stand-in for Play Games' LeaderboardScoreBuffer (see com.google.android.gms.games.PlayGames): the scores a load
 * gave.
 */
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
	private List<LeaderboardScore> items;

	public LeaderboardScoreBuffer(List<LeaderboardScore> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public LeaderboardScore get(int position) {
		return items.get(position);
	}

	public void close() {
		items = null;
	}
}
