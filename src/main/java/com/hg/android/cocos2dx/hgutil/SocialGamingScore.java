/*
 * Immutable leaderboard entry; fireOnReceivedScores forwards only playerIdentifier and score,
 * never playerName.
 */
package com.hg.android.cocos2dx.hgutil;

public class SocialGamingScore {
	public final String playerIdentifier;
	public final String playerName;
	public final long score;

	public SocialGamingScore(String playerIdentifier, String playerName, long score) {
		this.playerIdentifier = playerIdentifier;
		this.playerName = playerName;
		this.score = score;
	}
}
