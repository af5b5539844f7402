/*
 * Stand-in for Google Play Games services' invitation
 * (com.google.android.gms.games.multiplayer.Invitation): a turn-based match's invitation, under
 * the match's id, from the participant who created the match.
 */
package com.google.android.gms.games.multiplayer;

public class Invitation {
	private final String invitationId;
	private final Participant inviter;

	public Invitation(String invitationId, Participant inviter) {
		this.invitationId = invitationId;
		this.inviter = inviter;
	}

	public String getInvitationId() {
		return invitationId;
	}

	public Participant getInviter() {
		return inviter;
	}
}
