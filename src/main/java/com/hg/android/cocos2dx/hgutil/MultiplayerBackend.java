package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface that all multiplayer plugins should implement
 */
public interface MultiplayerBackend {
	
	/**
	 * Tells plugin to initialize itself, by recalling its saved login state
	 * and registering anything that needs to be registered.
	 */
	public void init(String string, HashMap<String, String> params);
	
	/**
	 * Tells plugin to deregister all callbacks and other things that is needed for shutting down
	 */
	public void dispose();
	
	/**
	 * Returns the pending match (if any).
	 */
	public String getPendingMatch();
	
	/**
	 * Triggers an explicit login via the plugin's backend
	 */
	public void login();
	
	/**
	 * Logs out of plugin's backend
	 */
	public void logout();
	
	/**
	 * Tells plugin to check if it can determine if there are stored games that can be resumed
	 */
	public void checkGames();

	/**
	 * Asks the plugin if a rematch is possible for the given match.
	 * 
	 * @param matchId Match to be questioned on
	 */
	public boolean canRematch(String matchId);
	
	/**
	 * Asks the plugin to request a rematch.
	 * @param matchId ID of the match to be rematched on.
	 */
	public void requestRematch(String matchId);
	
	/**
	 * Asks the plugin to request the matches that can be resumed.
	 */
	public void requestResumableMatches();
	
	/**
	 * Asks the plugin to start a turn-based game flow with given criteria
	 * 
	 * @param exclusiveBitMask used exclusive bitmask to denote roles that should be excluded
	 */
	public void startTurnBasedGame(boolean autoMatch, int minOpponents, int maxOpponents, long variant, int exclusiveBitMask);
	
	/**
	 * Asks the plugin to complete a running match
	 * 
	 * @param results results of the participants
	 */
	public void finishTurnBasedGame(String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> results);
	
	/**
	 * Asks the plugin to cancel a running match
	 * 
	 * @param matchId ID of the match to be canceled
	 */
	public void cancelTurnBasedGame(String matchId);

	/**
	 *  Asks the plugin to leave a running match
	 *  
	 *  @param matchId ID of the match to be left
	 */
	public void leaveTurnBasedGame(String matchId);
	
	/**
	* Asks the plugin to send game data to other participants in the running match
	* 
	* @param matchId ID of the match
	* @param target participant ID accepting data
	* @param data data to be sent
	*/	
	public void sendTurnData(String matchId, String target, byte[] data);

	/**
	 * Returns the state of a participant in the match
	 * 
	 * @param matchId Match to be checked on
	 * @param participantId participant ID to look up
	 */
	public MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId);
	
	/**
	 * Starts downloading an opponent's avatar
	 * @param participantId participant ID to load avatar for
	 * @param avatarUrl URL to participant avatar to load
	 * @param highres if true, load in hi-res
	 */
	public void requestAvatar(String participantId, String avatarUrl, boolean highres);
		
}
