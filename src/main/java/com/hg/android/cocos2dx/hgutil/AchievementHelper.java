package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class for the {@link SocialGamingBackendGooglePlay} that
 * encapsulates all achievement specific methods.
 */
public class AchievementHelper {

	private class CachedAchievmentCall {
		private final String mAchievementId;
		private final int mSteps;
		private final int mTotalSteps;

		public CachedAchievmentCall(String achievementId, int steps,
				int totalSteps) {
			mAchievementId = achievementId;
			mSteps = steps;
			mTotalSteps = totalSteps;
		}

		public void execute() {
			setAchievementProgress(mAchievementId, mSteps, mTotalSteps);
		}
	}

	private class GooglePlayAchievement extends SocialGamingAchievement {

		/**
		 * Type of GooglePlayAchievement. Can be 
		 * {@link Achievement#TYPE_STANDARD} 
		 * or {@link Achievement#TYPE_INCREMENTAL}
		 */
		private int mAchievementType;

		/**
		 * Creates a new GooglePlayAchievement
		 * that wraps the specified Achievement.
		 * @param achievement the achievement to wrap.
		 * @param currentProgress Current progress towards the achievement.
		 * @param totalProgress Total progress towards the achievement.
		 */
		public GooglePlayAchievement(Achievement achievement, int currentProgress, int totalProgress) {
			super(getOriginalAchievementId(achievement.getAchievementId()), currentProgress, totalProgress, achievement.getState() == Achievement.STATE_UNLOCKED);

			mAchievementType = achievement.getType();
		}

		/**
		 * Returns the SocialGaming achievement id of this achievement.
		 * @return the SocialGaming achievement id
		 */
		public String getAchievementId() {
			return achievementIdentifier;
		}

		/**
		 * Returns type of GooglePlayAchievement. Can be 
		 * {@link Achievement#TYPE_STANDARD} 
		 * or {@link Achievement#TYPE_INCREMENTAL}
		 * @return type of GooglePlayAchievement
		 */
		public int getAchievementType() {
			return mAchievementType;
		}
	}

	/**
	 * Reference to the {@link SocialGamingBackendGooglePlay}.
	 */
	private SocialGamingBackendGooglePlay mBackend;

	/**
	 * Whether the achievement cache is loaded and therefore ready for use.
	 */
	private boolean mAchievementCacheLoaded = false;

	/**
	 * Achievement cache that holds the downloaded achievement data.
	 */
	private ArrayList<SocialGamingAchievement> mAchievementCache = null;

	/**
	 * List of cached setAchievementProgress Calls that have yet to be
	 * executed.
	 */
	private ArrayList<CachedAchievmentCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievmentCall>();

	/**
	 * Whether a requestAchievements call is pending.
	 */
	private boolean mHasPendingRequestAchievementCall = false;

	/**
	 * Mapping of SocialGaming achievement ids to GooglePlay achievement ids.
	 */
	private HashMap<String, String> mAchievementMappings = new HashMap<String, String>();

	/**
	 * Creates a new instance of {@link AchievementHelper} for the given
	 * {@link SocialGamingBackendGooglePlay} using the given <i>properties</i>.
	 * After creation, the class is ready for use and all other achievement
	 * related calls can be made.
	 * 
	 * @param backend
	 *            {@link SocialGamingBackendGooglePlay}.
	 * @param properties
	 *            Properties driving the functionality of this
	 *            {@link AchievementHelper}.
	 */
	public AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> properties) {
		mBackend = backend;

		if (SocialGamingManager.enableLogs)
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier()
					+ "): Achievement Mappings:");

		// read achievement mappings
		for (String property : properties.keySet()) {
			if (property.contains("googleplay.map.achievement.")) {
				int propertyKeyLength = "googleplay.map.achievement.".length();

				int propertyKeyIdx = property.indexOf("googleplay.map.achievement.");

				String gameId = Utility.getStringProperty(mBackend.getModuleIdentifier()+"."+property.substring(propertyKeyIdx), properties, true, null);
				if (gameId != null) {
					// put achievement mapping
					String saId = property.substring(propertyKeyIdx + propertyKeyLength);
					mAchievementMappings.put(saId, gameId);

					if (SocialGamingManager.enableLogs)
						Log.i("SocialGamingManager", "    " + saId + " -> " + gameId);
				}
			}
		}
	}

	/**
	 * Generates and initializes the {@link #mAchievementCache} before it can be
	 * used with achievement related calls. This will request all achievements
	 * from Google Play, which is required before further data can be accessed.
	 */
	private void generateAchievementCache() {

		// initialize empty cache
		final ArrayList<SocialGamingAchievement> cache = new ArrayList<SocialGamingAchievement>();
		mAchievementCache = cache;

		// request achievements from Google Play
		Games.Achievements.load(mBackend.getApiClient(), true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {

			@Override
			public void onResult(Achievements.LoadAchievementsResult result) {

				if (SocialGamingManager.enableLogs) {
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onAchievementsLoaded()");
					Log.i("SocialGamingManager", "    StatusCode: " + result.getStatus().getStatusCode());
					Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				int statusCode = result.getStatus().getStatusCode();
				AchievementBuffer achievementBuffer = result.getAchievements();

				// check if the cache was cleared or replaced while the
				// achievement query was still running
				if (mAchievementCache != cache) {
					// release buffer and abort
					achievementBuffer.close();
					return;
				}

				// check result code to see if achievements are read correctly
				if (statusCode == GamesStatusCodes.STATUS_OK) {

					// get achievement count
					int numAchievements = achievementBuffer.getCount();

					if (SocialGamingManager.enableLogs)
						Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): AchievementCount: " + numAchievements);

					String achievementIdentifier = null;
					String achievementName = null;
					int  achievementState = Achievement.STATE_HIDDEN;
					
					// iterate over all achievements
					for (int i = 0; i < numAchievements; i++) {
						Achievement googleAchievement = achievementBuffer.get(i);

						GooglePlayAchievement socialMediaAchievement = null;
						achievementIdentifier = googleAchievement.getAchievementId();
						achievementName = googleAchievement.getName();
						achievementState = googleAchievement.getState();

						// check if incremental achievement
						// (needs current progress)
						if (googleAchievement.getType() == Achievement.TYPE_INCREMENTAL) {
							
							int currentSteps = googleAchievement.getCurrentSteps();
							int totalSteps = googleAchievement.getTotalSteps();
							socialMediaAchievement = new GooglePlayAchievement(googleAchievement, currentSteps, totalSteps);

							if (SocialGamingManager.enableLogs)
								Log.i("SocialGamingManager", "    Incremental Achievement: " + achievementName + " (" + achievementIdentifier + ") "
										+ "Progress: " + currentSteps + "/" + totalSteps + " State: " + achievementState);

						} else { // standard achievement

							// create standard achievement
							boolean achievementUnlocked = achievementState == Achievement.STATE_UNLOCKED;
							socialMediaAchievement = new GooglePlayAchievement(googleAchievement, achievementUnlocked ? 1 : 0, 1);

							if (SocialGamingManager.enableLogs)
								Log.i("SocialGamingManager", "    Standard Achievement: " + achievementName + " (" + achievementIdentifier + ") "
										+ "State: " + achievementState);
						}

						// check if already unlocked
						socialMediaAchievement.isUnlocked = achievementState == Achievement.STATE_UNLOCKED;

						// add achievement to cache
						mAchievementCache.add(socialMediaAchievement);

					}

					// cache is ready for use
					mAchievementCacheLoaded = true;

					// execute pending calls
					for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); i++)
						mPendingSetAchievementProgressCalls.get(i).execute();

					// flush pending call queue
					mPendingSetAchievementProgressCalls.clear();

					// fire pending requestAchievement call
					if (mHasPendingRequestAchievementCall)
						requestAchievements();

					// flush pending call flag
					mHasPendingRequestAchievementCall = false;

				} else {
					// allow the next call to load the cache again
					mAchievementCache = null;
				}

				// release buffer
				achievementBuffer.close();
			}
		});
	}

	/**
	 * Returns the mapped Google Play achievementId for the specified
	 * SocialGaming achievementId.
	 * 
	 * @return the mapped Google Play achievementId for the specified
	 *         SocialGaming achievementId
	 */
	private String getMappedAchievmentId(String achievementId) {
		String mappedId = mAchievementMappings.get(achievementId);
		if (mappedId != null)
			achievementId = mappedId;
		return achievementId;
	}

	/**
	 * Performs a reverse look up of the mapped achievement id for the specified
	 * Google Play achievementId.
	 * 
	 * @return the mapped SocialGaming achievementId for the
	 *         specified Google Play achievementId
	 */
	private String getOriginalAchievementId(String googleAchievementId) {
		// reverse look up of achievement id
		for (String saId : mAchievementMappings.keySet()) {
			String socialGamingAchievementID = saId;
			if (mAchievementMappings.get(socialGamingAchievementID).equals(googleAchievementId))
				return socialGamingAchievementID;
		}
		return googleAchievementId;
	}

	/**
	 * Clears the achievement cache, resetting all cache related data.
	 */
	public void clearAchievementCache() {
		mBackend.assertUIThread();
		mAchievementCache = null;
		mAchievementCacheLoaded = false;
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}

	/**
	 * Requests the player's achievements. The received achievements are
	 * reported to the {@link SocialGamingManager} once the cache is loaded.
	 */
	public void requestAchievements() {

		if (!mAchievementCacheLoaded) {
			// cache is not ready yet, so store the request by flagging it as
			// pending
			mHasPendingRequestAchievementCall = true;
			// initialize cache
			if (mAchievementCache == null)
				generateAchievementCache();
		} else {
			// fire event to notify client
			SocialGamingManager.fireOnReceivedAchievements(mBackend.getModuleIdentifier(), mAchievementCache);
		}
	}

	/**
	 * Sets the progress for an achievement.
	 * 
	 * @param achievementId
	 *            ID of the achievement to update.
	 * @param numSteps
	 *            the current value of the achievement.
	 * @param maxSteps
	 *            the maximum value of the achievement.
	 */
	public void setAchievementProgress(String achievementId, int numSteps, int maxSteps) {

		// check if cache is available
		if (!mAchievementCacheLoaded) {
			// store the request until the achievement cache is ready
			mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, numSteps, maxSteps));

			// generate achievement cache
			if (mAchievementCache == null)
				generateAchievementCache();

			return;
		}

		// map the achievementId
		String mappedAchievementId = getMappedAchievmentId(achievementId);

		// get achievement cache size
		int achievementCacheSize = mAchievementCache.size();

		// iterate over all achievements to find the given one
		for (int i = 0; i < achievementCacheSize; i++) {
			GooglePlayAchievement cachedAchievement = (GooglePlayAchievement) mAchievementCache.get(i);

			// get interpolated completion steps, if achievement progress max
			// steps differ
			int numInterpolatedSteps = numSteps;
			if (maxSteps != cachedAchievement.totalProgress)
				numInterpolatedSteps = (int) ((((float) numSteps) / ((float) maxSteps)) * cachedAchievement.totalProgress);

			// check if the achievement IDs are the same
			if (achievementId.equals(cachedAchievement.getAchievementId())) {

				// skip if the corresponding GooglePlay Achievement is already
				// unlocked
				if (cachedAchievement.isUnlocked) {
					// fire achievement submit event
					SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
					return;
				}

				// check if achievement is standard or incremental
				int achievementType = cachedAchievement.getAchievementType();
				switch (achievementType) {
				case Achievement.TYPE_STANDARD:

					// fire achievement submit event
					SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

					// check if completed
					if (numSteps >= maxSteps) {

						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.unlock()");
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    AchievementID: " + achievementId);
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    Google AchievementID: " + mappedAchievementId);
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());

						// unlock achievement
						cachedAchievement.isUnlocked = true;
						Games.Achievements.unlock(mBackend.getApiClient(), mappedAchievementId);

						// fire achievement unlocked event
						SocialGamingManager.fireOnAchievementEarned(mBackend.getModuleIdentifier(), achievementId);
					}
					return;

				case Achievement.TYPE_INCREMENTAL:

					// fire achievement submit event
					SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

					// set new achievement progress
					if (numInterpolatedSteps > cachedAchievement.currentProgress) {

						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.increment()");
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    AchievementID: " + achievementId);
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    Google AchievementID: " + mappedAchievementId);
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    NumSteps: " + numSteps);
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    NumInterpolatedSteps: " + numInterpolatedSteps);
						if (SocialGamingManager.enableLogs)
							Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());

						// update achievement in Google Play
						Games.Achievements.setSteps(mBackend.getApiClient(), mappedAchievementId, numInterpolatedSteps);

						// update cache value
						cachedAchievement.currentProgress = numInterpolatedSteps;

						// check if achievement is completed
						if (numSteps >= maxSteps) {
							cachedAchievement.isUnlocked = true;

							// fire achievement unlocked event
							SocialGamingManager.fireOnAchievementEarned(mBackend.getModuleIdentifier(), achievementId);
						}

					}
					return;
				}

				// fire achievement submit event
				SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

				// the given achievement was found
				return;
			}
		}

		// the given achievement was not found in the cache
		return;
	}

	/**
	 * Shows the achievement UI.
	 */
	public void showAchievements() {
		Intent intent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());
		int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		Application.getInstance().startActivityForResult(intent, requestCode);
	}

	/**
	 * Unlocks the achievement for the player.
	 * 
	 * @param achievementId
	 *            id of the achievement to unlock.
	 */
	public void unlockAchievement(String achievementId) {
		// setting 1 of 1 steps will update standard achievements as unlocked
		// and incremental achievements get maxed
		setAchievementProgress(achievementId, 1, 1);
	}

}
