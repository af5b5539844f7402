/*
 * Routes multiplayer requests from the game to backend objects kept in a static map under a
 * caller-chosen key, and passes backend events back to native code. init loads a backend class by
 * name through reflection, stores it under its key and then initializes it. Every later request
 * names that key; a key with no backend makes the request do nothing or return a default. dispose
 * removes the entry. The fire methods and the two create methods form the reverse path, each
 * handing its arguments straight to a native method, with enums turned into ordinals.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Android Multiplayer wrapper
 */
public class MultiplayerManager {
	/**
	 * Shared by all backends: each init call overwrites it from that call's properties, so the
	 * most recent init decides.
	 */
	public static boolean enableLogs = false;
	
	public static final String TAG = "MultiplayerManager";

	/**
	 * Keyed by the backendKey given to init, so several backends can be live at once under
	 * different keys.
	 */
	private static HashMap<String, MultiplayerBackend> backends = new HashMap<String, MultiplayerBackend>();
	
	
	public static void init(String backendClass, String backendKey, HashMap<String, String> properties)
	{
		// Read under BACKEND_KEY_ENABLE_DEBUG_LOGS from the same properties map that is later
		// handed to the backend.
		enableLogs = Utility.getBooleanProperty(MultiplayerTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, true, false);

		// A class that fails to load or cast yields null; then nothing is stored and the key stays
		// unknown to every other method.
		MultiplayerBackend backend = createBackend(backendClass);
		
		if(backend != null)
		{
			// Stored before backend.init runs, so calls made with this key during initialization
			// already reach the backend. A repeated key replaces the earlier entry, and the
			// earlier backend's dispose is not called here.
			backends.put(backendKey, backend);
			backend.init(backendKey, properties);
		}
	}
	
	/**
	 * Needs a public no-argument constructor on the named class. The four caught exceptions are
	 * printed and turned into a null result instead of reaching the caller.
	 */
	private static MultiplayerBackend createBackend(String backendClass)
	{
		MultiplayerBackend result = null;
		try 
		{
			// Class.forName also runs the class's static initializer. The cast throws
			// ClassCastException when the class does not implement MultiplayerBackend.
			result = (MultiplayerBackend)Class.forName(backendClass).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void dispose(String backendKey)
	{
		// Removing first means later requests with this key find nothing, even while dispose runs;
		// an unknown key is ignored.
		MultiplayerBackend backend = backends.remove(backendKey);
		if(backend != null)
		{
			backend.dispose();
		}
	}
	
	/**
	 * Like each forwarding method below, looks the backend up by key and does nothing, or returns
	 * a default, when none is registered.
	 */
	public static void checkGames(String backendKey)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.checkGames();
		}
	}
	
	public static void login(String backendKey)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.login();
		}
	}
	
	/**
	 * Checks whether a multiplayer game can be rematched.
	 * @param matchID
	 */
	public static boolean canRematch(String backendKey, String matchID)
	{
		// False is the answer when no backend is registered for the key.
		boolean result = false;
		MultiplayerBackend backend = backends.get(backendKey);

		if(backend != null)
		{
			result = backend.canRematch(matchID);
		}
		return result;
	}
	
	public static void cancelTurnBasedGame(String backendKey, String matchID)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.cancelTurnBasedGame(matchID);
		}
	}
	
	/**
	 * matchData and the results list go to the backend as given; each result carries a participant
	 * id, a rank and an outcome.
	 */
	public static void finishTurnBasedGame(String backendKey, String matchID, byte[] matchData, ArrayList<MultiplayerParticipantResult> results)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.finishTurnBasedGame(matchID, matchData, results);
		}
	}
	
	public static String getPendingMatch(String backendKey)
	{
		// Null when the key has no backend; otherwise whatever the backend reports.
		String result = null;
		MultiplayerBackend backend = backends.get(backendKey);
		if(backend != null)
		{
			result = backend.getPendingMatch();
		}
		
		return result;
	}
	
	/**
	 * Returns the state as an ordinal so native code can read it as an int, so the native order
	 * must match MultiplayerParticipantState. An unknown key gives PARTICIPANT_STATUS_UNKNOWN,
	 * ordinal 7; PARTICIPANT_STATUS_JOINED would give 2.
	 */
	public static int getParticipantStatus(String backendKey, String matchID, String participantID)
	{
		int result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal();
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			MultiplayerTypes.MultiplayerParticipantState nativeResult = backend.getParticipantStatus(matchID, participantID);
			result = nativeResult.ordinal();
		}
		
		return result;
	}
	
	public static void leaveTurnBasedGame(String backendKey, String matchID)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.leaveTurnBasedGame(matchID);
		}
	}
	
	/**
	 * Requests the given avatar from a player. The player id is expected to be originating from the 
	 * corresponding multiplayer library.
	 * 
	 * The avatar will be identified by the given matchID and returned via callback. 
	 * @param playerID
	 * @param matchID
	 */
	public static void requestAvatar(String backendKey, String playerID, String matchID, boolean isExportForNative)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.requestAvatar(playerID, matchID, isExportForNative);
		}
	}
	
	public static void requestRematch(String backendKey, String matchID)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.requestRematch(matchID);
		}
	}
	
	/**
	 * Loads a list of resumable matches.
	 */
	public static void requestResumableMatches(String backendKey)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.requestResumableMatches();
		}
	}
	
	/**
	 * senderID and the turnData array are handed over as they are; the manager neither copies nor
	 * inspects the bytes.
	 */
	public static void sendTurnData(String backendKey, String matchID, String senderID, byte[] turnData)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.sendTurnData(matchID, senderID, turnData);
		}
	}
	
	/**
	 * All tuning values go to the backend as given; the manager applies no range checks to the
	 * player counts, seed or wait time.
	 */
	public static void startTurnBasedGame(String backendKey, boolean openCustomInvitationSystem, int minPlayers, int maxPlayers, long randomSeed, int maxWaittimeSeconds)
	{
		MultiplayerBackend backend = backends.get(backendKey);
		
		if(backend != null)
		{
			backend.startTurnBasedGame(openCustomInvitationSystem, minPlayers, maxPlayers, randomSeed, maxWaittimeSeconds);
		}
	}
	
	/**
	 * Java->Native callbacks follow below
	 */

	private static native void jniFireOnAvatarLoaded(String backendKey, String matchID, byte[] avatarData);
	/**
	 * Each fire method from here on forwards its arguments unchanged to a matching native method
	 * so the engine's native side receives the event. None of them keeps state or consults the
	 * backend map, so they work whether or not the key is registered.
	 */
	public static void fireOnAvatarLoaded(String backendKey, String matchID, byte[] avatarData)
	{
		jniFireOnAvatarLoaded(backendKey, matchID, avatarData);
	}

	private static native void jniFireOnCancelledMatch(String backendKey, String matchID);
	public static void fireOnCancelledMatch(String backendKey, String matchID) 
	{ 
		jniFireOnCancelledMatch(backendKey, matchID);
	}

	private static native void jniFireOnClosedUI(String backendKey);
	public static void fireOnClosedUI(String backendKey)
	{
		jniFireOnClosedUI(backendKey);
	}

	private static native void jniFireOnFailedToCancelMatch(String backendKey, String matchID);
	public static void fireOnFailedToCancelMatch(String backendKey, String matchID) 
	{
		jniFireOnFailedToCancelMatch(backendKey, matchID);
	}

	private static native void jniFireOnFailedToFinishedMatch(String backendKey, String matchID);
	public static void fireOnFailedToFinishedMatch(String backendKey, String matchID) 
	{
		jniFireOnFailedToFinishedMatch(backendKey, matchID);
	}

	private static native void jniFireOnFailedToInitializeRematch(String backendKey, String matchID);
	public static void fireOnFailedToInitializeRematch(String backendKey, String matchID) 
	{
		jniFireOnFailedToInitializeRematch(backendKey, matchID);
	}

	private static native void jniFireOnFailedToInitializeTurnbasedMatch(String backendKey, boolean turnbased);
	public static void fireOnFailedToInitializeTurnbasedMatch(String backendKey, boolean useCustomInvitationScreen) 
	{
		jniFireOnFailedToInitializeTurnbasedMatch(backendKey, useCustomInvitationScreen);
	}

	private static native void jniFireOnFailedToLeftMatch(String backendKey, String matchID);
	public static void fireOnFailedToLeftMatch(String backendKey, String matchID) 
	{
		jniFireOnFailedToLeftMatch(backendKey, matchID);
	}

	private static native void jniFireOnFailedToLoadResumableMatches(String backendKey);
	public static void fireOnFailedToLoadResumableMatches(String backendKey) 
	{
		jniFireOnFailedToLoadResumableMatches(backendKey);
	}

	private static native void jniFireOnFailedToLogin(String backendKey);
	public static void fireOnFailedToLogin(String backendKey) 
	{
		jniFireOnFailedToLogin(backendKey);
	}

	private static native void jniFireOnFailedToResumeGame(String backendKey, boolean myTurn);
	public static void fireOnFailedToResumeGame(String backendKey, boolean myTurn) 
	{
		jniFireOnFailedToResumeGame(backendKey, myTurn);
	}

	private static native void jniFireOnFailedToSendTurnData(String backendKey, String matchID);
	public static void fireOnFailedToSendTurnData(String backendKey, String matchID) 
	{
		jniFireOnFailedToSendTurnData(backendKey, matchID);
	}

	private static native void jniFireOnFinishedMatch(String backendKey, String matchID);
	public static void fireOnFinishedMatch(String backendKey, String matchID) 
	{
		jniFireOnFinishedMatch(backendKey, matchID);
	}

	private static native void jniFireOnInvitationReceived(String backendKey, String matchID);
	public static void fireOnInvitationReceived(String backendKey, String matchID) 
	{
		jniFireOnInvitationReceived(backendKey, matchID);
	}

	private static native void jniFireOnInvitationRemoved(String backendKey, String matchID);
	public static void fireOnInvitationRemoved(String backendKey, String matchID) 
	{
		jniFireOnInvitationRemoved(backendKey, matchID);
	}

	private static native void jniFireOnLeftMatch(String backendKey, String matchID);
	public static void fireOnLeftMatch(String backendKey, String matchID) 
	{
		jniFireOnLeftMatch(backendKey, matchID);
	}

	private static native void jniFireOnLogin(String backendKey, String playerID);
	public static void fireOnLogin(String backendKey, String playerID) 
	{
		jniFireOnLogin(backendKey, playerID);
	}

	private static native void jniFireOnLogout(String backendKey);
	public static void fireOnLogout(String backendKey) 
	{
		jniFireOnLogout(backendKey);
	}

	private static native void jniFireOnRematchInitialized(String backendKey, String matchID);
	public static void fireOnRematchInitialized(String backendKey, String matchID) 
	{
		jniFireOnRematchInitialized(backendKey, matchID);
	}

	private static native void jniFireOnResumableMatchesLoaded(String backendKey, int matchCount);
	public static void fireOnResumableMatchesLoaded(String backendKey, int matchCount) 
	{
		jniFireOnResumableMatchesLoaded(backendKey, matchCount);
	}

	private static native void jniFireOnResumeTurnBasedGame(String backendKey, String matchID);
	public static void fireOnResumeTurnbasedGame(String backendKey, String matchID)
	{
		jniFireOnResumeTurnBasedGame(backendKey, matchID);
	}

	private static native void jniFireOnTurnDataSent(String backendKey, String matchID);
	public static void fireOnTurnDataSent(String backendKey, String matchID) 
	{
		jniFireOnTurnDataSent(backendKey, matchID);
	}

	private static native void jniFireOnTurnbasedGameInitialized(String backendKey, String matchID);
	public static void fireOnTurnbasedGameInitialized(String backendKey, String matchID) 
	{
		jniFireOnTurnbasedGameInitialized(backendKey, matchID);
	}

	private static native void jniFireOnTurnbasedMatchReceived(String backendKey, String matchID);
	public static void fireOnTurnbasedMatchReceived(String backendKey, String matchID) 
	{
		jniFireOnTurnbasedMatchReceived(backendKey, matchID);
	}

	private static native void jniFireOnTurnbasedMatchRemoved(String backendKey, String matchID);
	public static void fireOnTurnbasedMatchRemoved(String backendKey, String matchID) 
	{
		jniFireOnTurnbasedMatchRemoved(backendKey, matchID);
	}

	private native static void jniCreateTurnbasedMatch(String matchID, String invitationID, String participantIDs[], int localParticipantStatus, int matchStatus, byte[] matchData, int dataLength, boolean myTurn);
	/**
	 * Converts matchStatus to its ordinal and computes the data length for native code; a null
	 * matchData gives length 0, so native code can rely on the length. For example,
	 * MATCH_STATUS_MY_TURN becomes 4 and a 12-byte array gives 12. localParticipantStatus is
	 * already an int and passes as given.
	 */
	public static void createTurnbasedMatch(String matchID, String invitationID, String participantIDs[], int localParticipantStatus, MultiplayerTypes.MultiplayerMatchStatus matchStatus, byte[] matchData, boolean myTurn) {
		jniCreateTurnbasedMatch(matchID, invitationID, participantIDs, localParticipantStatus, matchStatus.ordinal(), matchData, matchData == null ? 0 : matchData.length, myTurn);
	}
	
	private native static void jniCreateMultiplayerParticipant(String matchID, String participantID, String displayName, String avatarOriginalPath, String avatarScaledPath, String playerID);
	/**
	 * Forwards all six strings unchanged; nothing is checked for null here.
	 */
	public static void createMultiplayerParticipant(String matchID, String participantID, String displayName, String avatarOriginalPath, String avatarScaledPath, String playerID) {
		jniCreateMultiplayerParticipant(matchID, participantID, displayName, avatarOriginalPath, avatarScaledPath, playerID);
	}

}
