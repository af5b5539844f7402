/*
 * Stand-in for Google Play Games services' turn-based multiplayer API and its server
 * (com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer, reached as
 * Games.TurnBasedMultiplayer). Matches live in memory, made only from what the games clients send:
 * the creator takes the first turn; an invited player is asked (invitation) when the turn first
 * passes to them, and joins by accepting (the inbox screen) or by taking the turn; a turn passed to
 * nobody waits for an auto-match player, whose own auto-match request (same variant, no common
 * exclusive bit) joins the match; a finished match asks each other player to finish too; a
 * canceled match is removed for the others. Results come back through the real PendingResult, on
 * the main thread. Each player's match-update listener is told while its client is connected; a
 * turn that reaches a player who isn't listening is kept for their next sign-in (GameHelper.getTurnBasedMatch()).
 * The opponent-selection and inbox screens are intents answered through the activity result: the
 * selection answers Games.EXTRA_PLAYERS and the auto-match bounds, the inbox (its EXTRA_MATCHES
 * lists the player's matches) answers Multiplayer.EXTRA_TURN_BASED_MATCH.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Play Games services declares TurnBasedMultiplayer as an interface whose calls go to the service,
 * while this stub is a class that keeps every match and listener in its own maps, so all state
 * lives only in this object.
 */
public class TurnBasedMultiplayer {
	public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
	public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INBOX";
	/** What the selection screen offers: its player bounds and whether auto-match may fill seats. */
	public static final String EXTRA_MIN_PLAYERS = "min_players";
	public static final String EXTRA_MAX_PLAYERS = "max_players";
	public static final String EXTRA_ALLOW_AUTOMATCH = "allow_automatch";
	/** What the inbox screen shows: the player's matches. */
	public static final String EXTRA_MATCHES = "matches";

	public interface InitiateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface UpdateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface FinishMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface LeaveMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface CancelMatchResult extends Result {
		String getMatchId();
	}

	public interface LoadMatchesResult extends Result {
		LoadMatchesResponse getMatches();
	}

	private static class Outcome implements InitiateMatchResult, UpdateMatchResult, FinishMatchResult, LeaveMatchResult, CancelMatchResult, LoadMatchesResult {
		private final Status status;
		private final TurnBasedMatch match;
		private final String matchId;
		private final LoadMatchesResponse matches;

		Outcome(int statusCode, TurnBasedMatch match, String matchId, LoadMatchesResponse matches) {
			this.status = new Status(statusCode);
			this.match = match;
			this.matchId = matchId;
			this.matches = matches;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public TurnBasedMatch getMatch() {
			return match;
		}

		@Override
		public String getMatchId() {
			return matchId;
		}

		@Override
		public LoadMatchesResponse getMatches() {
			return matches;
		}
	}

	private final Map<String, TurnBasedMatch> matches = new LinkedHashMap<String, TurnBasedMatch>();
	private final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> listeners = new LinkedHashMap<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener>();
	/** Per player, the latest match whose turn reached them while they weren't listening. */
	private final Map<String, String> notifiedMatches = new HashMap<String, String>();
	private int matchCount = 0;

	/**
	 * Every result here is ready as soon as it is returned, unlike the service, whose results
	 * arrive after a round trip.
	 */
	private static <R extends Result> PendingResult<R> answer(R result) {
		return PendingResults.immediatePendingResult(result);
	}

	private static Outcome ok(TurnBasedMatch match) {
		return new Outcome(GamesStatusCodes.STATUS_OK, match, match.matchId, null);
	}

	private static Outcome failed(int statusCode, String matchId) {
		return new Outcome(statusCode, null, matchId, null);
	}

	private static String playerId(GoogleApiClient client) {
		return Games.Players.getCurrentPlayerId(client);
	}

	/**
	 * The client argument is ignored and the intent is built here, with its bounds as extras,
	 * whereas in Play Games services the connected client supplies the opponent-selection screen.
	 */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		return new Intent(ACTION_SELECT_OPPONENTS)
				.putExtra(EXTRA_MIN_PLAYERS, minPlayers)
				.putExtra(EXTRA_MAX_PLAYERS, maxPlayers)
				.putExtra(EXTRA_ALLOW_AUTOMATCH, allowAutomatch);
	}

	/**
	 * The inbox gets copies of the matches made when the intent is built, so later moves do not
	 * show in it, unlike the service's live inbox screen.
	 */
	public Intent getInboxIntent(GoogleApiClient client) {
		ArrayList<TurnBasedMatch> shown = new ArrayList<TurnBasedMatch>();
		for(TurnBasedMatch match : matches.values()) {
			Participant me = match.participantOf(playerId(client));
			if(me != null && me.getStatus() != Participant.STATUS_NOT_INVITED_YET) {
				shown.add(match.copyFor(playerId(client)));
			}
		}
		return new Intent(ACTION_INBOX).putParcelableArrayListExtra(EXTRA_MATCHES, shown);
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		listeners.put(client, listener);
	}

	public void unregisterMatchUpdateListener(GoogleApiClient client) {
		listeners.remove(client);
	}

	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		Player me = Games.Players.getCurrentPlayer(client);
		Bundle criteria = config.autoMatchCriteria;
		long mask = criteria == null ? 0 : criteria.getLong(RoomConfig.KEY_EXCLUSIVE_BIT_MASK);
		if(criteria != null && config.invitedPlayerIds.isEmpty()) {
			for(TurnBasedMatch match : matches.values()) {
				if(match.status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && match.variant == config.variant
						&& (match.exclusiveBitMask & mask) == 0 && match.participantOf(me.getPlayerId()) == null) {
					match.pendingParticipantId = match.add(me, Participant.STATUS_JOINED).getParticipantId();
					match.availableAutoMatchSlots--;
					match.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
					notifyOthers(match, me.getPlayerId());
					return answer(ok(match.copyFor(me.getPlayerId())));
				}
			}
		}
		int slots = criteria == null ? 0 : criteria.getInt(RoomConfig.KEY_MAX_PLAYERS);
		// Match ids here are match_ followed by a running count and are unique only within this
		// object, whereas Play Games services assigns its own ids.
		TurnBasedMatch match = new TurnBasedMatch("match_" + (++matchCount), config.variant, mask, slots, null);
		match.pendingParticipantId = match.add(me, Participant.STATUS_JOINED).getParticipantId();
		for(String invitedId : config.invitedPlayerIds) {
			Player invited = Games.Players.find(invitedId);
			if(invited == null) {
				return answer(failed(GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION, null));
			}
			match.add(invited, Participant.STATUS_NOT_INVITED_YET);
		}
		matches.put(match.matchId, match);
		return answer(ok(match.copyFor(me.getPlayerId())));
	}

	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
		TurnBasedMatch previous = matches.get(matchId);
		if(previous == null || previous.participantOf(playerId(client)) == null) {
			return answer(failed(GamesStatusCodes.STATUS_MATCH_NOT_FOUND, matchId));
		}
		if(!previous.canRematch()) {
			return answer(failed(GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED, matchId));
		}
		TurnBasedMatch match = new TurnBasedMatch("match_" + (++matchCount), previous.variant, previous.exclusiveBitMask, 0, previous.data);
		match.pendingParticipantId = match.add(Games.Players.getCurrentPlayer(client), Participant.STATUS_JOINED).getParticipantId();
		for(Participant participant : previous.participants) {
			if(!participant.getPlayer().getPlayerId().equals(playerId(client))) {
				match.add(participant.getPlayer(), Participant.STATUS_NOT_INVITED_YET);
			}
		}
		previous.rematchId = match.matchId;
		matches.put(match.matchId, match);
		return answer(ok(match.copyFor(playerId(client))));
	}

	/** The inbox screen's accepting of an invitation (the invitation id is the match id): the player joins. */
	public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
		TurnBasedMatch match = matches.get(invitationId);
		Participant me = match == null ? null : match.participantOf(playerId(client));
		if(me == null || me.getStatus() != Participant.STATUS_INVITED) {
			return answer(failed(GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, invitationId));
		}
		me.setStatus(Participant.STATUS_JOINED);
		return answer(ok(match.copyFor(playerId(client))));
	}

	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId) {
		TurnBasedMatch match = matches.get(matchId);
		int refusal = checkTurn(match, client);
		if(refusal == GamesStatusCodes.STATUS_OK) {
			refusal = checkNext(match, pendingParticipantId);
		}
		if(refusal != GamesStatusCodes.STATUS_OK) {
			return answer(failed(refusal, matchId));
		}
		match.participantOf(playerId(client)).setStatus(Participant.STATUS_JOINED);
		match.data = matchData;
		passTurn(match, pendingParticipantId);
		notifyOthers(match, playerId(client));
		return answer(ok(match.copyFor(playerId(client))));
	}

	public PendingResult<FinishMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData, ParticipantResult... results) {
		TurnBasedMatch match = matches.get(matchId);
		if(match == null || match.participantOf(playerId(client)) == null) {
			return answer(failed(GamesStatusCodes.STATUS_MATCH_NOT_FOUND, matchId));
		}
		Participant me = match.participantOf(playerId(client));
		if(match.status == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			if(!me.getParticipantId().equals(match.pendingParticipantId)) {
				return answer(failed(GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, matchId));
			}
			match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
			match.pendingParticipantId = null;
			if(matchData != null) {
				match.data = matchData;
			}
		} else if(match.status != TurnBasedMatch.MATCH_STATUS_COMPLETE || me.getStatus() != Participant.STATUS_JOINED) {
			return answer(failed(GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH, matchId));
		}
		me.setStatus(Participant.STATUS_FINISHED);
		if(results != null) {
			for(ParticipantResult result : results) {
				Participant participant = match.getParticipant(result.getParticipantId());
				if(participant != null) {
					participant.setResult(result);
				}
			}
		}
		notifyOthers(match, playerId(client));
		return answer(ok(match.copyFor(playerId(client))));
	}

	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = matches.get(matchId);
		int refusal = checkActive(match, client);
		if(refusal == GamesStatusCodes.STATUS_OK && match.participantOf(playerId(client)).getParticipantId().equals(match.pendingParticipantId)) {
			// in their turn a player leaves with leaveMatchDuringTurn, which hands the turn on
			refusal = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
		}
		if(refusal != GamesStatusCodes.STATUS_OK) {
			return answer(failed(refusal, matchId));
		}
		match.participantOf(playerId(client)).setStatus(Participant.STATUS_LEFT);
		notifyOthers(match, playerId(client));
		return answer(ok(match.copyFor(playerId(client))));
	}

	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
		TurnBasedMatch match = matches.get(matchId);
		int refusal = checkTurn(match, client);
		if(refusal == GamesStatusCodes.STATUS_OK) {
			refusal = checkNext(match, pendingParticipantId);
		}
		if(refusal != GamesStatusCodes.STATUS_OK) {
			return answer(failed(refusal, matchId));
		}
		match.participantOf(playerId(client)).setStatus(Participant.STATUS_LEFT);
		passTurn(match, pendingParticipantId);
		notifyOthers(match, playerId(client));
		return answer(ok(match.copyFor(playerId(client))));
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = matches.get(matchId);
		int refusal = checkActive(match, client);
		if(refusal != GamesStatusCodes.STATUS_OK) {
			return answer(failed(refusal, matchId));
		}
		match.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
		match.pendingParticipantId = null;
		for(Participant participant : match.participants) {
			String otherId = participant.getPlayer().getPlayerId();
			if(otherId.equals(playerId(client))) {
				continue;
			}
			if(participant.getStatus() == Participant.STATUS_INVITED) {
				Games.Invitations.notifyRemoved(otherId, matchId);
			} else if(participant.getStatus() == Participant.STATUS_JOINED) {
				for(OnTurnBasedMatchUpdateReceivedListener listener : listenersOf(otherId)) {
					listener.onTurnBasedMatchRemoved(matchId);
				}
			}
		}
		return answer(new Outcome(GamesStatusCodes.STATUS_OK, null, matchId, null));
	}

	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses) {
		ArrayList<Invitation> invitations = new ArrayList<Invitation>();
		ArrayList<TurnBasedMatch> myTurn = new ArrayList<TurnBasedMatch>();
		for(int turnStatus : matchTurnStatuses) {
			for(TurnBasedMatch match : matches.values()) {
				Participant me = match.participantOf(playerId(client));
				if(me == null || me.getStatus() == Participant.STATUS_NOT_INVITED_YET || match.copyFor(playerId(client)).getTurnStatus() != turnStatus) {
					continue;
				}
				// Only invitations and my-turn matches are collected, so asking for
				// MATCH_TURN_STATUS_THEIR_TURN or MATCH_TURN_STATUS_COMPLETE yields nothing here,
				// unlike Play Games services, whose response also carries their-turn and completed
				// matches.
				if(turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
					invitations.add(invitationOf(match));
				} else if(turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
					myTurn.add(match.copyFor(playerId(client)));
				}
			}
		}
		return answer(new Outcome(GamesStatusCodes.STATUS_OK, null, null, new LoadMatchesResponse(invitations, myTurn)));
	}

	/** The match whose turn reached the client's player while they weren't listening, once. */
	public TurnBasedMatch takeNotifiedMatch(GoogleApiClient client) {
		String matchId = notifiedMatches.remove(playerId(client));
		return matchId == null ? null : matches.get(matchId).copyFor(playerId(client));
	}

	/** The match as it stands now, seen by the player; null if unknown. */
	public TurnBasedMatch copyOf(String matchId, String playerId) {
		TurnBasedMatch match = matches.get(matchId);
		return match == null ? null : match.copyFor(playerId);
	}

	private int checkActive(TurnBasedMatch match, GoogleApiClient client) {
		if(match == null || match.participantOf(playerId(client)) == null) {
			return GamesStatusCodes.STATUS_MATCH_NOT_FOUND;
		}
		if(match.status != TurnBasedMatch.MATCH_STATUS_ACTIVE && match.status != TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
			return GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH;
		}
		if(match.participantOf(playerId(client)).getStatus() != Participant.STATUS_JOINED) {
			return GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
		}
		return GamesStatusCodes.STATUS_OK;
	}

	/** Whether the client's player may take the turn: the match is active and waits for them. */
	private int checkTurn(TurnBasedMatch match, GoogleApiClient client) {
		if(match == null || match.participantOf(playerId(client)) == null) {
			return GamesStatusCodes.STATUS_MATCH_NOT_FOUND;
		}
		if(match.status != TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			return GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH;
		}
		if(!match.participantOf(playerId(client)).getParticipantId().equals(match.pendingParticipantId)) {
			return GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
		}
		return GamesStatusCodes.STATUS_OK;
	}

	/** Whether the turn may pass to the participant: one still in the match, or nobody while seats are open. */
	private int checkNext(TurnBasedMatch match, String participantId) {
		if(participantId == null) {
			return match.availableAutoMatchSlots > 0 ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
		}
		Participant next = match.getParticipant(participantId);
		if(next == null || (next.getStatus() != Participant.STATUS_NOT_INVITED_YET
				&& next.getStatus() != Participant.STATUS_INVITED && next.getStatus() != Participant.STATUS_JOINED)) {
			return GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
		}
		return GamesStatusCodes.STATUS_OK;
	}

	private void passTurn(TurnBasedMatch match, String participantId) {
		match.pendingParticipantId = participantId;
		if(participantId == null) {
			match.status = TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING;
			return;
		}
		Participant next = match.getParticipant(participantId);
		if(next.getStatus() == Participant.STATUS_NOT_INVITED_YET) {
			next.setStatus(Participant.STATUS_INVITED);
			Games.Invitations.notifyReceived(next.getPlayer().getPlayerId(), invitationOf(match));
		}
	}

	private Invitation invitationOf(TurnBasedMatch match) {
		return new Invitation(new Participant(match.participants.get(0)));
	}

	private ArrayList<OnTurnBasedMatchUpdateReceivedListener> listenersOf(String playerId) {
		ArrayList<OnTurnBasedMatchUpdateReceivedListener> found = new ArrayList<OnTurnBasedMatchUpdateReceivedListener>();
		for(Map.Entry<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> entry : listeners.entrySet()) {
			if(entry.getKey().isConnected() && playerId(entry.getKey()).equals(playerId)) {
				found.add(entry.getValue());
			}
		}
		return found;
	}

	/** Sends the match to the other players in it; a turn that finds nobody listening waits for sign-in. */
	private void notifyOthers(TurnBasedMatch match, String senderId) {
		for(Participant participant : match.participants) {
			String otherId = participant.getPlayer().getPlayerId();
			if(otherId.equals(senderId) || (participant.getStatus() != Participant.STATUS_JOINED
					&& participant.getStatus() != Participant.STATUS_FINISHED)) {
				continue;
			}
			TurnBasedMatch copy = match.copyFor(otherId);
			ArrayList<OnTurnBasedMatchUpdateReceivedListener> found = listenersOf(otherId);
			for(OnTurnBasedMatchUpdateReceivedListener listener : found) {
				// Listeners are called inside the sending player's own call, before that call's
				// result is returned, whereas the service delivers updates later on its own
				// schedule.
				listener.onTurnBasedMatchReceived(copy);
			}
			if(found.isEmpty() && copy.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				notifiedMatches.put(otherId, match.matchId);
			}
		}
	}
}
