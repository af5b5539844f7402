/*
 * Holds one participant's final outcome and rank for finishTurnBasedGame, turning a result ordinal
 * into MultiplayerMatchResult once, in the constructor.
 */
package com.hg.android.cocos2dx.hgutil;

public class MultiplayerParticipantResult
{
	
	private final MultiplayerTypes.MultiplayerMatchResult mResult;
	private final int mRank; 
	private final String mParticipantId;
	
	
	public MultiplayerParticipantResult(String participantId, int matchResultOrdinal, int placement)
	{
		this.mParticipantId = participantId;
		// Ordinal 3 gives MATCH_RESULT_WIN; values outside 0 to 3 throw.
		mResult = MultiplayerTypes.MultiplayerMatchResult.values()[matchResultOrdinal];
		mRank = placement;
	}
	

	public String getParticipantId() 
	{
		return mParticipantId;
	}
	
	public int getRank() 
	{
		return mRank;
	}
	
	public MultiplayerTypes.MultiplayerMatchResult getResult() 
	{
		return mResult;
	}

	
}
