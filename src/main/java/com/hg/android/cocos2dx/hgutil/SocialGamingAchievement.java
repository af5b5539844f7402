/*
 * Holds one achievement's state: its identifier, progress out of a total, and whether it is
 * unlocked; only the identifier is fixed after construction.
 */
package com.hg.android.cocos2dx.hgutil;

public class SocialGamingAchievement
{	
	public int currentProgress;
	public int totalProgress;
	public boolean isUnlocked;
	public final String achievementIdentifier;

	public SocialGamingAchievement(String achievementIdentifier, int currentProgress, int totalProgress, boolean isUnlocked) {
		this.achievementIdentifier = achievementIdentifier;
		this.currentProgress = currentProgress;
		this.totalProgress = totalProgress;
		this.isUnlocked = isUnlocked;
	}
}
