package com.hg.framework;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class AchievementHelper {
	// INSTANCES AND ATTRIBUTES
	// =========================================================================
	private SocialGamingBackendGooglePlay mBackend;
	private boolean mEnableDebugLogs = false;

	// achievement cache and pending achievment calls
	private boolean mAchievementCacheLoaded = false;
	private ArrayList<SocialGamingAchievement> mAchievementCache = null;
	private ArrayList<CachedAchievmentCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievmentCall>();
	private boolean mHasPendingRequestAchievementCall = false;
	
	// achievement mapping from internal IDs to google play Ids
	private HashMap<String, String> mAchievementMappings = new HashMap<String, String>();
	
	/**
	 * CONSTRUCTOR 
	 * @param backend for the backward reference to the {@link SocialGamingBackendGooglePlay} instance.
	 * @param backendData the backend configuration, scanned for achievement mappings
	 * @param enableDebugLogs whether debug output is logged
	 */
	public AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendData ,boolean enableDebugLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;
		
		if (mEnableDebugLogs) Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Achievement Mappings:");
		// Collect achievement mappings from the backend data of the social gaming backend, in case
		// they are stored there.
		Set<String> backendKeys = backendData.keySet();
		for (String key : backendKeys) {
			if (key.contains("googleplay.map.achievement.")) {
				int keyLen = "googleplay.map.achievement.".length();
				int index = key.indexOf("googleplay.map.achievement.");
				String refKey = key.substring(index);
				String refValue = FrameworkWrapper.getStringProperty(refKey, backendData, null);
				if (refValue != null) {
					String mapKey = key.substring(index + keyLen);
					mAchievementMappings.put(mapKey, refValue);
					if (enableDebugLogs) Log.i("SocialGamingBackend-GooglePlay", "    " + mapKey + " -> " + refValue);
				}
			}
		}
	}
	
	// METHODS
	// =========================================================================
	
	public void clearAchievementCache() {
		mBackend.assertUIThread();
		mAchievementCache = null;
		mAchievementCacheLoaded = false;
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}

	public void unlockAchievement(String achievementId) {
		setAchievementProgress(achievementId, 1, 1);
	}
	
	public void setAchievementProgress(String achievementId, int numSteps, int totalSteps) {
		if (mAchievementCacheLoaded) {
			String googleId = getMappedAchievmentId(achievementId);
			for (int i = 0, n = mAchievementCache.size(); i < n; ++i) {
				GooglePlayAchievement apa = (GooglePlayAchievement) mAchievementCache.get(i);
				if (achievementId.equals(apa.getAchievementId())) {
					if (! apa.isUnlocked) {
						boolean done = false;
						
						switch (apa.getAchievementType()) {
							case Achievement.TYPE_STANDARD: {
								SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
								if (numSteps >= totalSteps) {
									if (mEnableDebugLogs) {
										Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.unlock()");
										Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
										Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + googleId);
										Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
									}
									apa.isUnlocked = true;
									Games.Achievements.unlock(mBackend.getApiClient(), googleId);
									SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
								}
								done = true;
								break;
							}
							case Achievement.TYPE_INCREMENTAL: {
								SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
								if (numSteps > apa.currentProgress) {
									if (mEnableDebugLogs) {
										Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.increment()");
										Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
										Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + googleId);
										Log.i("SocialGamingBackend-GooglePlay", "    NumSteps: " + numSteps);
										Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
									}
									Games.Achievements.setSteps(mBackend.getApiClient(), googleId, numSteps);
									apa.currentProgress = numSteps;
									if (numSteps >= totalSteps) {
										apa.isUnlocked = true;
										SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
									}
								}
								done = true;
								break;
							}
						}
						if (done) {
							return;
						}
					}
					
					// if the achivement has already been unlocked or has an unknown type, we
					// simply notify the manager
					SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
					return;
				}
			}
		} else {
			mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, numSteps, totalSteps));
			if (mAchievementCache == null) {
				// load the cache when setAchievementProgress() was
				// the first call to come in
				generateAchievementCache();
			}
		}
	}

	public void showAchievements() {
		Intent intent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());
		int unusedResultCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		FrameworkWrapper.getActivity().startActivityForResult(intent, unusedResultCode);
	}

	public void requestAchievements() {
		if (! mAchievementCacheLoaded) {
			mHasPendingRequestAchievementCall = true;
			if (mAchievementCache == null) {
				generateAchievementCache();
			}
		} else {
			SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
		}
	}

	// INTERNAL METHODS
	// =========================================================================
	
	private void generateAchievementCache() {
		mAchievementCache = new ArrayList<SocialGamingAchievement>();
		
		// Result handling
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(mBackend.getApiClient(), true);
		result.setResultCallback( new ResultCallback<Achievements.LoadAchievementsResult>() {

			@Override
			public void onResult(Achievements.LoadAchievementsResult result) {
				if (mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onAchievementsLoaded()");
					Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				int statusCode = result.getStatus().getStatusCode();
				AchievementBuffer buffer = result.getAchievements();
				
				// the cache was cleared while the achievements were loading
				if (mAchievementCache == null) {
					buffer.close();
					return;
				}
				
				if (statusCode == GamesStatusCodes.STATUS_OK) {
					// process achievements
					final int num_achievements = buffer.getCount();
					if (mEnableDebugLogs) Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): AchievementCount: " + num_achievements);
					
					for(int i = 0; i < num_achievements; i++) {
						Achievement a = buffer.get(i);
						
						int actualSteps;
						int totalSteps;
						GooglePlayAchievement gpa;
						
						if (a.getType() == Achievement.TYPE_INCREMENTAL) {
							actualSteps = a.getCurrentSteps();
							totalSteps = a.getTotalSteps();
							gpa = new GooglePlayAchievement(a, actualSteps, totalSteps);
							if (mEnableDebugLogs) Log.i("SocialGamingBackend-GooglePlay", "    Incremental Achievement: " + a.getName() + " (" + a.getAchievementId() + ") Progress: " + a.getCurrentSteps() + "/" + a.getTotalSteps() + " State: " + a.getState());
						} else {
							actualSteps = (a.getState() == Achievement.STATE_UNLOCKED) ? 1 : 0;
							totalSteps = 1;
							gpa = new GooglePlayAchievement(a, actualSteps, totalSteps);
							Log.i("SocialGamingBackend-GooglePlay", "    Standard Achievement: " + a.getName() + " (" + a.getAchievementId() + ") State: " + a.getState());
						}
						
						gpa.isUnlocked = (a.getState() == Achievement.STATE_UNLOCKED);
						mAchievementCache.add(gpa);
					}
					
					mAchievementCacheLoaded = true;
					
					// process any pending achievment updates
					for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); ++i) {
						mPendingSetAchievementProgressCalls.get(i).execute();
					}
					mPendingSetAchievementProgressCalls.clear();
					
					if (mHasPendingRequestAchievementCall) {
						requestAchievements();
					}
					mHasPendingRequestAchievementCall = false;
				}

				buffer.close();
			}
			
		});
	}
	
	/**
	 * gets the mapped achievement id. If no mapping exists, the identifier itself is returned.
	 * @param achievementId the achievement ID as used inside the engine
	 */
	private String getMappedAchievmentId(String achievementId) {
		String mappedId = mAchievementMappings.get(achievementId);
		if (mappedId == null) return achievementId;
		
		return mappedId;
	}
	
	/**
	 * gets the original (un-mapped) achievement id, if possible. If no mapped ID
	 * exists, the incoming ID is returned.
	 * @param mappedAchievementId the achievement ID as returned by google play
	 */
	private String getOriginalAchievementId(String mappedAchievementId) {
		Set<String> keySet =  mAchievementMappings.keySet();
		for (String key : keySet) {
			if (mAchievementMappings.get(key).equals(mappedAchievementId)) {
				return key;
			}
		}
		return mappedAchievementId;
	}
	
	// CLASSES
	// =========================================================================
	
	private class CachedAchievmentCall {
		private final String mAchievementId;
		private final int mSteps;
		private final int mTotalSteps;
		
		public CachedAchievmentCall(String achievementId, int steps, int totalSteps) {
			mAchievementId = achievementId;
			mSteps = steps;
			mTotalSteps = totalSteps;
		}
		
		public void execute() {
			AchievementHelper.this.setAchievementProgress(mAchievementId, mSteps, mTotalSteps);
		}
	}
	
	private class GooglePlayAchievement extends SocialGamingAchievement {
		private int mAchievementType;
		
		public GooglePlayAchievement(Achievement a, int currentSteps, int totalSteps) {
			super(getOriginalAchievementId(a.getAchievementId()), currentSteps, totalSteps, a.getState() == Achievement.STATE_UNLOCKED);
			mAchievementType = a.getType();
		}

		public String getAchievementId() {
			return achievementIdentifier;
		}
		
		public int getAchievementType() {
			return mAchievementType;
		}
		
	}
}
