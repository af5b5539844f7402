/*
 * Stand-in for Play Games v2's AchievementsClient (see PlayGames). The game's achievements are what the Play Console
 * would hold: a setting (define); each player's progress is kept from what the code sends. The achievements screen
 * is an intent that the caller starts for a result.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	/** The game's achievements by id, each with no progress. */
	private static final Map<String, Achievement> DEFINED = new LinkedHashMap<String, Achievement>();

	/** Steps reached, by player id and achievement id. */
	private static final Map<String, Integer> STEPS = new HashMap<String, Integer>();

	/** The stand-in's setting: one achievement of the game, as the Play Console defines it. */
	public static void define(String achievementId, String name, int type, int totalSteps) {
		DEFINED.put(achievementId, new Achievement(achievementId, name, type, 0, type == Achievement.TYPE_STANDARD ? 1 : totalSteps));
	}

	public void unlock(String achievementId) {
		Achievement a = DEFINED.get(achievementId);
		if (a != null) {
			reach(a, a.getTotalSteps());
		}
	}

	public void setSteps(String achievementId, int numSteps) {
		Achievement a = DEFINED.get(achievementId);
		if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL) {
			reach(a, Math.min(numSteps, a.getTotalSteps()));
		}
	}

	public Task<Intent> getAchievementsIntent() {
		return PlayGames.call(() -> new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}

	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		return PlayGames.call(() -> {
			ArrayList<Achievement> list = new ArrayList<Achievement>();
			for (Achievement a : DEFINED.values()) {
				list.add(new Achievement(a.getAchievementId(), a.getName(), a.getType(), steps(a), a.getTotalSteps()));
			}
			return new AnnotatedData<AchievementBuffer>(new AchievementBuffer(list));
		});
	}

	private static int steps(Achievement a) {
		Integer steps = STEPS.get(PlayGames.signedIn.getPlayerId() + "/" + a.getAchievementId());
		return steps == null ? 0 : steps;
	}

	/** Progress never goes back; nothing is kept while nobody is signed in. */
	private static void reach(Achievement a, int numSteps) {
		if (PlayGames.signedIn != null && numSteps > steps(a)) {
			STEPS.put(PlayGames.signedIn.getPlayerId() + "/" + a.getAchievementId(), numSteps);
		}
	}
}
