package com.hg.android.cocos2dx.hgutil;

public class MultiplayerTypes 
{
	/**
	 * Enumeration type. Defines the state of a match.
	 */
	public enum MultiplayerMatchStatus
	{
		MATCH_STATUS_UNKNOWN,
		MATCH_STATUS_CANCELED,
		MATCH_STATUS_COMPLETE,
		MATCH_STATUS_EXPIRED,
		MATCH_STATUS_MY_TURN,
		MATCH_STATUS_THEIR_TURN,
	};
	
	/**
	 * Enumeration type. Defines the possible state of a participant.
	 */
	public enum MultiplayerParticipantState
	{
		PARTICIPANT_STATUS_NOT_INVITED_YET,
		PARTICIPANT_STATUS_INVITED,
		PARTICIPANT_STATUS_JOINED,
		PARTICIPANT_STATUS_DECLINED,
		PARTICIPANT_STATUS_LEFT,
		PARTICIPANT_STATUS_FINISHED,
		PARTICIPANT_STATUS_UNRESPONSIVE,
		PARTICIPANT_STATUS_UNKNOWN
	};
	
	/**
	 * Enumeration type. Defines which result describes the results of
	 * a participant for a specific match.
	 */
	public enum MultiplayerMatchResult
	{
		MATCH_RESULT_NONE,
		MATCH_RESULT_LOSS,
		MATCH_RESULT_TIE,
		MATCH_RESULT_WIN
	};

	/**
	 * Property to enable debug logs.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "multiplayermanager.debug.logs";
}
