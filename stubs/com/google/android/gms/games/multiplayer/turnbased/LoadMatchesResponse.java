/*
 * Stand-in for Google Play Games services' loaded matches
 * (com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse): the lists the project
 * reads, the player's invitations and the matches where it is the player's turn.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;

import java.util.List;

public class LoadMatchesResponse {
	private final InvitationBuffer invitations;
	private final TurnBasedMatchBuffer myTurnMatches;

	LoadMatchesResponse(List<Invitation> invitations, List<TurnBasedMatch> myTurnMatches) {
		this.invitations = new InvitationBuffer(invitations);
		this.myTurnMatches = new TurnBasedMatchBuffer(myTurnMatches);
	}

	public InvitationBuffer getInvitations() {
		return invitations;
	}

	public TurnBasedMatchBuffer getMyTurnMatches() {
		return myTurnMatches;
	}

	public void release() {
		invitations.close();
		myTurnMatches.close();
	}
}
