/*
 * Declares the multiplayer operations a service implementation must provide. MultiplayerManager
 * looks an implementation up by backend id and forwards each call here: queries run on the
 * caller's thread, and every other method runs posted to the activity's UI thread.
 */
package com.hg.framework.manager;

import java.util.ArrayList;

public interface MultiplayerBackend {
	
	public boolean canRematch(String matchId);
	
	public void cancelTurnBasedGame(String matchId);

	public void checkGames();

	public void dispose();
	
	public void finishTurnBasedGame(String matchId, byte[] data, ArrayList <MultiplayerParticipantResult> results);
	
	public MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId);
	
	public String getPendingMatch();

	public void init();
	
	public void leaveTurnBasedGame(String matchId);

	public void login();

	public void logout();
	
	public void requestAvatar(String playerId, String size, boolean silhouette);
	
	public void requestRematch(String matchId);

	public void requestResumableMatches();

	public void sendTurnData(String matchId, String participantId, byte[] data);
	
	public void startTurnBasedGame(boolean autoMatch, int minPlayers, int maxPlayers, long variant, int exclusiveCount);

}
