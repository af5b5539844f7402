/*
 * Stand-in for Google Play Games services' turn-based match
 * (com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch). The service
 * (TurnBasedMultiplayer) keeps one record of each match; what it hands a player is a copy as the
 * match stands then, seen by that player (the turn status depends on who looks). A parcel carries
 * the match id and the player, and is read back as the match's copy at that time.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class TurnBasedMatch implements Parcelable {
	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_EXPIRED = 3;
	public static final int MATCH_STATUS_CANCELED = 4;

	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	final String matchId;
	final int variant;
	final long exclusiveBitMask;
	final byte[] previousMatchData;
	final ArrayList<Participant> participants = new ArrayList<Participant>();
	int status = MATCH_STATUS_ACTIVE;
	String pendingParticipantId;
	byte[] data;
	int availableAutoMatchSlots;
	String rematchId;
	/** The player this copy was made for; null in the service's own record. */
	private final String viewerId;

	TurnBasedMatch(String matchId, int variant, long exclusiveBitMask, int availableAutoMatchSlots, byte[] previousMatchData) {
		this.matchId = matchId;
		this.variant = variant;
		this.exclusiveBitMask = exclusiveBitMask;
		this.availableAutoMatchSlots = availableAutoMatchSlots;
		this.previousMatchData = previousMatchData;
		this.viewerId = null;
	}

	private TurnBasedMatch(TurnBasedMatch match, String viewerId) {
		this.matchId = match.matchId;
		this.variant = match.variant;
		this.exclusiveBitMask = match.exclusiveBitMask;
		this.previousMatchData = match.previousMatchData;
		for(Participant participant : match.participants) {
			participants.add(new Participant(participant));
		}
		this.status = match.status;
		this.pendingParticipantId = match.pendingParticipantId;
		this.data = match.data;
		this.availableAutoMatchSlots = match.availableAutoMatchSlots;
		this.rematchId = match.rematchId;
		this.viewerId = viewerId;
	}

	/** The match as it stands now, seen by the player. */
	TurnBasedMatch copyFor(String playerId) {
		return new TurnBasedMatch(this, playerId);
	}

	/** A copy that stays readable after its buffer is closed. */
	public TurnBasedMatch freeze() {
		return new TurnBasedMatch(this, viewerId);
	}

	Participant add(Player player, int participantStatus) {
		Participant participant = new Participant("p_" + (participants.size() + 1), player, participantStatus);
		participants.add(participant);
		return participant;
	}

	Participant participantOf(String playerId) {
		for(Participant participant : participants) {
			if(participant.getPlayer().getPlayerId().equals(playerId)) {
				return participant;
			}
		}
		return null;
	}

	public String getMatchId() {
		return matchId;
	}

	public int getStatus() {
		return status;
	}

	public int getTurnStatus() {
		Participant viewer = participantOf(viewerId);
		if(viewer != null && viewer.getStatus() == Participant.STATUS_INVITED) {
			return MATCH_TURN_STATUS_INVITED;
		}
		if(viewer == null || viewer.getStatus() != Participant.STATUS_JOINED) {
			return MATCH_TURN_STATUS_COMPLETE;
		}
		if(status == MATCH_STATUS_COMPLETE) {
			// the others finished: the player's turn to finish too
			return MATCH_TURN_STATUS_MY_TURN;
		}
		if(status == MATCH_STATUS_ACTIVE && viewer.getParticipantId().equals(pendingParticipantId)) {
			return MATCH_TURN_STATUS_MY_TURN;
		}
		if(status == MATCH_STATUS_ACTIVE || status == MATCH_STATUS_AUTO_MATCHING) {
			return MATCH_TURN_STATUS_THEIR_TURN;
		}
		return MATCH_TURN_STATUS_COMPLETE;
	}

	public String getPendingParticipantId() {
		return pendingParticipantId;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getPreviousMatchData() {
		return previousMatchData;
	}

	public int getAvailableAutoMatchSlots() {
		return availableAutoMatchSlots;
	}

	public boolean canRematch() {
		return status == MATCH_STATUS_COMPLETE && rematchId == null;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<Participant>(participants);
	}

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for(Participant participant : participants) {
			ids.add(participant.getParticipantId());
		}
		return ids;
	}

	public Participant getParticipant(String participantId) {
		for(Participant participant : participants) {
			if(participant.getParticipantId().equals(participantId)) {
				return participant;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(matchId);
		dest.writeString(viewerId);
	}

	public static final Parcelable.Creator<TurnBasedMatch> CREATOR = new Parcelable.Creator<TurnBasedMatch>() {
		@Override
		public TurnBasedMatch createFromParcel(Parcel source) {
			String matchId = source.readString();
			return Games.TurnBasedMultiplayer.copyOf(matchId, source.readString());
		}

		@Override
		public TurnBasedMatch[] newArray(int size) {
			return new TurnBasedMatch[size];
		}
	};
}
