/*
 * Immutable record of one participant's outcome, built by MultiplayerManager.finishTurnBasedGame
 * from parallel id and result arrays and handed to the backend.
 */
package com.hg.framework.manager;

public class MultiplayerParticipantResult {
	
	private final String participantId;
	private final MultiplayerTypes.MultiplayerMatchResult result;
	private final int rank;
	
	public MultiplayerParticipantResult (String participantId, int resultId, int rank) {
		this.participantId = participantId;
		// resultId indexes the MultiplayerMatchResult constants, so it depends on their declared
		// order; a negative or too large value throws ArrayIndexOutOfBoundsException.
		this.result = MultiplayerTypes.MultiplayerMatchResult.values()[resultId];
	    this.rank = rank;
	}
	
	public String getParticipantId () {
		return participantId;
	}
	
	public int getRank () {
		return rank;
	}
	
	public MultiplayerTypes.MultiplayerMatchResult getResult () {
		return result;
	}

}
