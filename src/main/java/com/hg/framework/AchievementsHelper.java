/*
 * Keeps a local copy of the player's Play Games achievements and turns the engine's unlock and
 * progress calls into Play Games unlock and setSteps calls, firing SocialGamingManager events
 * along the way. The copy is built by one asynchronous load. Until that load arrives, progress
 * calls are queued and a request for the list is remembered, and both are replayed when the load
 * completes. Engine ids are mapped to Play Games ids through mappings read from backend data, and
 * loaded entries are stored under the engine id again. clearAchievementCache discards the copy,
 * the queue and the pending request, and a load that finishes after that discards its own result.
 */
package com.hg.framework;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class AchievementsHelper {
	// INSTANCES AND ATTRIBUTES
	// =========================================================================
	private SocialGamingBackendGooglePlay mBackend;
	private boolean mEnableDebugLogs = false;

	// achievement cache and pending achievment calls
	private boolean mAchievementCacheLoaded = false;
	/**
	 * A null list means no load has started or the last one failed. A non-null list while
	 * mAchievementCacheLoaded is false means a load is in flight, which stops a second load from
	 * starting.
	 */
	private ArrayList<SocialGamingAchievement> mAchievementCache = null;
	/**
	 * Calls made before the cache loaded, replayed in arrival order once it has.
	 */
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
	public AchievementsHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendData ,boolean enableDebugLogs) {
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
				// A key such as "x.googleplay.map.achievement.first_win" yields refKey
				// "googleplay.map.achievement.first_win" and map key "first_win". The value is
				// read with refKey, the part from the prefix on, with a null default, and keys
				// with no value are skipped.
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
		// Runs the backend's main-thread check before resetting the shared state.
		mBackend.assertMainThread();
		// Dropping the list reference makes any load still in flight discard its result, because
		// its listener compares against the list it created.
		mAchievementCache = null;
		mAchievementCacheLoaded = false;
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}

	/** When sign-in was successful: (re)load the player's achievements. */
	public void onSignInSuccessful() {
		// Clearing first gives the new load a fresh list, so a load started before sign-in drops
		// its result instead of filling the cache.
		clearAchievementCache();
		generateAchievementCache();
	}

	public void unlockAchievement(String achievementId) {
		// 1 of 1 reaches the total of a standard achievement. An incremental one is scaled from
		// 1/1 to its full total, e.g. 10 of 10, so it unlocks too.
		setAchievementProgress(achievementId, 1, 1);
	}

	/** Sets the steps reached, measured against the achievement's own total. */
	public void setSteps(String achievementId, int numSteps) {
		// A total of 0 is replaced by the cached total in setAchievementProgress, so numSteps
		// counts in the achievement's own units without scaling.
		setAchievementProgress(achievementId, numSteps, 0);
	}
	
	/**
	 * Expects numSteps in units of totalSteps, where a totalSteps of 0 or less means the cached
	 * total. When the cache is loaded, an id with no cached entry returns without firing any
	 * event.
	 */
	public void setAchievementProgress(String achievementId, int numSteps, int totalSteps) {
		if (mAchievementCacheLoaded) {
			// The Play Games calls use the mapped id, while the cache lookup below uses the engine
			// id, because cached entries store the un-mapped one.
			String googleId = getMappedAchievmentId(achievementId);
			for (int i = 0, n = mAchievementCache.size(); i < n; ++i) {
				GooglePlayAchievement apa = (GooglePlayAchievement) mAchievementCache.get(i);
				if (achievementId.equals(apa.getAchievementId())) {
					if (totalSteps <= 0) {
						totalSteps = apa.totalSteps;
					}
					// An entry already unlocked skips the switch and only gets the submitted event
					// below.
					if (! apa.unlocked) {
						boolean done = false;
						
						switch (apa.getAchievementType()) {
							case Achievement.TYPE_STANDARD: {
								SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
								// The cached total of a standard entry is 1, so with the default
								// total any numSteps of 1 or more unlocks; with totalSteps 5, a
								// call with 3 only submits.
								if (numSteps >= totalSteps) {
									if (mEnableDebugLogs) {
										Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.unlock()");
										Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
										Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + googleId);
										Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
									}
									// The flag is set locally at once, so a repeat call takes the
									// already-unlocked path without calling Play Games again.
									apa.unlocked = true;
									achievementsClient().unlock(googleId);
									SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
								}
								done = true;
								break;
							}
							case Achievement.TYPE_INCREMENTAL: {
								if (totalSteps != apa.totalSteps) {
									// Rescales the engine's fraction to the Play Games total,
									// rounding down: 3 of 4 against a total of 10 gives 0.75 * 10
									// = 7.5, sent as 7.
									numSteps = (int) ((float) numSteps / totalSteps * apa.totalSteps);
									totalSteps = apa.totalSteps;
								}
								SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
								// Only forward progress is sent; a value at or below the cached
								// current steps just fires the submitted event. setSteps sends the
								// absolute count, not a delta.
								if (numSteps > apa.currentSteps) {
									if (mEnableDebugLogs) {
										Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.increment()");
										Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
										Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + googleId);
										Log.i("SocialGamingBackend-GooglePlay", "    NumSteps: " + numSteps);
										Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
									}
									achievementsClient().setSteps(googleId, numSteps);
									// Updating the cached count keeps later calls compared against
									// what was last sent.
									apa.currentSteps = numSteps;
									if (numSteps >= totalSteps) {
										apa.unlocked = true;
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
			// The raw arguments are queued so that the replay resolves a 0 total against the
			// loaded entry.
			mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, numSteps, totalSteps));
			// A non-null list means a load is already running, and it will replay this call too.
			// After a failed load the list is null again, so the next call retries the load.
			if (mAchievementCache == null) {
				// load the cache when setAchievementProgress() was
				// the first call to come in
				generateAchievementCache();
			}
		}
	}

	public void showAchievements() {
		achievementsClient().getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				// The backend's code is passed as the request code for the achievements screen.
				int unusedResultCode = mBackend.getActivityResultCode();
				FrameworkWrapper.getActivity().startActivityForResult(intent, unusedResultCode);
			}
		});
	}

	public void requestAchievements() {
		// Before the cache is loaded, the request is only flagged; the load listener answers it
		// once the entries exist.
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
	
	private AchievementsClient achievementsClient() {
		// A client is fetched for the current activity on every use rather than stored.
		return PlayGames.getAchievementsClient(FrameworkWrapper.getActivity());
	}

	private void generateAchievementCache() {
		final ArrayList<SocialGamingAchievement> cache = new ArrayList<SocialGamingAchievement>();
		// The list is also kept in a local, so the listener can tell whether it still belongs to
		// the current cache.
		mAchievementCache = cache;
		
		// Result handling
		achievementsClient().load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {

			@Override
			public void onComplete(Task<AnnotatedData<AchievementBuffer>> result) {
				if (mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onAchievementsLoaded()");
					Log.i("SocialGamingBackend-GooglePlay", "    Successful: " + result.isSuccessful());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				// A failed load leaves buffer null, which takes the failure branch below.
				AchievementBuffer buffer = result.isSuccessful() ? result.getResult().get() : null;
				
				// the cache was cleared or replaced while the achievements were loading
				if (mAchievementCache != cache) {
					if (buffer != null) buffer.close();
					return;
				}
				
				if (buffer != null) {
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
							// Non-incremental entries are stored as 0 or 1 of 1, matching the
							// standard-type check in setAchievementProgress.
							actualSteps = (a.getState() == Achievement.STATE_UNLOCKED) ? 1 : 0;
							totalSteps = 1;
							gpa = new GooglePlayAchievement(a, actualSteps, totalSteps);
							Log.i("SocialGamingBackend-GooglePlay", "    Standard Achievement: " + a.getName() + " (" + a.getAchievementId() + ") State: " + a.getState());
						}
						
						gpa.unlocked = (a.getState() == Achievement.STATE_UNLOCKED);
						mAchievementCache.add(gpa);
					}
					
					// Must be set before the replay. With the flag still false, each replayed call
					// would be queued again into the list being walked, whose size is re-read on
					// every pass, so the loop would not end.
					mAchievementCacheLoaded = true;
					
					// process any pending achievment updates
					for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); ++i) {
						mPendingSetAchievementProgressCalls.get(i).execute();
					}
					mPendingSetAchievementProgressCalls.clear();
					
					// requestAchievements now sees the loaded flag and fires the received event
					// with the full list.
					if (mHasPendingRequestAchievementCall) {
						requestAchievements();
					}
					mHasPendingRequestAchievementCall = false;
				} else {
					// loading failed, allow a later call to load the cache again
					mAchievementCache = null;
				}

				// The entries' values were copied into GooglePlayAchievement objects, so the
				// buffer can be closed once they are built.
				if (buffer != null) buffer.close();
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
		// Linear scan of the mappings by value. If two engine ids map to the same Play Games id,
		// which one is returned depends on HashMap order.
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
		
		/**
		 * Replays through setAchievementProgress, which now takes the loaded branch, because the
		 * queue is only run after the loaded flag is set.
		 */
		public void execute() {
			AchievementsHelper.this.setAchievementProgress(mAchievementId, mSteps, mTotalSteps);
		}
	}
	
	/**
	 * Cache entry that stores the engine id, found through getOriginalAchievementId, plus the raw
	 * Play Games type that setAchievementProgress switches on.
	 */
	private class GooglePlayAchievement extends SocialGamingAchievement {
		private int mAchievementType;
		
		public GooglePlayAchievement(Achievement a, int currentSteps, int totalSteps) {
			super(getOriginalAchievementId(a.getAchievementId()), a.getName(),
					a.getType() == Achievement.TYPE_INCREMENTAL ? AchievementType.INCREMENTAL : AchievementType.DEFAULT, totalSteps);
			this.currentSteps = currentSteps;
			this.unlocked = a.getState() == Achievement.STATE_UNLOCKED;
			mAchievementType = a.getType();
		}

		public String getAchievementId() {
			return achievementId;
		}
		
		public int getAchievementType() {
			return mAchievementType;
		}
		
	}
}
