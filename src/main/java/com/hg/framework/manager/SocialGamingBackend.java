/*
 * Declares the operations a social gaming service implementation must provide: session login and
 * logout, achievement listing, progress and unlocking, score submission and leaderboard queries,
 * image requests, and the built-in achievement and leaderboard screens.
 */
package com.hg.framework.manager;

public interface SocialGamingBackend {
	
	public void dispose();
	
	public void init();
	
	public void login ();
	
	public void logout();
	
	public void requestAchievements();
	
	public void requestImage (final String imageId, final SocialGamingManager.ImageRequestType type, final String size);
	
	public void requestScores (final String leaderboardId, final SocialGamingScore.Context context, final SocialGamingScore.Timescope timescope, final boolean friendsOnly);
	
	public void sendScore (final String leaderboardId, final long value);
	
	public void setAchievementProgress (final String achievementId, final int relativeIncrease, final boolean local);
	
	public void showAchievements();

	public void showLeaderboard (final String leaderboardId, final SocialGamingScore.Context context, final SocialGamingScore.Timescope timescope);

	public void unlockAchievement (final String achievementId, final boolean local);

}
