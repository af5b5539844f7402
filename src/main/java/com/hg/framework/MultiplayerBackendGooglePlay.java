/*
 * Connects the framework's multiplayer backend interface to Google Play Games turn-based matches,
 * with GameHelper handling sign-in. Each request checks sign-in, then starts an asynchronous Games
 * API call whose outcome goes to a callback object built with this backend; requests that cannot
 * start report failure at once through MultiplayerManager. Matches from the inbox UI or the
 * helper's pending match are cached in matchesById, and later turn, finish, leave, rematch and
 * status calls look them up there by match id. Participant ids coming back from the framework may
 * carry the match id, which is stripped with replace before use in the Games API. init must run
 * first because it sets up the request codes and the helper, and each opponent-picker result
 * consumes the oldest bitmask and variant queued by startTurnBasedGame.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.FinishMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LeaveMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.google.games.GameHelper;
import com.hg.framework.manager.MultiplayerBackend;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerParticipantResult;
import com.hg.framework.manager.MultiplayerTypes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Plays three roles: the backend the manager calls, the GameHelper listener that receives sign-in
 * events, and the activity result listener for the opponent picker and inbox screens.
 */
public class MultiplayerBackendGooglePlay implements MultiplayerBackend, GameHelper.GameHelperListener, IActivityResultListener {
	
	/**
	 * Null until init runs; login and isSignedIn test for null before using it.
	 */
	private GameHelper gameHelper = null;
	
	/**
	 * Passed with every MultiplayerManager event so the manager can tell which backend raised it.
	 */
	final String backendId;
	final boolean debugLogsEnabled;
	
	/**
	 * Both codes stay 0 until init; onActivityResult compares against them to route each result.
	 */
	private int selectOpponentsRequestCode = 0;
	private int inboxRequestCode = 0;
	/**
	 * Parallel FIFO queues: every startTurnBasedGame that passes the sign-in check adds one entry
	 * to each, and each OK picker result with data removes the head of each.
	 */
	private Vector<Long> exclusiveBitMasks = new Vector<Long>();
	private Vector<Integer> variants = new Vector<Integer>();
	
	private boolean listenersRegistered = false;
	
	/**
	 * Latest TurnBasedMatch seen for each match id; a lookup for an unknown id returns null, which
	 * callers turn into a failure event or a default value.
	 */
	HashMap<String, TurnBasedMatch> matchesById = new HashMap<String, TurnBasedMatch>();
	/**
	 * Each AvatarImageLoadCallback removes itself from here in onImageLoaded.
	 */
	ArrayList<Object> pendingAvatarCallbacks = new ArrayList<Object>();
	
	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#init()
	 */
	@Override
	public void init() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): init()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Registering the same listener twice gives each UI flow its own request code, so one
		// onActivityResult can route both kinds of result.
		selectOpponentsRequestCode = PluginRegistry.registerActivityResultListener(this);
		inboxRequestCode = PluginRegistry.registerActivityResultListener(this);
		gameHelper = GooglePlayHelperRegistry.getInstance().register(this);
	}
	
	/**
	 * Converts the framework result to a ParticipantResult constant; unmatched values give
	 * MATCH_RESULT_NONE, and a null matchResult throws NullPointerException from the switch.
	 */
	private int toParticipantResultCode(MultiplayerTypes.MultiplayerMatchResult matchResult) {
		switch (matchResult) {
		case MATCH_RESULT_NONE:
			return ParticipantResult.MATCH_RESULT_NONE;
		case MATCH_RESULT_LOSS:
			return ParticipantResult.MATCH_RESULT_LOSS;
		case MATCH_RESULT_TIE:
			return ParticipantResult.MATCH_RESULT_TIE;
		case MATCH_RESULT_WIN:
			return ParticipantResult.MATCH_RESULT_WIN;
		}
		return ParticipantResult.MATCH_RESULT_NONE;
	}

	private Activity getActivity() {
		return FrameworkWrapper.getActivity();
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#dispose()
	 */
	@Override
	public void dispose() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): dispose()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Games API listener removal runs only while signed in; the registry entry and both
		// request codes are released either way.
		if(isSignedIn()) {
			Games.Invitations.unregisterInvitationListener(gameHelper.getApiClient());
			Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(gameHelper.getApiClient());
		}
		GooglePlayHelperRegistry.getInstance().unregister(this);
		PluginRegistry.unregisterActivityResultListener(selectOpponentsRequestCode);
		PluginRegistry.unregisterActivityResultListener(inboxRequestCode);
	}
	
	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#login()
	 */
	@Override
	public void login() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): login()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// With no helper, failure is reported at once; otherwise the outcome arrives later through
		// onSignInSucceeded or onSignInFailed.
		if(gameHelper != null) {
			gameHelper.beginUserInitiatedSignIn();
		} else {
			MultiplayerManager.fireOnLoginFailure(backendId);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#logout()
	 */
	@Override
	public void logout() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): logout()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(gameHelper != null) {
			gameHelper.signOut();
		}
		// Success is fired even when there is no helper to sign out of.
		MultiplayerManager.fireOnLogoutSuccess(backendId);
	}
	
	/**
	 * Returns the status of a multiplayer match.
	 * 
	 * @param type status of the match
	 * @param matchStatus turn status of the match
	 * @return multiplayer match status
	 */
	private MultiplayerTypes.MultiplayerMatchStatus toMatchStatus(int type, int matchStatus) {
		// ACTIVE maps by turn status, and any turn status other than my turn or their turn, such
		// as invited, falls through to UNKNOWN; for example ACTIVE with MATCH_TURN_STATUS_INVITED
		// gives MATCH_STATUS_UNKNOWN. A COMPLETE match where it is still my turn reports MY_TURN
		// rather than COMPLETE.
		if(type == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			if(matchStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			} else if(matchStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN) {
				return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
			}
		} else if(type == TurnBasedMatch.MATCH_STATUS_CANCELED) {
			return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
		} else if(type == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
			if(matchStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			} else {
				return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
			}
		} else if(type == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
			return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
		} else if(type == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
			// A match still waiting for auto-matched opponents is shown as the other side's turn.
			return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
		}
		return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
	}
	
	/**
	 * Any Games participant status not listed here maps to PARTICIPANT_STATUS_UNKNOWN.
	 */
	private MultiplayerTypes.MultiplayerParticipantState toParticipantState(int participantState) {
		switch (participantState) {
		case Participant.STATUS_DECLINED:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
		case Participant.STATUS_FINISHED:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
		case Participant.STATUS_INVITED:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
		case Participant.STATUS_JOINED:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
		case Participant.STATUS_LEFT:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
		case Participant.STATUS_NOT_INVITED_YET:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
		case Participant.STATUS_UNRESPONSIVE:
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
		}
		return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
	}
	
	/**
	 * Registers a Games player with the manager and returns its player id, or returns null without
	 * registering when player is null; the avatar URL stays empty when there is no icon URI.
	 */
	private String createNativePlayer(Player player, String participantId, String matchId) {
		if(player != null) {
			String playerId = player.getPlayerId();
			String displayName = player.getDisplayName();
			String avatarUrl = "";
			if(player.getIconImageUri() != null) {
					avatarUrl = player.getIconImageUri().toString();
			}
			if(debugLogsEnabled) {
				FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): createNativePlayer()"
						+ "\n    Player Identifier: " + playerId
						+ "\n    Participant Identifier: " + participantId
						+ "\n    Player Name: " + displayName
						+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			MultiplayerManager.createMultiplayerParticipant(backendId, matchId, playerId, participantId, displayName, avatarUrl);
			return playerId;
		}
		return null;
	}
	
	/**
	 * Registers a participant and returns the player id the manager knows it by. When the
	 * participant has no Player, the id is built as match id plus participant id and registered
	 * from the participant's own name and icon, so match "M1" and participant "p_2" give "M1p_2".
	 * A null match leaves the match id empty, so the built id is the bare participant id; a null
	 * participant gives null.
	 */
	String resolveNativePlayerId(Participant participant, TurnBasedMatch match) {
		if(participant != null) {
			String matchId = "";
			if(match != null) {
				matchId = match.getMatchId();
			}
			String playerId = createNativePlayer(participant.getPlayer(), participant.getParticipantId(), matchId);
			if(debugLogsEnabled) {
				FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): createNativePlayer()"
						+ "\n    Player Identifier: " + playerId
						+ "\n    Participant Identifier: " + participant.getParticipantId()
						+ "\n    Match Identifier: " + matchId
						+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			if(playerId == null) {
				playerId = matchId + participant.getParticipantId();
				String displayName = participant.getDisplayName();
				String avatarUrl = "";
				if(participant.getIconImageUri() != null) {
						avatarUrl = participant.getIconImageUri().toString();
				}
				if(debugLogsEnabled) {
					FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): createNativePlayer()"
							+ "\n    Resolved Player Identifier: " + playerId
							+ "\n    Resolved Player Name: " + displayName
							+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
				}
				MultiplayerManager.createMultiplayerParticipant(backendId, matchId, playerId, participant.getParticipantId(), displayName, avatarUrl);
			}
			return playerId;
		}
		return null;
	}
	
	/**
	 * Picks whose turn is next after the local player by following the match's participant id
	 * order. Returns null for an uncached match.
	 */
	private String getNextParticipantId(String matchId) {
		TurnBasedMatch match = matchesById.get(matchId);
		if(match == null) {
			return null;
		}
		ArrayList<String> participantIds = match.getParticipantIds();
		String myId = null;
		// The local participant is the one whose player id equals the signed-in player's id;
		// participants without a Player are skipped.
		for(Participant p : match.getParticipants()) {
			if((p.getPlayer() != null) &&
					p.getPlayer().getPlayerId().equals(Games.Players.getCurrentPlayerId(gameHelper.getApiClient()))) {
				myId = p.getParticipantId();
				break;
			}
		}

		int myIndex = -1;
		
		for(int i = 0; i < participantIds.size(); ++i) {
			if(participantIds.get(i).equals(myId)) {
				// Holds the position after the local player, so "me at index 2" makes myIndex 3.
				myIndex = i + 1;
			}
		}

		int nextIndex;
		// Past the end wraps to the first participant only when no auto-match slots remain;
		// otherwise null is returned, leaving the next turn open. With ids [p1, p2, p3] and me at
		// p3, myIndex is 3: zero free slots gives p1, one free slot gives null. If the local
		// player is not found, myIndex stays -1 and the result is null.
		if(myIndex >= participantIds.size()) {
			if(match.getAvailableAutoMatchSlots() == 0) {
				nextIndex = 0;
			} else {
				nextIndex = -1;
			}
		} else {
			nextIndex = myIndex;
		}
		
		return nextIndex != -1 ? participantIds.get(nextIndex) : null;
	}
	
	/**
	 * Registers every participant, then hands the manager the raw participant ids in match order,
	 * the index of the pending participant, the mapped status and the match data. With forRematch
	 * the previous match's data is sent instead of the current data.
	 */
	void createNativeMatch(TurnBasedMatch match, boolean forRematch) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): createNativeMatch()"
					+ "\n    Match: " + match
					+ "\n    Use Previous Data: " + forRematch
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		ArrayList<Participant> participants = match.getParticipants();
		String pendingParticipantId = match.getPendingParticipantId();
		int activeParticipantIndex = 0;
		String[] participantIds = new String[participants.size()];
		for(int i = 0; i < participants.size(); ++i) {
			Participant part = participants.get(i);
			resolveNativePlayerId(part, match);
			participantIds[i] = part.getParticipantId();
			// With no pending participant, or none matching, the active index stays 0, so
			// participants [a, b] with b pending give 1 and with none pending give 0.
			if(part.getParticipantId().equals(pendingParticipantId)) {
				activeParticipantIndex = i;
			}
		}

		MultiplayerTypes.MultiplayerMatchStatus multiplayerStatus = toMatchStatus(match.getStatus(), match.getTurnStatus());
		MultiplayerManager.createTurnbasedMatch(backendId, match.getMatchId(), participantIds, activeParticipantIndex, multiplayerStatus, forRematch ? match.getPreviousMatchData() : match.getData(), forRematch);
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#startTurnBasedGame(boolean, int, int, long, int)
	 */
	@Override
	public void startTurnBasedGame(boolean requestAutoMatch,
			int minOpponents, int maxOpponents, long exclusiveBitMask, int variant) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): startTurnBasedGame()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// The bitmask and variant are queued before the picker opens because only onActivityResult
		// builds the match config; variant 0 is stored as -1, the same value used when the queue
		// is empty.
		if(isSignedIn()) {
			exclusiveBitMasks.add(exclusiveBitMask);
			if(variant == 0) {
				variants.add(-1);
			} else {
				variants.add(variant);
			}
			Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(gameHelper.getApiClient(), minOpponents, maxOpponents, requestAutoMatch);
			getActivity().startActivityForResult(intent, selectOpponentsRequestCode);
		} else {
			// false here matches the missing-data case in onActivityResult; true is only used when
			// the picker returns a non-OK result.
			MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, false);
		}
	}
	
	/**
	 * Returns whether the user is currently signed in.
	 * 
	 * @return true if the user is signed in, otherwise false
	 */
	private boolean isSignedIn() {
		// All three checks are needed: the helper is null before init, and its API client may be
		// null even when the helper exists.
		return gameHelper != null && gameHelper.getApiClient() != null && gameHelper.isSignedIn();
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#checkGames()
	 */
	@Override
	public void checkGames() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): checkGames()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// When not signed in nothing happens and no failure event is fired; the inbox's result
		// comes back in onActivityResult under inboxRequestCode.
		if(isSignedIn()) {
			Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(gameHelper.getApiClient());
			FrameworkWrapper.getActivity().startActivityForResult(intent, inboxRequestCode);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#requestResumableMatches()
	 */
	@Override
	public void requestResumableMatches() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): requestTurnbasedMatches()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(isSignedIn()) {
			// Loads only matches where it is the local player's turn or where they are invited;
			// the result goes to LoadMatchesResultCallback.
			int[] matchStatus = { TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_INVITED };
			PendingResult<LoadMatchesResult> pendingStatus = Games.TurnBasedMultiplayer.loadMatchesByStatus(gameHelper.getApiClient(), matchStatus);
			ResultCallback<LoadMatchesResult> callback = new LoadMatchesResultCallback(this);
			pendingStatus.setResultCallback(callback);
		} else {
			MultiplayerManager.fireOnRequestResumableMatchesFailure(backendId);
		}
	}

	/**
	 * Needs no sign-in; the work is posted to the UI thread through runOnUiThread and done by
	 * AvatarRequestRunnable.
	 */
	@Override
	public void requestAvatar(final String playerId, String avatarUrl, final boolean keepCache) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): requestAvatar()"
					+ "\n    Player Identifier: " + playerId
					+ "\n    Image URL: " + avatarUrl
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new AvatarRequestRunnable(this, playerId, keepCache, activity, avatarUrl));
	}
	
	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#cancelTurnBasedGame(java.lang.String)
	 */
	@Override
	public void cancelTurnBasedGame(String matchId) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): cancelTurnBasedGame()"
					+ "\n    Match Identifier: " + matchId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A null or empty match id goes straight to the failure event, passed through unchanged.
		if(isSignedIn() && (matchId != null) && (matchId.length() > 0)) {
			PendingResult<CancelMatchResult> pendingResult = Games.TurnBasedMultiplayer.cancelMatch(gameHelper.getApiClient(), matchId);
			ResultCallback<CancelMatchResult> resultCallback = new CancelMatchResultCallback(this, matchId);
			pendingResult.setResultCallback(resultCallback);
		} else {
			MultiplayerManager.fireOnCancelMatchFailure(backendId, matchId);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#sendTurnData(java.lang.String, java.lang.String, byte[])
	 */
	@Override
	public void sendTurnData(String matchId, String participantId, byte[] data) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): sendTurnData()"
					+ "\n    Match Identifier: " + matchId
					+ "\n    Participant Identifier: " + participantId
					+ "\n    Data Size: " + data.length
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Only cached matches can take a turn; a match that is not signed in, not cached, or whose
		// takeTurn throws falls through to the failure event at the end.
		if(isSignedIn()) {
			TurnBasedMatch match = matchesById.get(matchId);
			if(match != null) {
				if(match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
					String nextParticipantId;
					
					// An empty participant id lets getNextParticipantId choose the next player;
					// otherwise the match id is removed, so "M1p_2" in match "M1" becomes "p_2".
					// replace removes every occurrence of the match id, not only a leading one.
					if(participantId == null || participantId.length() == 0) {
						nextParticipantId = getNextParticipantId(matchId);
					} else {
						nextParticipantId = participantId.replace(matchId, "");
					}
					
					// An exception from takeTurn is caught and reported through the send-turn
					// failure event instead of escaping to the caller.
					try {
						PendingResult<UpdateMatchResult> pendingResult = Games.TurnBasedMultiplayer.takeTurn(gameHelper.getApiClient(), matchId, data, nextParticipantId);
						ResultCallback<UpdateMatchResult> resultCallback = new TakeTurnResultCallback(this, matchId);
						pendingResult.setResultCallback(resultCallback);
						// Returning here keeps the failure event below from firing once the
						// request has been started.
						return;
					} catch (Exception e) {
						// reported as a failure below
					}
				} else {
					//just notify the server that we are done
					finishTurnBasedGame(matchId, null, null);
					return;
				}
			}
		}
		MultiplayerManager.fireOnSendTurndataFailure(backendId, matchId);
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#finishTurnBasedGame(java.lang.String, byte[], java.util.ArrayList)
	 */
	@Override
	public void finishTurnBasedGame(String matchId, byte[] data,
			ArrayList<MultiplayerParticipantResult> results) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): finishTurnBasedGame()"
					+ "\n    Match Id: " + matchId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A null or empty match id, no sign-in, or an uncached match each fire the finish failure
		// event.
		if(isSignedIn() && (matchId != null) && (matchId.length() > 0)) {
			TurnBasedMatch match = matchesById.get(matchId);
			if(match != null) {
				ParticipantResult[] participantResults = null;
				// For a match that is no longer active, data is dropped and no results are sent,
				// so only completion is confirmed; for an active one each result's participant id
				// has the match id removed and its rank is passed through unchanged.
				if(match.getStatus() != TurnBasedMatch.MATCH_STATUS_ACTIVE) {
					data = null;
				} else if(results != null) {
					participantResults = new ParticipantResult[results.size()];
					for(int i = 0; i < results.size(); ++i) {
						MultiplayerParticipantResult result = results.get(i);
						participantResults[i] = new ParticipantResult(result.getParticipantId().replace(matchId, ""), toParticipantResultCode(result.getResult()), result.getRank());
					}
				}
				// Counts participants that have actually been invited, the local player included;
				// two participants with one NOT_INVITED_YET give 1.
				ArrayList<Participant> participants = match.getParticipants();
				int otherParticipants = 0;
				for(Participant p : participants) {
					if(p.getStatus() != Participant.STATUS_NOT_INVITED_YET) {
						++otherParticipants;
					}
				}
				// With more than one such participant the match is finished; otherwise it is
				// cancelled, and CancelOnFinishResultCallback handles that outcome.
				if(otherParticipants > 1) {
					PendingResult<FinishMatchResult> pendingResult = Games.TurnBasedMultiplayer.finishMatch(gameHelper.getApiClient(), matchId, data, participantResults);
					ResultCallback<FinishMatchResult> resultCallback = new FinishMatchResultCallback(this, matchId);
					pendingResult.setResultCallback(resultCallback);
				} else {
					PendingResult<CancelMatchResult> pendingResult = Games.TurnBasedMultiplayer.cancelMatch(gameHelper.getApiClient(), matchId);
					ResultCallback<CancelMatchResult> resultCallback = new CancelOnFinishResultCallback(this, matchId);
					pendingResult.setResultCallback(resultCallback);
				}
			} else {
				MultiplayerManager.fireOnFinishMatchFailure(backendId, matchId);
			}
		} else {
			MultiplayerManager.fireOnFinishMatchFailure(backendId, matchId);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#leaveTurnBasedGame(java.lang.String)
	 */
	@Override
	public void leaveTurnBasedGame(String matchId) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): leaveTurnBasedGame()"
					+ "\n    Match Identifier: " + matchId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(isSignedIn() && (matchId != null) && (matchId.length() > 0)) {
			TurnBasedMatch match = matchesById.get(matchId);
			PendingResult<LeaveMatchResult> pendingResult;
			// Leaving during the local player's turn needs leaveMatchDuringTurn and the next
			// participant, which may be null when getNextParticipantId finds no one. An uncached
			// match is left with plain leaveMatch.
			if((match == null) || (match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)) {
				pendingResult = Games.TurnBasedMultiplayer.leaveMatch(gameHelper.getApiClient(), matchId);
			} else {
				String nextParticipantId = getNextParticipantId(matchId);
				pendingResult = Games.TurnBasedMultiplayer.leaveMatchDuringTurn(gameHelper.getApiClient(), matchId, nextParticipantId);
			}
			ResultCallback<LeaveMatchResult> resultCallback = new LeaveMatchResultCallback(this, matchId);
			pendingResult.setResultCallback(resultCallback);
		} else {
			MultiplayerManager.fireOnLeaveMatchFailure(backendId, matchId);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#requestRematch(java.lang.String)
	 */
	@Override
	public void requestRematch(String matchId) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): requestRematch()"
					+ "\n    Match Identifier: " + matchId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(isSignedIn()) {
			// No cache check: any match id is handed to the rematch call.
			PendingResult<InitiateMatchResult> pendingResult = Games.TurnBasedMultiplayer.rematch(gameHelper.getApiClient(), matchId);
			ResultCallback<InitiateMatchResult> resultCallback = new RematchResultCallback(this, matchId);
			pendingResult.setResultCallback(resultCallback);
		} else {
			MultiplayerManager.fireOnRequestRematchFailure(backendId, matchId);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#canRematch(java.lang.String)
	 */
	@Override
	public boolean canRematch(String matchId) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): canRematch()"
					+ "\n    Match Identifier: " + matchId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		TurnBasedMatch match = matchesById.get(matchId);
		// An uncached match never allows a rematch.
		return match != null && match.canRematch();
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#getPendingMatch()
	 */
	@Override
	public String getPendingMatch() {
		if(isSignedIn()) {
			// Takes the match the helper holds, caches it and registers it; it counts as a rematch
			// when previous match data is present. Returns that match's id, or null when not
			// signed in or no match is held.
			TurnBasedMatch match = gameHelper.getTurnBasedMatch();

			if(match != null) {
				matchesById.put(match.getMatchId(), match);
				createNativeMatch(match, match.getPreviousMatchData() != null);
				return match.getMatchId();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.MultiplayerBackend#getParticipantStatus(java.lang.String, java.lang.String)
	 */
	@Override
	public MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId) {
		TurnBasedMatch match = matchesById.get(matchId);
		MultiplayerTypes.MultiplayerParticipantState participantState = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
		if(match != null) {
			// The match id is removed from the framework participant id before the lookup; an
			// uncached match or missing participant leaves UNKNOWN.
			Participant participant = match.getParticipant(participantId.replace(matchId, ""));
			if(participant != null) {
				participantState = toParticipantState(participant.getStatus());
			}
		}
		return participantState;
	}
	
	/**
	 * Created on the first successful sign-in, together with matchUpdateListener below, and kept
	 * so they are not registered again.
	 */
	private OnInvitationReceivedListener invitationListener;
	
	private OnTurnBasedMatchUpdateReceivedListener matchUpdateListener;

	/* (non-Javadoc)
	 * @see com.google.games.GameHelper.GameHelperListener#onSignInSucceeded(com.google.games.GameHelper)
	 */
	@Override
	public void onSignInSucceeded(GameHelper helper) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): onSignInSucceeded()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(isSignedIn()) {
			// The flag keeps a repeated sign-in from registering a second pair of listeners.
			if(!listenersRegistered) {
				matchUpdateListener = new TurnBasedMatchUpdateListener(this);
				Games.TurnBasedMultiplayer.registerMatchUpdateListener(helper.getApiClient(),
						matchUpdateListener);
				invitationListener = new InvitationReceivedListener(this);
				Games.Invitations.registerInvitationListener(helper.getApiClient(),
						invitationListener);
				listenersRegistered = true;
			}
			Player currentPlayer = Games.Players.getCurrentPlayer(helper.getApiClient());
			if(currentPlayer != null) {
					// The local player is registered with empty match and participant ids before
					// login success is fired, so the manager knows the player id it receives. No
					// current player, or no signed-in client, ends in login failure instead.
					createNativePlayer(currentPlayer, "", "");
					MultiplayerManager.fireOnLoginSuccess(backendId, currentPlayer.getPlayerId());
					return;
			}
		}
		MultiplayerManager.fireOnLoginFailure(backendId);
	}

	/* (non-Javadoc)
	 * @see com.google.games.GameHelper.GameHelperListener#onSignInFailed()
	 */
	@Override
	public void onSignInFailed() {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): onSignInFailed()"
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		MultiplayerManager.fireOnLoginFailure(backendId);
	}

	/* (non-Javadoc)
	 * @see com.google.games.GameHelper.GameHelperListener#onSignOut()
	 */
	@Override
	public void onSignOut() {
		MultiplayerManager.fireOnLogoutSuccess(backendId);
	}

	/* (non-Javadoc)
	 * @see com.google.games.GameHelper.GameHelperListener#onClosedUI()
	 */
	@Override
	public void onClosedUI() {
		MultiplayerManager.fireOnCloseUI(backendId);
	}

	/* (non-Javadoc)
	 * @see com.google.games.GameHelper.GameHelperListener#onPlayServicesWillStop()
	 */
	@Override
	public void onPlayServicesWillStop() {
		//not used at the moment
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityResultListener#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if(debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): checkGames()"
					+ "\n    Request Code: " + requestCode
					+ "\n    Result Code: " + responseCode
					+ "\n    Data: " + data
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A reconnect-required result is handed to the helper first, whatever request it belongs
		// to.
		if (responseCode == GameHelper.RESULT_RECONNECT_REQUIRED) {
			gameHelper.checkForSignOut(responseCode);
		} else if (requestCode == selectOpponentsRequestCode) {
			// A non-OK picker result reports failure with true; a missing Intent reports false.
			if (responseCode != Activity.RESULT_OK) {
				MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, true);
				return;
			}

			if (data == null) {
				MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, false);
				return;
			}

			// get the invitee list
			final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYERS);
			// get auto-match criteria
			int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
			int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
			// Takes the oldest queued bitmask and variant, matching the oldest startTurnBasedGame
			// call; an empty queue gives bitmask 0 and variant -1.
			long allowedBitMask = 0;
			if (exclusiveBitMasks.size() != 0) {
				allowedBitMask = exclusiveBitMasks.remove(0);
			}
			int allowedVariant = -1;
			if (variants.size() != 0) {
				allowedVariant = variants.remove(0);
			}
			// build the match config:
			Bundle a11yCriteria = null;
			// Auto-match criteria, and with them the bitmask, are used only when at least one
			// auto-match player is requested; otherwise the criteria stay null and only the
			// invited players are in the config.
			if (minAutoMatchPlayers > 0) {
				a11yCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
						maxAutoMatchPlayers, allowedBitMask);
			}
			
			TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
					.addInvitedPlayers(invitees)
					.setAutoMatchCriteria(a11yCriteria)
					.setVariant(allowedVariant)
					.build();
			
			PendingResult<InitiateMatchResult> pendingResult = Games.TurnBasedMultiplayer.createMatch(gameHelper.getApiClient(), tbmc);
			ResultCallback<InitiateMatchResult> resultCallback = new CreateMatchResultCallback(this);
			// The create-match outcome is reported by CreateMatchResultCallback.
			pendingResult.setResultCallback(resultCallback);
		} else if (requestCode == inboxRequestCode ) {
			// Same reporting as the picker: a non-OK result gives true, a missing Intent gives
			// false.
			if (responseCode != Activity.RESULT_OK) {
				MultiplayerManager.fireOnResumeMatchFailure(backendId, true);
				return;
			}

			if (data == null) {
				MultiplayerManager.fireOnResumeMatchFailure(backendId, false);
				return;
			}
			TurnBasedMatch match = (TurnBasedMatch) data.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
			if(match != null) {
				// The match is cached before any event is fired, so handlers can call back into
				// this backend with its id.
				matchesById.put(match.getMatchId(), match);
				MultiplayerTypes.MultiplayerMatchStatus status = toMatchStatus(match.getStatus(), match.getTurnStatus());
				// A match whose status maps to UNKNOWN is cached but no event is fired at all.
				if(status != MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN) {
					// A match that has not expired, has no data of its own and carries previous
					// match data is reported as a rematch and built from the previous data; every
					// other known status resumes with the current data.
					if((status != MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED) && (match.getData() == null) && (match.getPreviousMatchData() != null)) {
						createNativeMatch(match, true);
						MultiplayerManager.fireOnRequestRematchSuccess(backendId, match.getMatchId());
					} else {
						createNativeMatch(match, false);
						MultiplayerManager.fireOnResumeMatchSuccess(backendId, match.getMatchId());
					}
				}
			} else {
				MultiplayerManager.fireOnResumeMatchFailure(backendId, false);
				return;
			}
		}
	}
	
	/**
	 * The two API request flags can only be turned on here, never off, so any one backend asking
	 * for an API is enough; they are set before init calls register.
	 */
	public MultiplayerBackendGooglePlay(String backendId, HashMap<String, String> parameters) {
		this.backendId = backendId;
		// Reads the debug property, defaulting to false when absent.
		this.debugLogsEnabled = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", parameters, false);
		if(FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", parameters, false)) {
			GooglePlayHelperRegistry.requestGamesApi = true;
		}
		if(FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", parameters, false)) {
			GooglePlayHelperRegistry.requestCloudApi = true;
		}
	}
	
	/**
	 * Inner class, so it reads the outer backendId and debugLogsEnabled and removes itself from
	 * the outer pendingAvatarCallbacks.
	 */
	class AvatarImageLoadCallback implements ImageManager.OnImageLoadedListener {
		
		/**
		 * The avatar key and owner id are passed unchanged to createAvatar.
		 */
		private String avatarKey;
		private String avatarOwnerId;
		private boolean keepAvatarCache;

		AvatarImageLoadCallback(String avatarKey, String avatarOwnerId, boolean keepAvatarCache) {
			this.avatarKey = avatarKey;
			this.avatarOwnerId = avatarOwnerId;
			this.keepAvatarCache = keepAvatarCache;
		}
		
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable,
				boolean isRequestedDrawable) {
			if(debugLogsEnabled) {
				FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backendId + "): onImageLoaded()"
						+ "\n    Url: " + uri
						+ "\n    Drawable: " + drawable
						+ "\n    Is Requested Drawable: " + isRequestedDrawable
						+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BitmapDrawable bd = (BitmapDrawable) drawable;
			// Encoding happens only when keepAvatarCache or isRequestedDrawable is true and a
			// drawable is present; every other case, and a failed compress, still calls
			// createAvatar with null bytes, so each load gives the manager exactly one answer.
			if(bd != null && (keepAvatarCache || isRequestedDrawable)) {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				if(bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos)) {
					MultiplayerManager.createAvatar(avatarKey, avatarOwnerId, baos.toByteArray());
				} else {
					MultiplayerManager.createAvatar(avatarKey, avatarOwnerId, null);
				}
			} else {
				MultiplayerManager.createAvatar(avatarKey, avatarOwnerId, null);
			}
			// Removing itself here ends the list's reference to this callback.
			pendingAvatarCallbacks.remove(this);
		}
		
	}

}
