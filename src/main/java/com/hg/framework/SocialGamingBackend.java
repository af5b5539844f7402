package com.hg.framework;

/**
 * A SocialGamingBackend provides all platform specific access
 * to achievements, scores, requests, etc.
 */
public interface SocialGamingBackend {

	/** Initialize the backend */
	public void init();

	/** Dispose of the backend */
	public void dispose();

	/** Log into the social network service */
	public void login();

	/** Logs out of the social network service */
	public void logout();

	/**
	 * Shows the achievements UI.
	 */
	public void showAchievements();

	/**
	 * Display scoreboard.
	 * 
	 * @param scoreIdentifier Identifier of score.
	 * @param context The context in which the score should be loaded. See {@link SocialGamingScore.Context Social Gaming Score Context}.
	 * @param timescope The timeframe of the score. See {@link SocialGamingScore.Timescope Social Gaming Score Timescope}.
	 */
	public void showLeaderboard(String scoreIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope);

	/**
	 * Requests the logged in players stored achievements.
	 */
	public void requestAchievements();

	/**
	 * Requests an image.
	 * 
	 * @param imageIdentifier Identifier of the image
	 * @param type The type of the image. See {@link SocialGamingManager.ImageRequestType}.
	 * @param playerIdentifier Identifier of the player
	 */
	public void requestImage(String imageIdentifier, SocialGamingManager.ImageRequestType type, String playerIdentifier);

	/**
	 * Sets an achievement's progress.
	 * 
	 * @param achievementIdentifier Internal achievement identifier.
	 * @param currentProgress Current progress of the achievement.
	 * @param totalProgress Total progress of the achievement.
	 * @param isUnlocked Flag, indicates if the achievement is already been completed.
	 */
	public void setAchievementProgress(String achievementIdentifier, int currentProgress, int totalProgress, boolean isUnlocked);

	/**
	 * Unlocks an achievement.
	 * 
	 * @param achievementIdentifier Internal identifier of the achievement.
	 * @param immediate Flag whether the achievement should be posted immediately.
	 */
	public void unlockAchievement(String achievementIdentifier, boolean immediate);

	/**
	 * Sends a score.
	 * 
	 * @param scoreIdentifier Identifier of score.
	 * @param score Amount of points.
	 */
	public void sendScore(String scoreIdentifier, long score);

	/**
	 * Requests scores.
	 * 
	 * @param scoreIdentifier Identifier of score.
	 * @param context The context in which the score should be loaded. See {@link SocialGamingScore.Context Social Gaming Score Context}.
	 * @param timeframe The timeframe of the score. See {@link SocialGamingScore.Timescope Social Gaming Score Timescope}.
	 * @param createPlayersOnScoreReceived Flag that determines whether or not the local player
	 * is included in the list.
	 */
	public void requestScores(String scoreIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timeframe, boolean createPlayersOnScoreReceived);

	/**
	 * See {@link SocialGamingManager#sendQuestEvent(String, int) SocialGamingManager.sendQuestEvent()} for documentation.
	 */
	public void sendQuestEvent(String quest, int amount);

	/**
	 * See {@link SocialGamingManager#loadQuests() SocialGamingManager.loadQuests()} for documentation.
	 */
	public void loadQuests();

	/**
	 * See {@link SocialGamingManager#showQuests(String) SocialGamingManager.showQuests()} for documentation.
	 */
	public void showQuests(String questIdentifier);

	/**
	 * See {@link SocialGamingManager#acceptQuest(String) SocialGamingManager.acceptQuest()} for documentation.
	 */
	public void acceptQuest(String questIdentifier);

	/**
	 * See {@link SocialGamingManager#claimQuest(String, String) SocialGamingManager.ClaimQuest()} for documentation.
	 */
	public void claimQuest(String milestoneIdentifier, String questIdentifier);

	/**
	 * See {@link SocialGamingManager#showRequests() SocialGamingManager.showRequests()} for documentation.
	 */
	public void showRequests();

	/**
	 * See {@link SocialGamingManager#sendRequest() SocialGamingManager.sendRequest()} for documentation.
	 */
	public void sendRequest(SocialGamingRequest.RequestType requestType, byte[] requestData, byte[] notificationIconData, String notificationText);

	/**
	 * See {@link SocialGamingManager#getRequests() SocialGamingManager.getRequests()} for documentation.
	 */
	public void getRequests(boolean received);

	/**
	 * See {@link SocialGamingManager#acceptRequest() SocialGamingManager.acceptRequest()} for documentation.
	 */
	public void acceptRequest(String requestIdentifier);

	/**
	 * See {@link SocialGamingManager#dismissRequest() SocialGamingManager.dismissRequest()} for documentation.
	 */
	public void dismissRequest(String requestIdentifier);
}
