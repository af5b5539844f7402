/*
 * Bridges Google Play Games quests to the native side: results from the quest API, from the quests
 * screens and from completion notices become SocialGamingManager calls tagged with the backend's
 * module identifier. Where a quest record is at hand, updateNativeQuest pushes the whole record
 * with a state code from mapQuestState before the matching accept, claim, complete or load event
 * fires, so native code already knows the quest when the event arrives. Accept, claim and load are
 * asynchronous, and their callbacks treat only a zero status with a non-null result as success.
 * UpdateListener fans completion notices out to every attached helper.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.Iterator;

public class QuestHelper {
	/**
	 * Native-side state codes handed to fireOnQuestReceived. mapQuestState converts Play Games
	 * quest and milestone states into these, falling back to 0 when nothing matches.
	 */
	private static final int CC_QUEST_STATE_UNKNOWN = 0;
	private static final int CC_QUEST_STATE_UPCOMING = 1;
	private static final int CC_QUEST_STATE_OPEN = 2;
	private static final int CC_QUEST_STATE_ACCEPTED = 3;
	private static final int CC_QUEST_STATE_COMPLETED = 4;
	private static final int CC_QUEST_STATE_CLAIMED = 5;
	private static final int CC_QUEST_STATE_EXPIRED = 6;
	private static final int CC_QUEST_STATE_FAILED = 7;		
	
	/**
	 * Supplies the module identifier for every fired event, the API client for each Games call and
	 * the request code used to launch the quest screens.
	 */
	private SocialGamingBackendGooglePlay mBackend;
	
	public QuestHelper(SocialGamingBackendGooglePlay backend) {
		mBackend = backend;
	}
	
	/**
	 * Sends every field of the quest and its current milestone in one call. Callers must pass a
	 * quest with a non-null current milestone, because its id, progress, target and reward data
	 * are all read here.
	 */
	private void updateNativeQuest(Quest quest) {
		Milestone milestone = quest.getCurrentMilestone();

		SocialGamingManager.fireOnQuestReceived(	mBackend.getModuleIdentifier(), 
												quest.getQuestId(), 
												quest.getName(),
												quest.getDescription(),
												milestone.getMilestoneId(),
												milestone.getCurrentProgress(),
												milestone.getTargetProgress(),
												quest.getIconImageUrl(),
												quest.getBannerImageUrl(),												
												quest.getStartTimestamp(),
												quest.getEndTimestamp(),
												mapQuestState(quest),
												milestone.getCompletionRewardData());				
	}	
	
	/**
	 * A null or empty id fails at once without contacting the server. Otherwise the outcome
	 * arrives later in the callback. Success reports the quest id returned by the server, while
	 * failure reports the id the caller passed.
	 */
	public void acceptQuest(String questIdentifier) {	
		if (questIdentifier == null || questIdentifier.length() == 0) {
			SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
			return;
		}
		
		Games.Quests.accept(mBackend.getApiClient(), questIdentifier).setResultCallback(new ResultCallback<Quests.AcceptQuestResult>() {
			@Override
			public void onResult(Quests.AcceptQuestResult arg0) {
				if (SocialGamingManager.enableLogs) {
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestAccepted()");
					Log.i("SocialGamingManager", "    StatusCode: " + arg0.getStatus().getStatusCode());				
					Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				int statusCode = arg0.getStatus().getStatusCode();
				Quest quest = arg0.getQuest();
				
				if (statusCode == 0 && quest != null) {
					updateNativeQuest(quest);											
					
					SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
				} else {
					SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
				}				
			}			
		});
	}

	/**
	 * Both ids are required, and if either is null or empty the failure event fires synchronously.
	 * The callback also needs a returned milestone before it counts the claim as a success, though
	 * only the quest is pushed to native code.
	 */
	public void claimQuest(String questIdentifier, String milestoneIdentifier) {
		if (questIdentifier == null || questIdentifier.length() == 0 || milestoneIdentifier == null || milestoneIdentifier.length() == 0) {
			SocialGamingManager.fireOnFailedToClaimQuest(	mBackend.getModuleIdentifier(), 
															questIdentifier, 
															milestoneIdentifier);

			return;
		}
		
		Games.Quests.claim(mBackend.getApiClient(), questIdentifier, milestoneIdentifier).setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
			@Override
			public void onResult(Quests.ClaimMilestoneResult arg0) {
				if (SocialGamingManager.enableLogs) {
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestClaimed()");
					Log.i("SocialGamingManager", "    StatusCode: " + arg0.getStatus().getStatusCode());				
					Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				int statusCode = arg0.getStatus().getStatusCode();
				Quest quest = arg0.getQuest();
				Milestone milestone = arg0.getMilestone();
								
				if (statusCode == 0 && quest != null && milestone != null) {
					updateNativeQuest(quest);					
					
					SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), quest.getQuestId());
				} else {					
					SocialGamingManager.fireOnFailedToClaimQuest(	mBackend.getModuleIdentifier(), 
																	questIdentifier, 
																	milestoneIdentifier);
				}				
			}			
		});
	}
	
	/**
	 * Loads quests in every state. 1 is passed as the sort order, and false lets cached data be
	 * used instead of forcing a reload from the server.
	 */
	public void getQuests() {
		Games.Quests.load(mBackend.getApiClient(), Quest.QUEST_STATE_ALL, 1, false).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>()
			{
				@Override
				public void onResult(Quests.LoadQuestsResult arg0) {				
					if (SocialGamingManager.enableLogs) {
						Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestsLoaded()");
						Log.i("SocialGamingManager", "    StatusCode: " + arg0.getStatus().getStatusCode());				
						Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
					}
					
					// A non-zero status reports failure, and no quests are pushed.
					if (arg0.getStatus().getStatusCode() != 0) {
						SocialGamingManager.fireOnFailedToLoadQuests(mBackend.getModuleIdentifier());
					} else {
						// Each quest is pushed one at a time. The buffer is then closed to release
						// its data, and only after that does the single loaded event tell native
						// code the list is complete.
						QuestBuffer buffer = arg0.getQuests();
						int buffSize = buffer.getCount();
											
						for (int i = 0; i < buffSize; i++) {
							Quest quest = buffer.get(i);
							
							if (SocialGamingManager.enableLogs) {
								Log.i("SocialGamingManager", "Quest: " + quest.getQuestId());
								Log.i("SocialGamingManager", "    Name: " + quest.getName());
								Log.i("SocialGamingManager", "    Description: " + quest.getDescription());																
								Log.i("SocialGamingManager", "    State: " + mapQuestState(quest));
							}							
							
							updateNativeQuest(quest);
						}
						
						buffer.close();						
						SocialGamingManager.fireOnQuestsLoaded(mBackend.getModuleIdentifier());
					}	
				}
			});
	}

	/**
	 * Milestone state is checked first, so a quest whose milestone is finished reports completed
	 * or claimed whatever its own state says. For example, quest state 4 with milestone state 4
	 * yields 5 (claimed) instead of 4. Other milestone states fall through to the quest-state
	 * mapping. A null quest or any state not listed gives 0.
	 */
	public int mapQuestState(Quest quest) {
		if (quest != null) {
			Milestone milestone = quest.getCurrentMilestone();
			
			// Milestone state: 3 = completed but not claimed, 4 = claimed
			if (milestone != null) {
				switch (milestone.getState()) {
					case 4:
						return CC_QUEST_STATE_CLAIMED;
					case 3:
						return CC_QUEST_STATE_COMPLETED;
				}			
			}
						  	
			switch (quest.getState()) {
				case 3:
					return CC_QUEST_STATE_ACCEPTED;
				case 4:
					return CC_QUEST_STATE_COMPLETED;
				case 5:
					return CC_QUEST_STATE_EXPIRED;
				case 6:
					return CC_QUEST_STATE_FAILED;
				case 2:
					return CC_QUEST_STATE_OPEN;
				case 1:
					return CC_QUEST_STATE_UPCOMING;
			}
		}
		
		return CC_QUEST_STATE_UNKNOWN;
	}
	
	/**
	 * Called by UpdateListener for each attached helper. It reports the current milestone's id as
	 * the completed one, so the quest must have a current milestone.
	 */
	public void onQuestCompleted(Quest quest) {
		updateNativeQuest(quest);
		SocialGamingManager.fireOnQuestCompleted(mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
	}	
	
	/**
	 * Handles a quest picked in the quests screen. An accepted quest is announced directly. A
	 * completed quest starts a claim of its current milestone, and the claim's own callback then
	 * pushes the refreshed quest and fires either claimed or failed.
	 */
	public void onQuestSelected(Quest quest) {
		if (quest == null) {
			return;
		}
		
		updateNativeQuest(quest);
		
		// Quest state 3 = accepted, 4 = completed
		if (quest.getState() == 3) {
			SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());				
		} else if (quest.getState() == 4) {
			claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
		}
	}
	
	/**
	 * Always reports the screen as closed first. Only RESULT_OK is looked at further, and in that
	 * case data must carry the chosen quest under the "quest" extra. The quest is handled like
	 * onQuestSelected, except that a completed quest is not pushed before its claim starts.
	 */
	public void onQuestsUIClosed(int resultCode, Intent data) {
		if (SocialGamingManager.enableLogs) {
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
			Log.i("SocialGamingManager", "    StatusCode: " + resultCode);				
			Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}	
		
		SocialGamingManager.fireOnClosedUI(mBackend.getModuleIdentifier());

		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
	    	QuestEntity quest = (QuestEntity)extras.getParcelable("quest");

	    	if (quest.getState() == 3) {
	    		updateNativeQuest(quest);				

				SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());				
	    	} else if (quest.getState() == 4) {
	    		claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
	    	}
		}
	}	
	
	/**
	 * Increments a Play Games event counter without setting a result callback, so neither success
	 * nor failure reaches native code.
	 */
	public void sendQuestEvent(String eventName, int increment) {
		Games.Events.increment(mBackend.getApiClient(), eventName, increment);
	}	
	
	/**
	 * showQuest and showQuests both launch with the same request code from the backend, so the
	 * results of either screen come back through one activity-result path.
	 */
	public void showQuest(String questId) {
		Intent intent = Games.Quests.getQuestIntent(mBackend.getApiClient(), questId);
		Application.getInstance().startActivityForResult(intent, mBackend.getShowQuestsRequestCode());				
	}
	
	public void showQuests() {
		Intent intent = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.QUEST_STATE_ALL);
		Application.getInstance().startActivityForResult(intent, mBackend.getShowQuestsRequestCode());				
	}	
	
	/**
	 * Forwards Play Games quest-completion callbacks to attached helpers, which lets several
	 * helpers share one registered listener. attachListener ignores null and any helper already in
	 * the list, so each helper is notified at most once per completion.
	 */
	static public class UpdateListener implements QuestUpdateListener {

		private ArrayList<QuestHelper> mAttachedListeners;		
		
		static public boolean isAttached =  false;
		
		public UpdateListener() {			
			mAttachedListeners = new ArrayList<QuestHelper>();
		}
		
		public void attachListener(QuestHelper listener) {
			if (mAttachedListeners.contains(listener) || listener == null) {
				return;
			}
			
			mAttachedListeners.add(listener);
		}	
		
		public int getListenerCount() {
			return mAttachedListeners.size();
		}
		
		/**
		 * A null quest is dropped before logging. Helpers are called in attach order on whatever
		 * thread delivers the callback. Calling removeListener from inside a helper's
		 * onQuestCompleted would make this iterator throw ConcurrentModificationException.
		 */
		public void onQuestCompleted(Quest quest) {
			if (quest == null) {
				return;
			}
			
			if (SocialGamingManager.enableLogs) {
				Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(): onQuestCompleted");
				Log.i("SocialGamingManager", "    QuestID: " + quest.getQuestId());
				Log.i("SocialGamingManager", "    Name: " + quest.getName());
				Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}				
			
			Iterator<QuestHelper> iter = mAttachedListeners.iterator();
			while (iter.hasNext()) {
				iter.next().onQuestCompleted(quest);
			}			
		}
		
		public void removeListener(QuestHelper listener) {
			mAttachedListeners.remove(listener);
		}
	}
}
