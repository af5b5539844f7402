/*
 * Defines the operations a social gaming backend must provide: setup and teardown, sign-in,
 * quests, achievements, leaderboards, requests and player images. Every method returns void, so
 * results come back separately; the Google Play score code, for instance, reports through
 * SocialGamingManager events.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public abstract class SocialGamingBackend {

	// --- Methods ---	
	public abstract void init(final String moduleIdentifier, final HashMap<String, String> properties);

	public abstract void dispose();

	public abstract void login();
	public abstract void logout();

	public abstract void sendQuestEvent(String eventIdentifier, int count);
	public abstract void getQuests();
	public abstract void showQuests();
	public abstract void showQuest(final String questIdentifier);
	public abstract void acceptQuest(final String questIdentifier);
	public abstract void claimQuest(final String questIdentifier, final String rewardIdentifier);

	public abstract void requestAchievements();
	public abstract void unlockAchievement(final String achievementIdentifier);
	/**
	 * Progress is given as a count and its maximum, parallel to the currentProgress and
	 * totalProgress fields of SocialGamingAchievement.
	 */
	public abstract void setAchievementProgress(final String achievementIdentifier, final int numProgress, final int maxProgress);

	public abstract void showAchievements();

	/**
	 * Leaderboard identifiers here are the game's own names; the Google Play implementation maps
	 * them to service ids and reports results under the original name.
	 */
	public abstract void requestScores(final String leaderboardIdentifier, final SocialGamingManager.LeaderboardContext localPlayerContext, final SocialGamingManager.LeaderboardTimescope timespan, final boolean includeLocalPlayer);
	public abstract void showLeaderboard(final String leaderboardIdentifier, final SocialGamingManager.LeaderboardContext localPlayerContext, final SocialGamingManager.LeaderboardTimescope timespan);
	public abstract void sendScore(final String leaderboardIdentifier, final long score);

	public abstract void sendRequest(final int requestType, byte[] message, byte[] imageBytes, final String recipientIdentifier);
	public abstract void getRequests(boolean pullRequestListFromServer);
	public abstract void showRequests();
	public abstract void acceptRequest(String requestIdentifier);
	public abstract void dismissRequest(String requestIdentifier);

	public abstract void requestImage(String playerIdentifier, String imageUri, int expectedFileSize);
}
