/*
 * Mutable per-achievement record: fixed identity and type, plus step, unlock and pending fields,
 * with clear resetting progress.
 */
package com.hg.framework.manager;

public class SocialGamingAchievement {
	
	public enum AchievementType {
		DEFAULT,
		INCREMENTAL
	}
	
	public final String achievementId;
	public final String displayName;
	public final AchievementType type;
	public int currentSteps;
	public int totalSteps;
	public boolean unlocked;
	public int revealedCount;
	public AchievementType currentType;
	public int pendingSteps;

	public SocialGamingAchievement (String achievementId, String displayName, AchievementType type, int totalSteps) {
		this.achievementId = achievementId;
		this.displayName = displayName;
		this.type = type;
		this.totalSteps = totalSteps;
		clear();
	}
	
	/**
	 * Sets steps to -1 rather than 0, so a cleared achievement differs from one with zero steps;
	 * revealedCount, currentType and pendingSteps keep their values.
	 */
	public void clear () {
		currentSteps = -1;
		unlocked = false;
	}

}
