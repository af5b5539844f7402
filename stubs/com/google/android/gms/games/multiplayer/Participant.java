/*
 * Stand-in for Google Play Games services' match participant
 * (com.google.android.gms.games.multiplayer.Participant): a player's seat in a match, its state
 * and, once the match is finished, its result.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
	public static final int STATUS_NOT_INVITED_YET = 0;
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_LEFT = 4;
	public static final int STATUS_FINISHED = 5;
	public static final int STATUS_UNRESPONSIVE = 6;

	private final String participantId;
	private final Player player;
	private int status;
	private ParticipantResult result;

	public Participant(String participantId, Player player, int status) {
		this.participantId = participantId;
		this.player = player;
		this.status = status;
	}

	/** A copy as it stands now. */
	public Participant(Participant other) {
		this(other.participantId, other.player, other.status);
		this.result = other.result;
	}

	public String getParticipantId() {
		return participantId;
	}

	public Player getPlayer() {
		return player;
	}

	public String getDisplayName() {
		return player.getDisplayName();
	}

	public Uri getIconImageUri() {
		return player.getIconImageUri();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ParticipantResult getResult() {
		return result;
	}

	public void setResult(ParticipantResult result) {
		this.result = result;
	}
}
