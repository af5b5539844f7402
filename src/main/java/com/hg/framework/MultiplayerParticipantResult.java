/*
 * Holds one participant's id, match outcome and rank, as built by
 * MultiplayerManager.finishTurnBasedGame.
 */
package com.hg.framework;

public class MultiplayerParticipantResult {

    private final String mParticipantId;
    private final MultiplayerTypes.MultiplayerMatchResult mResult;
    private final int mRank;

    public MultiplayerParticipantResult(String participantId, int matchResult, int placing) {
        mParticipantId = participantId;
        // Indexes the enum by ordinal, so matchResult must be 0 to 3; any other value throws
        // ArrayIndexOutOfBoundsException.
        mResult = MultiplayerTypes.MultiplayerMatchResult.values()[matchResult];
        mRank = placing;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public MultiplayerTypes. MultiplayerMatchResult getResult() {
        return mResult;
    }

    public int getRank() {
        return mRank;
    }
}
