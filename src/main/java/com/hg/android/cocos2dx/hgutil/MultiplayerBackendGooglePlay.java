/*
 * Bridges Google Play Games turn-based multiplayer to the engine's MultiplayerManager, which it
 * notifies through static fire and create calls. Engine requests such as starting, resuming,
 * sending turns, finishing, leaving, cancelling and rematching go to Games.TurnBasedMultiplayer.
 * The asynchronous results, activity results from the opponent picker and inbox screens, and live
 * match and invitation listeners all turn back into native match and participant objects plus
 * success or failure events. Matches seen from any source are cached by id in knownMatches, which
 * later calls read to find turn status, participants and rematch ability. Every API call first
 * needs init to have attached a GameHelper and the player to be signed in.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LeaveMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerMatchResult;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerMatchStatus;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerParticipantState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implements three callback roles at once: sign-in events from GameHelper, activity results routed
 * by PluginRegistry, and the engine-facing MultiplayerBackend operations.
 */
public class MultiplayerBackendGooglePlay implements GameHelper.GameHelperListener, IActivityResultListener, MultiplayerBackend {

	// extra for matching with variants
	public static String MATCH_VARIANT = "internal_match_variant";
	
	private String mModuleIdentifier;
	private GameHelper mGameHelper = null;
	/**
	 * Request codes handed out by PluginRegistry in init; both stay 0 until then. onActivityResult
	 * compares the incoming requestCode with them to tell the opponent picker from the match
	 * inbox.
	 */
	private int activityResultSelectPlayers = 0;
	private int activityResultCheckGames = 0;
	/**
	 * FIFO queues filled by startTurnBasedGame and drained at index 0 by onActivityResult, so each
	 * picker launch pairs with the mask and variant given when it was opened.
	 */
	private Vector<Long> pendingBitmask = new Vector<Long>();
	private Vector<Integer> pendingVariant = new Vector<Integer>();
	public boolean listenersRegistered = false; 
	/**
	 * Cache of the latest TurnBasedMatch per match id. It is filled from the picker, the inbox,
	 * the pending match, rematch results, loaded matches and the update listener. Methods that
	 * look a match up here (finish, leave, send, status, rematch check) treat an id missing from
	 * the cache as a failure or unknown.
	 */
	private HashMap<String, TurnBasedMatch> knownMatches = new HashMap<String, TurnBasedMatch>();
	/**
	 * Holds pending avatar listeners (and is checked by the match-loading callback) so each stays
	 * referenced until its result arrives.
	 */
	private ArrayList<Object> listeners = new ArrayList<Object>();
	
    /**
     * Created and registered once, in onSignInSucceeded, and unregistered in dispose.
     */
    private OnTurnBasedMatchUpdateReceivedListener matchUpdateListener;
    private OnInvitationReceivedListener invitationListener;

	/**
	 * Receives one avatar image for one player and forwards it to the engine as PNG bytes, or null
	 * when no usable image arrived.
	 */
	private class LoadAvatarListener implements ImageManager.OnImageLoadedListener 
	{
		private String moduleIdentifier;
		private String playerIdentifier;
		private boolean loadFallbackAvatar;
		
		public LoadAvatarListener(String module, String identifier, boolean fallback) {
			moduleIdentifier = module;
			playerIdentifier = identifier;
			loadFallbackAvatar = fallback;
		}
		
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
			if(MultiplayerManager.enableLogs) {
				Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + moduleIdentifier + "): onImageLoaded(" + uri + ", " + drawable + ", " + isRequestedDrawable + ")");
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			BitmapDrawable bitmap = (BitmapDrawable)drawable;
			// Sends null when the drawable is missing, when it is only a placeholder
			// (isRequestedDrawable false) and the caller did not ask for a fallback, or when PNG
			// compression fails. For example, a placeholder with loadFallbackAvatar true is still
			// encoded and sent.
			if(bitmap == null || (!isRequestedDrawable && !loadFallbackAvatar) || !bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, output)) {
				MultiplayerManager.fireOnAvatarLoaded(moduleIdentifier, playerIdentifier, null);
			} else {
				MultiplayerManager.fireOnAvatarLoaded(moduleIdentifier, playerIdentifier, output.toByteArray());
			}
			// Drops the reference held in listeners; the listener serves exactly one image.
			listeners.remove(this);
		}		
	};
	
    /**
     * creates a native match object for a given API match
     */
    private void createNativeMatch(TurnBasedMatch match, boolean match_is_rematch) {
    	if(MultiplayerManager.enableLogs) {
    		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativeMatch(" + match.getMatchId()  + ", " +  match_is_rematch + ")");
    	}
    	// get all participants
    	ArrayList<Participant> participants = match.getParticipants();
    	// Locates the participant whose turn it is. currentParticipant stays 0 if no participant
    	// id equals the pending one, for example when there is no pending participant.
    	String participantPending = match.getPendingParticipantId();
    	int currentParticipant = 0;
    	// create each player once
    	String[] participantNativeIds = new String[participants.size()];
	    int count = participants.size();
	    // Registers every participant with the engine before creating the match, so the ids passed
	    // to createTurnbasedMatch already refer to known participants.
	    for( int i = 0; i < count; i++ ) {	
	        Participant participant = participants.get(i);
	        createNativePlayer(participant, match);
	        participantNativeIds[i] = participant.getParticipantId();
	        // currentParticipant is an index into participantNativeIds, not an id. With
	        // participants [p_1, p_2] and pending p_2 it becomes 1.
	        if(participant.getParticipantId().equals(participantPending)) {
	        	currentParticipant = i;
	        }
        }        	
    	// tell native side we have a new match
    	MultiplayerManager.createTurnbasedMatch(mModuleIdentifier, match.getMatchId(), participantNativeIds, currentParticipant, mapMatchStatus(match.getStatus(), match.getTurnStatus()), match_is_rematch ? match.getPreviousMatchData() : match.getData(), match_is_rematch);
    }
	
    /**
     * creates a native player object from an API player object
     * 
     * returns the player identifier
     */
    private String createNativePlayer(Player player, String participantId, String matchId) {
    	// Returns null for a null player and registers nothing; the Participant overload relies on
    	// this to fall back to a synthetic identifier.
    	String playerIdentifier = null;
    	if(player != null) {
        	playerIdentifier = player.getPlayerId();
            String playerName = player.getDisplayName();
            // An empty URL is passed when the player has no icon, so the engine always receives a
            // non-null string.
            String playerAvatarUrl = "";
            if(player.getIconImageUri()!=null) {
            	playerAvatarUrl = player.getIconImageUri().toString();
            }
	    	if(MultiplayerManager.enableLogs) {
	    		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativePlayer(" + playerIdentifier + ", " + participantId + ") - playerName: '" + playerName + "'");
	    	}
	    	MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, playerIdentifier, participantId, playerName, playerAvatarUrl);    	
    	}
    	return playerIdentifier;    	
    }
    
    /**
     * creates a native player object from an API participant object
     * 
     * returns the player identifier
     */
    private String createNativePlayer(Participant player, TurnBasedMatch match) {
    	String playerIdentifier = null;
    	if(player != null) {
    		String matchId = "";
    		if(match != null) {
    			matchId = match.getMatchId();
    		}
    		// The participant's Player can be null, for example for an unfilled or anonymous seat;
    		// the call then returns null and the branch below builds an identifier instead.
    		playerIdentifier = createNativePlayer(player.getPlayer(), player.getParticipantId(), matchId);
	    	if(MultiplayerManager.enableLogs) {
	    		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativePlayer(" + player.getParticipantId() + ", " + matchId + ") - playerIdentifier: '" + playerIdentifier + "'");
	    	}
	    	if(playerIdentifier == null) {
	    		// The synthetic identifier is the match id followed by the participant id, so it
	    		// is unique per match. Methods such as finishTurnBasedGame, sendTurnData and
	    		// getParticipantStatus strip the match id again with replace to recover the API
	    		// participant id.
	    		playerIdentifier = matchId + player.getParticipantId();
	            String playerName = player.getDisplayName();
                String playerAvatarUrl = "";
                if(player.getIconImageUri()!=null) {
                    playerAvatarUrl = player.getIconImageUri().toString();
                }
	            if(MultiplayerManager.enableLogs) {
	            	Log.i("MultiplayerManager", " - playerIdentifier: '" + playerIdentifier + "'");
	            	Log.i("MultiplayerManager", " - playerName: '" + playerName + "'");            	
	            }
	            MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, playerIdentifier, player.getParticipantId(), playerName, playerAvatarUrl);    	
	    	}
    	}
        return playerIdentifier;
    }
	
	/**
	 * get the current (active) activity
	 */
	private Activity getActivity() {
		return Application.getInstance();
	}
	
	/**
	 * Picks the participant after the signed-in player in the match's participant id order. It
	 * returns null if the match is not cached, the player is not found, or the player is last and
	 * auto-match seats are still open.
	 */
	private String getNextParticipant(String matchId) {
		TurnBasedMatch match = knownMatches.get(matchId);
		if(match != null) {
    		ArrayList<String> ids = match.getParticipantIds();
    		String myId = null;
    		for(Participant participant : match.getParticipants()) {
    			// Identifies the local participant by comparing each participant's player id with
    			// the signed-in player's id. Participants without a Player object are skipped.
    			if(participant.getPlayer() != null && participant.getPlayer().getPlayerId().equals(Games.Players.getCurrentPlayerId(mGameHelper.getApiClient()))) {
    				myId = participant.getParticipantId();
    				break;
    			}
    		}
    		// currentIndex holds the index after the local player's position, or stays -1 if the
    		// local player was not found. With ids [p_1, p_2, p_3] and the local player p_2, it
    		// becomes 2, and p_3 is returned.
    		int currentIndex = -1;
    		for(int i=0;i<ids.size();i++) {
    			if(ids.get(i).equals(myId)) {
    				currentIndex = i + 1;
    			}
    		}
    		// When the local player is last (index 3 of 3 in the example above), the turn wraps to
    		// the first participant only if no auto-match slots remain; otherwise the result is
    		// null.
    		if(currentIndex >= ids.size()) {
    			// can we auto match?
    			if(match.getAvailableAutoMatchSlots() == 0) {
    				currentIndex = 0;
    			} else {
    				currentIndex = -1;
    			}
    		}
    		if(currentIndex != -1) {
    			return ids.get(currentIndex);
    		} 
		}
		return null;
	}
		
	/**
	 * are we logged in?
	 */
	private boolean isAuthorized() {
		// Requires a helper from init's UI-thread task, a live API client and a completed sign-in;
		// most API methods check this first and report failure otherwise.
		return mGameHelper != null && mGameHelper.getApiClient() != null && mGameHelper.isSignedIn();
	}
	
	/**
	 * maps the internal match status to the engine
	 */
	private MultiplayerMatchStatus mapMatchStatus(int matchStatus, int turnStatus) {
		// Maps API match and turn status to the engine enum. An active match whose turn status is
		// neither my turn nor their turn, and any status not listed here, yields UNKNOWN.
		if(matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			if(turnStatus ==  TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			} else if(turnStatus ==  TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN) {
				return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
			}
		} else {
			if(matchStatus ==  TurnBasedMatch.MATCH_STATUS_CANCELED) {
				return MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
			} else {
				if(matchStatus ==  TurnBasedMatch.MATCH_STATUS_COMPLETE) {
					// A completed match where it is still the local player's turn is reported as
					// MY_TURN rather than COMPLETE.
					if(turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
						return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
					}
					else {
						return MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
					}
				} else if(matchStatus ==  TurnBasedMatch.MATCH_STATUS_EXPIRED){
					return MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
				} else if(matchStatus ==  TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING){
					return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
				} 
			}
		}
		return MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
	}
	
	/*
	 * helper methods
	 */
	
	private int mapParticipantResult(MultiplayerMatchResult result) {
		// Any engine result other than win, loss or tie is sent to the API as MATCH_RESULT_NONE.
		int apiResult = ParticipantResult.MATCH_RESULT_NONE;
		switch(result) {
		case MATCH_RESULT_WIN:
			apiResult = ParticipantResult.MATCH_RESULT_WIN;
			break;
		case MATCH_RESULT_LOSS:
			apiResult = ParticipantResult.MATCH_RESULT_LOSS;
			break;
		case MATCH_RESULT_TIE:
			apiResult = ParticipantResult.MATCH_RESULT_TIE;
			break;
		default:
			break;
		}
		return apiResult;
	}
	
	private MultiplayerParticipantState mapParticipantStatus(int status) {
		// Participant statuses not listed below stay PARTICIPANT_STATUS_UNKNOWN.
		MultiplayerParticipantState state = MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
		switch(status) {
		case Participant.STATUS_NOT_INVITED_YET:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
			break;
		case Participant.STATUS_INVITED:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
			break;
		case Participant.STATUS_JOINED:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
			break;
		case Participant.STATUS_DECLINED:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
			break;
		case Participant.STATUS_LEFT:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
			break;
		case Participant.STATUS_FINISHED:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
			break;
		case Participant.STATUS_UNRESPONSIVE:
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
			break;
		}
		return state;
	}
	
	/*
	 * API methods
	 */
	
	@Override
	public boolean canRematch(String matchid) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): canRematch(" + matchid + ")");
		}
		// Only cached matches can be checked; an unknown id answers false without asking the API.
		TurnBasedMatch match = knownMatches.get(matchid);
		if(match != null) {
			return match.canRematch();
		}
		return false;
	}

	@Override
	public void cancelTurnBasedGame(final String matchid) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): cancelTurnBasedGame(" + mModuleIdentifier + ", " + matchid + ")");
		}
		// Without sign-in or with a null or empty id, the failure event fires at once instead of
		// an API call.
		if(isAuthorized() && matchid != null && matchid.length() > 0) {
			Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), matchid).setResultCallback(new ResultCallback<CancelMatchResult>(){
		        @Override
		        public void onResult(CancelMatchResult result) {
		        	int statusCode = result.getStatus().getStatusCode();
			        String matchId = result.getMatchId();
			        if(MultiplayerManager.enableLogs) {
			        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchCanceled(" + statusCode + ", " + matchId + ")");
			        }
			        if(statusCode == GamesStatusCodes.STATUS_OK) {
			        	// Both events carry the id the caller passed in, not the id from the
			        	// result.
			        	MultiplayerManager.fireOnCancelledMatch(mModuleIdentifier, matchid);
			        } else {
			        	MultiplayerManager.fireOnFailedToCancelMatch(mModuleIdentifier, matchid);			        	
			        }
		        }
			});
		} else {
        	MultiplayerManager.fireOnFailedToCancelMatch(mModuleIdentifier, matchid);			        	
		}
	}

	@Override
	public void checkGames() {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): checkGames()");
		}
		// The inbox is launched on the UI thread because it starts an activity. Its result arrives
		// in onActivityResult under activityResultCheckGames.
		getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		// When not signed in, nothing is launched and no event fires.
	    		if(isAuthorized()) {
	    			Intent i = Games.TurnBasedMultiplayer.getInboxIntent(mGameHelper.getApiClient()); 
					getActivity().startActivityForResult(i, activityResultCheckGames);
	    		}
	        }
		});
	}

	@Override
	public void dispose() {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
		}
		// The API listeners are removed only while signed in; the client detach and the
		// request-code unregistration happen in every case.
		if(isAuthorized()) {
	    	Games.Invitations.unregisterInvitationListener(mGameHelper.getApiClient());
	    	Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(mGameHelper.getApiClient());
		}
		GooglePlayServicesWrapper.getInstance().detachClient(this);	
		PluginRegistry.unregisterActivityResultListener(activityResultSelectPlayers);
		PluginRegistry.unregisterActivityResultListener(activityResultCheckGames);
	}

	@Override
	public void finishTurnBasedGame(final String matchid, byte[] data,
			ArrayList<MultiplayerParticipantResult> participants) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): finishTurnBasedGame(" + mModuleIdentifier + ", " + matchid + ")");
		}
		if(isAuthorized() && matchid != null && matchid.length() > 0) {
	        TurnBasedMatch match = knownMatches.get(matchid);
	        if(match != null) {
	        	// Participant results are built only for an active match. Otherwise both data and
	        	// results are sent as null.
	        	ParticipantResult[] result  = null;
	        	if(match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
	        		if(participants != null) {
	                    result = new ParticipantResult[participants.size()];
	                    for(int i = 0; i < participants.size(); i++) {
	                    	MultiplayerParticipantResult p = participants.get(i);
	                    	// Strips the match id from the engine's participant id so the API
	                    	// receives its own participant id (see the synthetic identifiers built
	                    	// in createNativePlayer).
	                    	result[i] = new ParticipantResult(p.getParticipantId().replace(matchid, ""), mapParticipantResult(p.getResult()), p.getRank());
	                    }
	        		}
	        	} else {
	        		data = null;
	        	}
	        	// Counts participants that have been invited or have joined. With two
	        	// participants, one not yet invited, the count is 1, and the match is cancelled
	        	// instead of finished.
	        	int activeRecipients = 0;
	        	for(Participant recipient : match.getParticipants()) {
	        		if(recipient.getStatus() != Participant.STATUS_NOT_INVITED_YET) {
	        			activeRecipients++;
	        		}
	        	}
	        	// Finishing is used only when more than one participant is involved; a match with
	        	// the local player alone is cancelled.
	        	if(activeRecipients > 1) {
			        Games.TurnBasedMultiplayer.finishMatch(mGameHelper.getApiClient(), matchid, data, result).setResultCallback(new ResultCallback<UpdateMatchResult>() {
						@Override
				        public void onResult(UpdateMatchResult result) {
					        int statusCode = result.getStatus().getStatusCode();
					        TurnBasedMatch resultMatch = result.getMatch();
					        if(MultiplayerManager.enableLogs) {
					        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + resultMatch + ")");
					        }
					        if(statusCode == GamesStatusCodes.STATUS_OK) {
						        // A returned match is pushed to the native side again so it sees
						        // the finished state.
						        if(resultMatch != null) {
						        	// multiplayer
						        	createNativeMatch(resultMatch, false);
						        }
					        	MultiplayerManager.fireOnFinishedMatch(mModuleIdentifier, matchid);
					        } else {
					        	MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchid);
 					        }
				        }
			        });	        		
	        	} else {
			        // Both the cancel path and the finish path report success or failure through
			        // the same finished and failed-to-finish events.
			        Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), matchid).setResultCallback(new ResultCallback<CancelMatchResult>(){
	
				        @Override
				        public void onResult(CancelMatchResult result) {
				        	int statusCode = result.getStatus().getStatusCode();
					        String matchId = result.getMatchId();
					        if(MultiplayerManager.enableLogs) {
					        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + matchId + ")");
					        }
					        if(statusCode == GamesStatusCodes.STATUS_OK) {
					        	MultiplayerManager.fireOnFinishedMatch(mModuleIdentifier, matchid);
					        } else {
					        	MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchid);			        	
					        }
				        }
			        });		        		
	        	}
	        } else {
	        	MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchid);
	        }
 		} else {
        	MultiplayerManager.fireOnFailedToFinishedMatch(mModuleIdentifier, matchid);			        	
		}
	}

	@Override
	public void init(String moduleIdentifier, HashMap<String, String> options) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + moduleIdentifier + "): init()");			
		}
		mModuleIdentifier = moduleIdentifier;		
		// Two separate request codes are registered for the same listener so onActivityResult can
		// tell the picker from the inbox.
		activityResultSelectPlayers = PluginRegistry.registerActivityResultListener(this);
		activityResultCheckGames = PluginRegistry.registerActivityResultListener(this);
        // create helper that actually connects to the Games API:
		getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		// The helper is attached on the UI thread, so mGameHelper is still null right
	    		// after init returns. Calls made before this task runs see isAuthorized() as
	    		// false, and login reports failure.
	    		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(MultiplayerBackendGooglePlay.this);
	    	}
		});
	}

	@Override
	public void leaveTurnBasedGame(final String matchid) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): leaveTurnBasedGame(" + mModuleIdentifier + ", " + matchid + ")");
		}
		if(isAuthorized() && matchid != null && matchid.length() > 0) {
			TurnBasedMatch match = knownMatches.get(matchid);
	        PendingResult<LeaveMatchResult> pendingResult;
	        // Leaving during one's own turn must pass the turn on, so the next participant is
	        // computed. Otherwise, or when the match is not cached, a plain leave is used.
	        if((match != null) && (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)) {
	            pendingResult = Games.TurnBasedMultiplayer.leaveMatchDuringTurn(mGameHelper.getApiClient(), matchid, getNextParticipant(matchid));
	        } else {
	            pendingResult = Games.TurnBasedMultiplayer.leaveMatch(mGameHelper.getApiClient(), matchid);
	        }
	        pendingResult.setResultCallback(new ResultCallback<LeaveMatchResult>(){
	
		        @Override
		        public void onResult(LeaveMatchResult result) {
		        	int statusCode = result.getStatus().getStatusCode();
					TurnBasedMatch resultMatch = result.getMatch();
					if(MultiplayerManager.enableLogs) {
			        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchLeft(" + statusCode + ", " + resultMatch + ")");
			        }
			        if(statusCode == GamesStatusCodes.STATUS_OK) {
			        	MultiplayerManager.fireOnLeftMatch(mModuleIdentifier, matchid);
			        } else {
			        	MultiplayerManager.fireOnFailedToLeftMatch(mModuleIdentifier, matchid);			        	
			        }
		        }
	        });
 		} else {
        	MultiplayerManager.fireOnFailedToLeftMatch(mModuleIdentifier, matchid);			        	
		}
	}

	@Override
	public void login() {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): login()");			
		}
		getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		// A null helper means init's UI task has not attached one yet; the engine gets a
	    		// login failure.
	    		if(mGameHelper != null) {
	    			mGameHelper.beginUserInitiatedSignIn();	    			
	    		} else {
			    	MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);        		
	    		}
	    	}
		});
	}

	@Override
	public void logout() {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): logout()");		
		}
		if(mGameHelper != null) {
			mGameHelper.signOut();
		}
    	// The logout event fires right away, whether or not a helper existed; onSignOut may fire
    	// it again when the helper reports the sign-out.
    	MultiplayerManager.fireOnLogout(mModuleIdentifier);
	}

	@Override
	public MultiplayerParticipantState getParticipantStatus(String m, String p) {
		TurnBasedMatch match = knownMatches.get(m);
		if(match != null) {
			// The engine's participant id may carry the synthetic match-id prefix, which is
			// stripped before the lookup.
			Participant participant = match.getParticipant(p.replace(m, ""));
			if(participant != null) {
				return mapParticipantStatus(participant.getStatus());
			} 
		} 
		return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
	}
	
	@Override
	public String getPendingMatch() {
		if(isAuthorized()) {
			// Fetches the match the helper holds (tbmatch), caches it, and creates it on the
			// native side before returning its id; returns null when there is none or the player
			// is not signed in.
			TurnBasedMatch tbmatch = mGameHelper.getTurnBasedMatch();
			if(tbmatch != null) {
				knownMatches.put(tbmatch.getMatchId(), tbmatch);
				// The match is treated as a rematch when it carries data from a previous match.
				createNativeMatch(tbmatch, (tbmatch.getPreviousMatchData() != null));
				return tbmatch.getMatchId();
			}
		}
		return null;
	}
	
	/*
	 * API callbacks
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		}
		// A reconnect-required result is handled first, whatever the request code, and no match
		// event fires.
		if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			mGameHelper.checkForSignOut(resultCode);
		} else if(requestCode == activityResultSelectPlayers) {
			// A cancelled picker consumes the queued mask and variant so the next picker launch
			// pairs with its own values. The true flag separates this case from the failures
			// below.
			if(resultCode != Activity.RESULT_OK) {
				if(pendingBitmask.size() > 0) {
					pendingBitmask.remove(0);
				}
				if(pendingVariant.size() > 0) {
					pendingVariant.remove(0);
				}
				MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, true);
			} else if(data == null) {
				MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, false);
			} else {
				ArrayList<String> incomingPlayers = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
				int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
				int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
				// Empty queues fall back to a mask of 0 and a variant of -1.
				long bitMask = (pendingBitmask.size() == 0) ? 0 : pendingBitmask.remove(0);
				int variant = (pendingVariant.size() == 0) ? -1 : pendingVariant.remove(0);
				// Auto-match criteria, only if the user asked for automatch opponents.
				Bundle autoMatchCriteria = null;
				// Auto-match criteria are set only when the picker asked for at least one
				// automatic opponent; with min 1, max 1 and a mask, one opponent slot is
				// auto-matched. With min 0 only the explicitly invited players are used.
				if(minAutoMatchPlayers > 0) {
					autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, bitMask);
				} else {
					autoMatchCriteria = null;			
				}
		
				// Build the match configuration.
				TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder().addInvitedPlayers(incomingPlayers).setAutoMatchCriteria(autoMatchCriteria).setVariant(variant).build();
		
				// Create and start the match.
				Games.TurnBasedMultiplayer.createMatch(mGameHelper.getApiClient(), tbmc).setResultCallback(new ResultCallback<InitiateMatchResult>(){
					@Override
				    public void onResult(InitiateMatchResult result) {
				        // Check if the status code is not success.
				        int statusCode = result.getStatus().getStatusCode();
				        TurnBasedMatch match = result.getMatch();
				        if(MultiplayerManager.enableLogs) {
				        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchInitiated(" + statusCode + ", " + match + ")");
				        }
				        // A missing match counts as failure even when the status code is OK.
				        if(match == null || statusCode != GamesStatusCodes.STATUS_OK) {
				        	MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, false);
				        } else {
				        	// The new match is cached before the native side and the engine are
				        	// told, so follow-up calls such as sendTurnData can find it.
				        	knownMatches.put(match.getMatchId(), match);
				        	
				        	createNativeMatch(match, false);

				        	MultiplayerManager.fireOnTurnbasedGameInitialized(mModuleIdentifier, match.getMatchId());
				        }
				    }
				});
			}
		} else if(requestCode == activityResultCheckGames) {
			if(resultCode != Activity.RESULT_OK) {
				MultiplayerManager.fireOnFailedToResumeGame(mModuleIdentifier, true);
				
			} else if(data == null) {
				// nothing selected
				MultiplayerManager.fireOnFailedToResumeGame(mModuleIdentifier, false);
				
			} else {
		        // The inbox returns the chosen match as a parcelable extra; a missing extra is
		        // reported as a failure to resume.
		        TurnBasedMatch match = data.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
				if(match != null) {
					knownMatches.put(match.getMatchId(), match);
					// Now handle the status of the given match
					MultiplayerMatchStatus status = mapMatchStatus(match.getStatus(), match.getTurnStatus());
					// A match whose status maps to UNKNOWN is cached but produces no event.
					if(status != MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN) {
						if(status == MultiplayerMatchStatus.MATCH_STATUS_EXPIRED) {
				        	createNativeMatch(match, false);
	
							MultiplayerManager.fireOnResumeTurnbasedGame(mModuleIdentifier, match.getMatchId());
						} else if ((match.getData() == null) && (match.getPreviousMatchData() != null)) {
							// No current data but previous match data means a rematch has started
							// and no turn has been taken yet, so the previous data seeds the
							// native match.
							createNativeMatch(match, true);
							
							MultiplayerManager.fireOnRematchInitialized(mModuleIdentifier, match.getMatchId());							
						} else {
				        	createNativeMatch(match, false);

							MultiplayerManager.fireOnResumeTurnbasedGame(mModuleIdentifier, match.getMatchId());			
						}
					}
				} else {
					MultiplayerManager.fireOnFailedToResumeGame(mModuleIdentifier, false);
				}
			}
		}
	}

	@Override
	public void onClosedUI() {
		MultiplayerManager.fireOnClosedUI(mModuleIdentifier);
	}

	@Override
	public void onPlayServicesWillStop() {
		
	}

	@Override
	public void onSignInFailed() {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onSignInFailed()");
		}
		MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);
	}

	@Override
	public void onSignInSucceeded(GameHelper helper) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onSignInSucceeded()");
		}
		// GameHelper can report success while the client or sign-in state is not usable; this is
		// reported as a login failure.
		if(!isAuthorized()) {
			MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);
			return;
		}
		// The flag limits registration to once per instance; dispose unregisters the API listeners
		// but does not reset it.
		if(!listenersRegistered) {
	        // register listener so we are notified if we receive an invitation to play
	        // while we are in the game
			matchUpdateListener = new OnTurnBasedMatchUpdateReceivedListener() {
		        @Override
		        public void onTurnBasedMatchReceived(TurnBasedMatch match) {
		        	if(MultiplayerManager.enableLogs) {
		        		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchReceived(" + match + ")");
		        	}
		        	if(match != null) {
		        		knownMatches.put(match.getMatchId(), match);
		        		createNativeMatch(match, false);
		        		MultiplayerManager.fireOnTurnbasedMatchReceived(mModuleIdentifier, match.getMatchId());
		        	}
		        }
	
		        @Override
		        public void onTurnBasedMatchRemoved(String matchId) {
		        	if(MultiplayerManager.enableLogs) {
		        		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchRemoved(" + matchId + ")");
		        	}
		        	MultiplayerManager.fireOnTurnbasedMatchRemoved(mModuleIdentifier, matchId);
		        }
		    };
			// The update listener caches and recreates each received match, and forwards removals
			// by id only.
			Games.TurnBasedMultiplayer.registerMatchUpdateListener(helper.getApiClient(), matchUpdateListener);
	
			invitationListener = new OnInvitationReceivedListener() {
				@Override
			    public void onInvitationReceived(Invitation invitation) {
					if(MultiplayerManager.enableLogs) {
		        		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onInvitationReceived(" + invitation + ")");
		        	}
					// Only invitations with an inviter produce an event; the inviter is created
					// with no match id, so a fallback identifier is just the participant id.
					if(invitation.getInviter() != null) {
						// create inviter
						String inviterIdentifier = createNativePlayer(invitation.getInviter(), null);
						if(inviterIdentifier != null) {
							MultiplayerManager.fireOnInvitationReceived(mModuleIdentifier, inviterIdentifier);
						}
					}
				}

				@Override
			    public void onInvitationRemoved(String invitationId) {
					if(MultiplayerManager.enableLogs) {
		        		Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onInvitationRemoved(" + invitationId + ")");
		        	}
					MultiplayerManager.fireOnInvitationRemoved(mModuleIdentifier, invitationId);
			    }
			};
			Games.Invitations.registerInvitationListener(helper.getApiClient(), invitationListener);

			
			listenersRegistered = true;
		}
		// The local player is registered with empty match and participant ids before the login
		// event carries their player id.
		Player player = Games.Players.getCurrentPlayer(helper.getApiClient());
		if(player != null) {
			createNativePlayer(player, "", "");
			MultiplayerManager.fireOnLogin(mModuleIdentifier, player.getPlayerId());		
		} else {
			MultiplayerManager.fireOnFailedToLogin(mModuleIdentifier);        		
		}
	}

	@Override
	public void onSignOut() {
		MultiplayerManager.fireOnLogout(mModuleIdentifier);        				
	}

	@Override
	public void requestAvatar(final String playerIdentifier, final String avatarUrl, final boolean fallback) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestAvatar(" + playerIdentifier + "," + avatarUrl + ")");
		}
		Application.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// The listener is created and stored on the UI thread, where ImageManager is used.
	        	LoadAvatarListener listener = new LoadAvatarListener(mModuleIdentifier, playerIdentifier, fallback);
	        	listeners.add(listener);
	        	ImageManager.create(Application.getInstance()).loadImage(listener, Uri.parse(avatarUrl));	    		
	    	}
		});	
	}
	
	@Override
	public void requestRematch(final String matchIdentifier) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestRematch(" + matchIdentifier + ")");
		}
		if(isAuthorized()) {
			// The rematch result is treated like a new match but created as a rematch, so the
			// native side receives the previous match data.
			Games.TurnBasedMultiplayer.rematch(mGameHelper.getApiClient(), matchIdentifier).setResultCallback(new ResultCallback<InitiateMatchResult>(){
				@Override
			    public void onResult(InitiateMatchResult result) {
			        // Check if the status code is not success.
			        int statusCode = result.getStatus().getStatusCode();
			        TurnBasedMatch match = result.getMatch();
			        if(MultiplayerManager.enableLogs) {
			        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchInitiated(" + statusCode + ", " + match + ")");
			        }
			        if(match == null || statusCode != GamesStatusCodes.STATUS_OK) {
			        	MultiplayerManager.fireOnFailedToInitializeRematch(mModuleIdentifier, matchIdentifier);
			        } else {
			        	knownMatches.put(match.getMatchId(), match);
			        	
			        	createNativeMatch(match, true);

			        	MultiplayerManager.fireOnRematchInitialized(mModuleIdentifier, match.getMatchId());
			        }
			    }
			});
		} else {
        	MultiplayerManager.fireOnFailedToInitializeRematch(mModuleIdentifier, matchIdentifier);        	
		}
	}

	@Override
	public void requestResumableMatches() {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestTurnbasedMatches()");
		}
		if(isAuthorized()) {
		    // Only matches where it is the local player's turn and invitations are loaded.
		    Games.TurnBasedMultiplayer.loadMatchesByStatus(mGameHelper.getApiClient(), new int[] {
		        TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
		        TurnBasedMatch.MATCH_TURN_STATUS_INVITED}).setResultCallback(new ResultCallback<LoadMatchesResult>(){
	
				@Override
			    public void onResult(LoadMatchesResult result) {
					int statusCode = result.getStatus().getStatusCode();
					LoadMatchesResponse matches = result.getMatches();
					if(MultiplayerManager.enableLogs) {
			        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchesLoaded(" + statusCode + ", " + matches + ")");
			        }
					// On failure the result is released without reading its buffers.
					if(statusCode != GamesStatusCodes.STATUS_OK) {
			        	MultiplayerManager.fireOnFailedToLoadResumableMatches(mModuleIdentifier);        				
			        	listeners.remove(this);
			        	result.release();
					} else {
						InvitationBuffer invites = matches.getInvitations();
						// validCount adds invitations to my-turn matches; 2 invitations and 3
						// matches give 5. Invitations are only counted, not created.
						int validCount = invites.getCount();
						invites.close();
						TurnBasedMatchBuffer matchesBuffer = matches.getMyTurnMatches();
						validCount += matchesBuffer.getCount();
						int matchCount = matchesBuffer.getCount();
	                    for(int i=0;i<matchCount;i++) {
	                    	TurnBasedMatch match = matchesBuffer.get(i);
	                    	if(match != null) {
		    					if(MultiplayerManager.enableLogs) {
		                    		Log.i("MultiplayerManager", " - got match " + i + ":");
		                    		Log.i("MultiplayerManager", "   - match.id: " + match.getMatchId());
		                    		for(Participant participant : match.getParticipants()) {
			                    		Log.i("MultiplayerManager", "   - match.participant.id: " + participant.getParticipantId());
			                    		Log.i("MultiplayerManager", "   - match.participant.status: " + participant.getStatus());
		                    		}
		                    	}
	                    		
		                    	knownMatches.put(match.getMatchId(), match);
		
		                    	createNativeMatch(match, false);
	                    	}
	                    }
	                    // Buffers are closed and the result released after their matches have been
	                    // cached and created. getPendingMatch may also cache and create a pending
	                    // match, which validCount does not include.
	                    matchesBuffer.close();
	                    getPendingMatch();
	                    result.release();
						MultiplayerManager.fireOnResumableMatchesLoaded(mModuleIdentifier, validCount);        				
					}
			    }
			});
		} else {
        	MultiplayerManager.fireOnFailedToLoadResumableMatches(mModuleIdentifier);        				
		}
	}
	  
	@Override
	public void sendTurnData(final String matchid, final String myTurnParticipant, final byte[] data) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): sendTurnData(" + matchid + ", " + myTurnParticipant + ", " + data.length + ")");
		}
		if(isAuthorized()) {
	        TurnBasedMatch match = knownMatches.get(matchid);
	        if(match != null) {
	        	// A match that is no longer active is sent to finishTurnBasedGame instead, which
	        	// then reports through the finish events, not the turn-sent events.
	        	if(match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			        String nextParticipant = myTurnParticipant;
		        	// An empty or null target lets getNextParticipant choose the next player. A
		        	// given target has its synthetic match-id prefix stripped.
		        	if(nextParticipant == null || nextParticipant.length() == 0) {
		                // no participant given, take the next one in turn order
		                nextParticipant = getNextParticipant(matchid);
		        	} else {
		        		nextParticipant = nextParticipant.replace(matchid, "");
		        	}
		        	// Exceptions thrown synchronously by takeTurn become a send failure; errors in
		        	// the result arrive through the callback.
		        	try {
				        Games.TurnBasedMultiplayer.takeTurn(mGameHelper.getApiClient(), matchid, data, nextParticipant).setResultCallback(new ResultCallback<UpdateMatchResult>(){
		
							@Override
					        public void onResult(UpdateMatchResult result) {
						        int statusCode = result.getStatus().getStatusCode();
						        TurnBasedMatch resultMatch = result.getMatch();
						        if(MultiplayerManager.enableLogs) {
						        	Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + resultMatch + ")");
						        }
						        // Status code 5 is accepted as success alongside STATUS_OK.
						        if(statusCode == GamesStatusCodes.STATUS_OK || statusCode == 5) {
								    // we may need to create the match - might already exist
								    if(resultMatch != null) {
								        createNativeMatch(resultMatch, false);
								    }																		        	
						        	MultiplayerManager.fireOnTurnDataSent(mModuleIdentifier, matchid);
						        } else {
						        	MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchid);
						        }
					        }
				        });
		        	}  catch(Exception e) {
			        	MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchid);				        		
		        	}
	        	} else {
	        		// Passes no data and no results; finishTurnBasedGame then finishes or cancels
	        		// based on how many participants are involved.
	        		finishTurnBasedGame(matchid, null, null);
	        	}
	        } else {
	        	MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchid);
	        }
		} else {
        	MultiplayerManager.fireOnFailedToSendTurnData(mModuleIdentifier, matchid);			        	
		}
	}

	@Override
	public void startTurnBasedGame(final boolean random, final int min, final int max, final long mask, final int variant) {
		if(MultiplayerManager.enableLogs) {
			Log.i("MultiplayerManager", "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): startTurnBasedGame()");
		}
		getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		if(isAuthorized()) {
	    			// Queues the mask and variant before launching the picker, so onActivityResult
	    			// can pair them with this request.
	    			pendingBitmask.add(mask);
	    			// A variant of 0 is stored as -1.
	    			if(variant == 0) {
	    				pendingVariant.add(-1);
	    			} else {
	    				pendingVariant.add(Integer.valueOf(variant));
	    			}
	    			// random, min and max go straight to the picker; its choice comes back through
	    			// onActivityResult under activityResultSelectPlayers.
	    			final Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGameHelper.getApiClient(), min, max, random);
	    			getActivity().startActivityForResult(intent, activityResultSelectPlayers);
	    		} else {
	            	MultiplayerManager.fireOnFailedToInitializeTurnbasedMatch(mModuleIdentifier, false);
	    		}
	    	}
		});
	}


}
