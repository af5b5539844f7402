/*
 * Bridges the Google Play Games quest APIs to the SocialGamingManager event layer. Accept, claim
 * and load requests go out through the backend's API client and finish later in result callbacks.
 * On success, a callback first pushes the quest's current data through updateNativeQuest and then
 * fires a success event; otherwise it fires a failure event, and either event is tagged with the
 * backend's module identifier. Quest completion notices from Play arrive at the shared
 * UpdateListener, which forwards each one to every attached QuestHelper. Quest UI results come
 * back through onQuestsUIClosed, which turns a selected accepted quest into an accept event and a
 * completed one into a claim request.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;

import java.util.ArrayList;

/**
 * The QuestHelper provides a listener for the GooglePlay QuestUpdateListener interface. In addition it has additional methods
 * to perform quest related tasks using methods exposed by the Google Play services api.<br>
 * <br>
 * This class is instantiated by the SocialGamingBackendGooglePlay class.
 */
public class QuestHelper {
	/**
	 * Codes sent as the quest state in fireOnQuestReceived and computed by mapQuestState; 0 is
	 * returned when neither the milestone state nor the quest state matches a known case.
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
	 * Receives quest completion callbacks from Play Games and fans them out to the QuestHelper
	 * instances attached to it, so one registered listener can serve several helpers.
	 */
	public static class UpdateListener implements QuestUpdateListener
	{
		/**
		 * Helpers notified in attach order by onQuestCompleted; attachListener keeps null and
		 * duplicate entries out of this list.
		 */
		private ArrayList<QuestHelper> mAttachedListeners = new ArrayList<QuestHelper>();
		public static boolean isAttached = false;
		private boolean mEnableDebugLogs = false;
		
		public UpdateListener(boolean enableDebugLogs)
		{
			mEnableDebugLogs = enableDebugLogs;
		}
		
		public void attachListener(QuestHelper listener)
		{
			// The duplicate check runs before the null check, and either case returns without
			// changing the list, so attaching the same helper twice still gives one notification
			// per completion.
			if (mAttachedListeners.contains(listener) == true) return;
			if (listener == null) return;
			
			mAttachedListeners.add(listener);
		}
		
		public void removeListener(QuestHelper listener)
		{
			// Removing a helper that is not attached leaves the list unchanged.
			mAttachedListeners.remove(listener);
		}
		
		public int getListenerCount()
		{
			return mAttachedListeners.size();
		}
		
		@Override
		public void onQuestCompleted(Quest quest) {
			// Null quests are dropped here, so attached helpers are only ever called with a
			// non-null quest.
			if (quest != null)
			{
				if (mEnableDebugLogs == true)
				{
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(): onQuestCompleted");
					Log.i("SocialGamingBackend-GooglePlay", "    QuestID: " + quest.getQuestId());
					Log.i("SocialGamingBackend-GooglePlay", "    Name: " + quest.getName());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				// Each attached helper reports the completion under its own backend's module
				// identifier.
				for (QuestHelper listener : mAttachedListeners)
				{
					listener.onQuestCompleted(quest);
				}
			}
		}	    
	}
	
	/**
	 * Source of the API client, module identifier and UI request code used by the calls below.
	 */
	private SocialGamingBackendGooglePlay mBackend = null;
	private boolean mEnableDebugLogs = false;
	
	public QuestHelper(SocialGamingBackendGooglePlay backend, boolean enableDebugLogs)
	{
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;
	}
	
	/**
	 * Accepts the quest with the specified Id.
	 * 
	 * @param questIdentifier	The Id of the quest that should be accepted.
	 */
	public void acceptQuest(final String questIdentifier)
	{
		// Null or empty ids fail at once, without a Play request, through the same failure event
		// the callback uses.
		if (questIdentifier != null && questIdentifier.length() != 0)
		{
			// accept returns immediately; the outcome arrives later in onResult.
			PendingResult<Quests.AcceptQuestResult> result = Games.Quests.accept(mBackend.getApiClient(), questIdentifier);
			result.setResultCallback(new ResultCallback<Quests.AcceptQuestResult>()
			{
				@Override
				public void onResult(Quests.AcceptQuestResult result)
				{
			        if (mEnableDebugLogs == true)
			        {
			        	Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestAccepted()");
			        	Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
			        	Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
	        		}
	        		
	        		int code = result.getStatus().getStatusCode();
	        		Quest quest = result.getQuest();
	        		// Success needs both STATUS_OK and a returned quest; anything else reports
	        		// failure with the identifier the caller passed, not one taken from the
	        		// result.
	        		if (code == GamesStatusCodes.STATUS_OK && quest != null)
	        		{
	        			// Quest data is refreshed before the accepted event fires, so handlers of
	        			// that event can read the new state.
	        			updateNativeQuest(quest);
	        			SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
	        		} else {
	        			SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
	        		}
				}    		
			});
		} else {
    		SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
    	}
	}
	
	/**
	 * Claims the reward for the specified quest and milestone.
	 * 
	 * @param questIdentifier		The Id of the quest which reward should be claimed.
	 * @param milestoneIdentifier	The Id of the milestone which reward should be claimed.
	 */
	public void claimQuest(final String questIdentifier, final String milestoneIdentifier)
	{
		// Both ids must be non-empty; otherwise failure is reported at once with the arguments as
		// given, which may be null.
		if ((questIdentifier != null && questIdentifier.length() != 0) &&
			(milestoneIdentifier != null && milestoneIdentifier.length() != 0))
		{
			PendingResult<Quests.ClaimMilestoneResult> result = Games.Quests.claim(mBackend.getApiClient(), questIdentifier, milestoneIdentifier);
			result.setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>()
			{
				@Override
				public void onResult(Quests.ClaimMilestoneResult result)
				{
					if (mEnableDebugLogs == true)
    				{
    					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestClaimed()");
    					Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
    					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    				}
    				
    				int code = result.getStatus().getStatusCode();
    				Quest quest = result.getQuest();
    				Milestone milestone = result.getMilestone();
    				// A claim counts only with STATUS_OK and both a quest and a milestone in the
    				// result; the failure event carries the requested quest and milestone ids.
    				if (code == GamesStatusCodes.STATUS_OK && quest != null && milestone != null)
    				{
    					updateNativeQuest(quest);
    					SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), quest.getQuestId());
    				} else {
    					SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questIdentifier, milestoneIdentifier);
    				}
				}    		
			});
		} else {
    		SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questIdentifier, milestoneIdentifier);
    	}
	}
	
	/**
	 * Shows the Google Play quests list or the Google Play quests details if a 
	 * valid questIdentifier was specified.
	 * 
	 * @param questIdentifier	Optional. The Id of the quest whose details should be shown.
	 * 							If this parameter is not specified or null the quest list will
	 * 							be displayed.
	 */
	public void showQuests(String questIdentifier)
	{
		Intent intent = null; 
		// A non-empty id opens that quest's detail page; a null or empty id shows the list of
		// quests in every state.
		if (questIdentifier != null && questIdentifier.length() != 0)
		{
			intent = Games.Quests.getQuestIntent(mBackend.getApiClient(), questIdentifier);
		} else {
			intent = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.QUEST_STATE_ALL);
		}
	    // The activity result comes back tagged with the backend's show-quests request code.
	    FrameworkWrapper.getActivity().startActivityForResult(intent, mBackend.getShowQuestsRequestCode());
	}
	
	/**
	 * Loads the quest data from Google Play and updates the app with the current progress.
	 */
	public void loadQuests()
	{
		// Loads quests of all states, ordered ending-soonest first, without forcing a reload from
		// the server.
		PendingResult<Quests.LoadQuestsResult> result = Games.Quests.load(mBackend.getApiClient(), Quest.QUEST_STATE_ALL, Quests.SORT_ORDER_ENDING_SOON_FIRST, false);
		result.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>()
		{
			@Override
			public void onResult(Quests.LoadQuestsResult result) {
				if (mEnableDebugLogs == true)
    			{
    				Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestsLoaded()");
    				Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
    				Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    			}
    			
    			int code = result.getStatus().getStatusCode();
    			// Any non-OK status fires only the failure event, and no quest data is pushed.
    			if (code != GamesStatusCodes.STATUS_OK)
    			{
    				SocialGamingManager.fireOnFailedToLoadQuests(mBackend.getModuleIdentifier());
    			} else {
    				// Quests are forwarded one by one, so fireOnQuestReceived fires count times
    				// before the single loaded event; an empty buffer leads straight to the loaded
    				// event.
    				QuestBuffer buffer = result.getQuests();
    				final int count = buffer.getCount();
    				for (int i = 0; i < count; i++)
    				{
    					Quest quest = buffer.get(i);
    					if (mEnableDebugLogs == true)
    					{
    						Log.i("SocialGamingBackend-GooglePlay", "Quest: " + quest.getQuestId());
    						Log.i("SocialGamingBackend-GooglePlay", "    Name: " + quest.getName());
    						Log.i("SocialGamingBackend-GooglePlay", "    Description: " + quest.getDescription());
    						Log.i("SocialGamingBackend-GooglePlay", "    State: " + mapQuestState(quest));
    					}
    					
    					updateNativeQuest(quest);
    				}
    				// Closing the buffer releases its data, so quests taken from it must not be
    				// used after this line.
    				buffer.close();
    				SocialGamingManager.fireOnQuestsLoaded(mBackend.getModuleIdentifier());
    			}
			}
		});
	}
	
	/**
	 * Increments the given Play Games event by incrementStep; no result is awaited and no event is
	 * fired here.
	 */
	public void sendQuestEvent(String eventId, int incrementStep)
    {    	
    	Games.Events.increment(mBackend.getApiClient(), eventId, incrementStep);
    }
	
	/**
	 * Is called when the quests UI is closed by the user and provides the data that was selected in the UI.
	 *  
	 * @param resultCode	The result from the quest UI.
	 * @param intent		The intent that is used to deliver the result data. The intent
	 * 						contains the specified result code and data.
	 */
	public void onQuestsUIClosed(int resultCode, Intent intent)
	{
		if (mEnableDebugLogs == true)
        {
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
			Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + resultCode);
			Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
		// The UI-closed event fires for every result code, before the selection is inspected.
		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());
		// Only RESULT_OK carries a selected quest, read from the "quest" extra.
		if (resultCode == Activity.RESULT_OK)
		{
			// quest was selected
			QuestEntity quest = (QuestEntity)intent.getExtras().getParcelable("quest");
            // Accepted quests are reported as accepted without a new accept call. Completed quests
            // start a claim for the current milestone, and that claim's outcome arrives through
            // claimQuest's callback. Any other state produces nothing beyond the closed event.
            if (quest.getState() == Quest.QUEST_STATE_ACCEPTED)
            {
            	// if Quest state is QUEST_STATE_ACCEPTED update the quest and report the acceptance
            	updateNativeQuest(quest);
            	SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
            } else if (quest.getState() == Quest.QUEST_STATE_COMPLETED) {
            	// if Quest in state QUEST_STATE_COMPLETED trigger claiming of quest reward
            	claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
            }
		}
	}
	
	/**
	 * Called by UpdateListener for each completion; it pushes the quest data, then fires the
	 * completed event with the current milestone id.
	 */
	public void onQuestCompleted(Quest quest)
	{
		updateNativeQuest(quest);
		SocialGamingManager.fireOnQuestCompleted(mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
	}
	
	/**
	 * Handles a selected quest like onQuestsUIClosed does, except that quest data is pushed first
	 * for every state, not just for accepted quests.
	 */
	public void onQuestSelected(Quest quest)
	{
		if (quest != null)
		{	
			updateNativeQuest(quest);
			if (quest.getState() == Quest.QUEST_STATE_ACCEPTED)
			{
				SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
			} else if (quest.getState() == Quest.QUEST_STATE_COMPLETED) {
				// if Quest in state QUEST_STATE_COMPLETED trigger claiming of quest reward
				claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
			}
		}
	}
	
	/**
	 * Relies on the quest having a current milestone. Its id, progress values and reward data are
	 * forwarded along with the quest's texts, image URLs, time window and mapped state.
	 */
	private void updateNativeQuest(Quest quest)
	{
		Milestone milestone = quest.getCurrentMilestone();
		SocialGamingManager.fireOnQuestReceived(mBackend.getModuleIdentifier(),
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
	 * Milestone state takes priority over quest state: a quest in QUEST_STATE_ACCEPTED whose
	 * current milestone is STATE_COMPLETED_NOT_CLAIMED maps to 4 (completed), not 3. A null quest
	 * returns 0.
	 */
	public int mapQuestState(Quest quest)
	{
		int retVal = CC_QUEST_STATE_UNKNOWN;
		Milestone milestone = null;
		
		if (quest != null)
		{
			milestone = quest.getCurrentMilestone();
			if (milestone != null)
			{
				switch (milestone.getState())
				{
					case Milestone.STATE_CLAIMED:
						retVal = CC_QUEST_STATE_CLAIMED;
						break;
						
					case Milestone.STATE_COMPLETED_NOT_CLAIMED:
						retVal = CC_QUEST_STATE_COMPLETED;
						break;
						
					// In-progress and not-started milestones leave the result at 0, so the quest
					// state below decides; for example, an open quest with a not-started milestone
					// maps to 2.
					case Milestone.STATE_IN_PROGRESS:
					case Milestone.STATE_NOT_STARTED:
				}
			}
			
			// Also reached when the quest has no current milestone; a quest state matching none of
			// the cases keeps 0.
			if (retVal == CC_QUEST_STATE_UNKNOWN)
			{
				switch (quest.getState())
				{
					case Quest.QUEST_STATE_ACCEPTED:
						retVal = CC_QUEST_STATE_ACCEPTED;
						break;
						
					case Quest.QUEST_STATE_COMPLETED:
						retVal = CC_QUEST_STATE_COMPLETED;
						break;
						
					case Quest.QUEST_STATE_EXPIRED:
						retVal = CC_QUEST_STATE_EXPIRED;
						break;
						
					case Quest.QUEST_STATE_FAILED:
						retVal = CC_QUEST_STATE_FAILED;
						break;
						
					case Quest.QUEST_STATE_OPEN:
						retVal = CC_QUEST_STATE_OPEN;
						break;
						
					case Quest.QUEST_STATE_UPCOMING:
						retVal = CC_QUEST_STATE_UPCOMING;
						break;
				}
			}
		}
		
		return retVal;
	}
}
