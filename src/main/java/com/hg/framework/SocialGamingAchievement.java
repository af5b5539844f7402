package com.hg.framework;

/**
 * A SocialGamingAchievement holds all information for an
 * achievement.
 */
public class SocialGamingAchievement {
	
	/** Internal achievement identifier. */
	public final String achievementIdentifier;
	
	/**
	 * Current progress of the achievement.
	 * Indicates how often the action for the achievement has
	 * been performed so far.
	 */
	public int currentProgress;
	
	/**
	 * Progress of the achievement.
	 * Indicates how often the action for the achievement must
	 * be performed for completion.
	 */
	public int totalProgress;
	
	/** Flag, indicates if the achievement is already been completed. */
	public boolean isUnlocked;
	
	/**
	 * Constructor.
	 * 
	 * @param achievementIdentifier Internal achievement identifier.
	 * @param currentProgress Current progress of the achievement.
	 * @param totalProgress Total progress of the achievement.
	 * @param isUnlocked Flag, indicates if the achievement is already been completed.
	 */
	public SocialGamingAchievement(String achievementIdentifier, int currentProgress, int totalProgress, boolean isUnlocked) {
		this.achievementIdentifier = achievementIdentifier;
		this.currentProgress = currentProgress;
		this.totalProgress = totalProgress;
		this.isUnlocked = isUnlocked;
	}
}
