/*
 * Stand-in for Google Play Games services' invitation
 * (com.google.android.gms.games.multiplayer.Invitation): a turn-based match's invitation, from
 * the participant who created the match.
 */
package com.google.android.gms.games.multiplayer;

public class Invitation {
	private final Participant inviter;

	public Invitation(Participant inviter) {
		this.inviter = inviter;
	}

	public Participant getInviter() {
		return inviter;
	}
}
