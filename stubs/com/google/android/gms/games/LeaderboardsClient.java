/*
 * Stand-in for Play Games v2's LeaderboardsClient (see PlayGames). It keeps every score the code submits, with the
 * time it came in (SystemClock.elapsedRealtime, the device's clock), and ranks each player's best score of the
 * leaderboard within the time span asked for. This stand-in knows no friends: the social collection holds the
 * signed-in player alone. The leaderboard screens are intents that the caller starts for a result.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Every score submitted, in order. */
	private static final List<LeaderboardScore> SUBMITTED = new ArrayList<LeaderboardScore>();

	public static class LeaderboardScores {
		private final LeaderboardScoreBuffer scores;

		LeaderboardScores(LeaderboardScoreBuffer scores) {
			this.scores = scores;
		}

		public LeaderboardScoreBuffer getScores() {
			return scores;
		}
	}

	public void submitScore(String leaderboardId, long score) {
		if (PlayGames.signedIn != null) {
			SUBMITTED.add(new LeaderboardScore(leaderboardId, PlayGames.signedIn, score, SystemClock.elapsedRealtime()));
		}
	}

	public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		return PlayGames.call(() -> {
			long now = SystemClock.elapsedRealtime();
			long from = span == LeaderboardVariant.TIME_SPAN_DAILY ? now - DAY
					: span == LeaderboardVariant.TIME_SPAN_WEEKLY ? now - 7 * DAY : Long.MIN_VALUE;
			String me = PlayGames.signedIn.getPlayerId();
			Map<String, LeaderboardScore> best = new LinkedHashMap<String, LeaderboardScore>();
			for (LeaderboardScore s : SUBMITTED) {
				String holder = s.getScoreHolder().getPlayerId();
				if (!s.leaderboardId.equals(leaderboardId) || s.timestamp < from
						|| (leaderboardCollection == LeaderboardVariant.COLLECTION_SOCIAL && !holder.equals(me))) {
					continue;
				}
				LeaderboardScore b = best.get(holder);
				if (b == null || s.getRawScore() > b.getRawScore()) {
					best.put(holder, s);
				}
			}
			List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>(best.values());
			ranked.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
			// a window of maxResults around the player's own rank
			int start = Math.max(0, Math.min(ranked.indexOf(best.get(me)) - maxResults / 2, ranked.size() - maxResults));
			List<LeaderboardScore> page = ranked.subList(start, Math.min(ranked.size(), start + maxResults));
			return new AnnotatedData<LeaderboardScores>(new LeaderboardScores(new LeaderboardScoreBuffer(new ArrayList<LeaderboardScore>(page))));
		});
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return PlayGames.call(() -> new Intent(ACTION_SHOW_LEADERBOARD));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return PlayGames.call(() -> new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
	}
}
