/*
 * Bridges native code and pluggable multiplayer backends through static state only. create builds
 * a backend by reflection and stores it under its id in a shared map; dispose removes it.
 * Forwarding methods look the id up and do nothing when it is absent. canRematch,
 * getParticipantStatus and getPendingMatch answer on the caller's thread; the rest post the
 * backend call to the activity's UI thread and return at once. The create* and fireOn* methods
 * send events back through NativeMessageHandler, tagged with the id set by configure, so configure
 * should run before any event is fired.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiplayerManager {
	
	/**
	 * Event types go to native code as ordinals, from 0 for CALLBACK_LOGIN_SUCCESS to 26 for
	 * CALLBACK_CREATE_AVATAR. Reordering or inserting constants changes the numbers the receiver
	 * sees.
	 */
	private enum MultiplayerCallbackType {
		CALLBACK_LOGIN_SUCCESS,
		CALLBACK_LOGIN_FAILURE,
		CALLBACK_LOGOUT_SUCCESS,
		CALLBACK_CLOSE_UI,
		CALLBACK_START_TURNBASED_GAME_SUCCESS,
		CALLBACK_START_TURNBASED_GAME_FAILURE,
		CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS,
		CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE,
		CALLBACK_SEND_TURNDATA_SUCCESS,
		CALLBACK_SEND_TURNDATA_FAILURE,
		CALLBACK_RESUME_MATCH_SUCCESS,
		CALLBACK_RESUME_MATCH_FAILURE,
		CALLBACK_REQUEST_REMATCH_SUCCESS,
		CALLBACK_REQUEST_REMATCH_FAILURE,
		CALLBACK_FINISH_MATCH_SUCCESS,
		CALLBACK_FINISH_MATCH_FAILURE,
		CALLBACK_LEAVE_MATCH_SUCCESS,
		CALLBACK_LEAVE_MATCH_FAILURE,
		CALLBACK_CANCEL_MATCH_SUCCESS,
		CALLBACK_CANCEL_MATCH_FAILURE,
		CALLBACK_MATCH_RECEIVED,
		CALLBACK_MATCH_REMOVED,
		CALLBACK_INVITATION_RECEIVED,
		CALLBACK_INVITATION_REMOVED,
		CALLBACK_CREATE_TURNBASED_GAME,
		CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT,
		CALLBACK_CREATE_AVATAR
	}

	/**
	 * Raw map from backend id to MultiplayerBackend, shared by all static methods without
	 * synchronization. Putting an id a second time replaces the earlier backend without disposing
	 * it.
	 */
	private static HashMap backends = new HashMap();

	/**
	 * The class needs a public constructor taking (String, HashMap), since getConstructor finds
	 * only public ones. Each listed reflection failure is printed and yields null. A class that
	 * does not implement MultiplayerBackend makes the cast throw ClassCastException, which is not
	 * caught here.
	 */
	private static MultiplayerBackend createBackend (String backendId, String className, HashMap <String, String> options) {
		MultiplayerBackend backend = null;
		try {
			Constructor <?> ctor = Class.forName(className).getConstructor(String.class, HashMap.class);
			backend = (MultiplayerBackend) ctor.newInstance(backendId, options);			
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		return backend;
	} 
	
	/**
	 * Runs synchronously on the calling thread, unlike the posted operations; an unknown id
	 * answers false.
	 */
	public static boolean canRematch (String backendId, String matchId) {
		MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			return backend.canRematch(matchId);
		}
		return false;
	}

	/**
	 * The call is queued on the UI thread, so this returns before the backend acts. An unknown id
	 * is ignored and no failure event is fired.
	 */
	public static void cancelTurnBasedGame (String backendId, final String matchId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.cancelTurnBasedGame(matchId);
				}
			});
		}
	}
	
	public static void checkGames (String backendId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.checkGames();
				}
			});
		}
	}

	/**
	 * Stays 0 until configure is called; every create* and fireOn* method passes it as the first
	 * argument to fireNativeCallback.
	 */
	private static int callbackId = 0;
	public static void configure (int id) {
		callbackId = id;
	}
	
	/**
	 * Returns false without touching the map when reflection failed, so an existing backend under
	 * this id survives a failed create.
	 */
	public static boolean create (String backendId, String className, HashMap <String, String> options) {
		MultiplayerBackend backend = createBackend(backendId, className, options);
		if (backend != null) {
			backends.put(backendId, backend);
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike the fireOn* methods, the id slot carries the player id rather than a backend id; the
	 * URL is the only string parameter and the image bytes travel as the data argument.
	 */
	public static void createAvatar (String playerId, String url, byte[] data) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_CREATE_AVATAR.ordinal(), playerId, new String[] { url }, data);		
	}
	
	public static void createMultiplayerParticipant (String requestId, String showAs, String userName, String playerId, String nickName, String avatarId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT.ordinal(), requestId, new String[] { showAs, userName, playerId, nickName, avatarId });		
	}
	
	/**
	 * The string array is laid out as showAs, status, match status ordinal, new-arrival flag ("1"
	 * or "0"), then the participants. For example, two participants give an array of length 6,
	 * with the participants at indexes 4 and 5.
	 */
	public static void createTurnbasedMatch (String matchId, String showAs, String[] participants, int status, MultiplayerTypes.MultiplayerMatchStatus matchStatus, byte[] data, boolean newArrival) {
		String[] params = new String[participants.length + 4];
		params[0] = showAs;
		params[1] = String.valueOf(status);
		params[2] = String.valueOf(matchStatus.ordinal());
		params[3] = (newArrival) ? "1" : "0";
		for (int i = 0; i < participants.length; i++) {
			params[i + 4] = participants[i];
		}
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_CREATE_TURNBASED_GAME.ordinal(), matchId, params, data);		
	}

	/**
	 * The entry leaves the map immediately, so later calls with this id are ignored even before
	 * the queued dispose runs on the UI thread.
	 */
	public static void dispose (String backendId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.remove(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/**
	 * The result list is built on the calling thread, before the backend lookup and even when no
	 * backend is found. Rank is position plus one. For example, ids {"a","b"} with results {0,1}
	 * give ("a", result 0, rank 1) and ("b", result 1, rank 2). The results array must be at least
	 * as long as participantIds, or indexing throws.
	 */
	public static void finishTurnBasedGame (String backendId, String matchId, byte[] data, String[] participantIds, int[] results) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		final int[] res = results;
		final byte[] dat = data;
		final String[] ids = participantIds;
		final String mId = matchId;
		int n = ids.length;
		final ArrayList <MultiplayerParticipantResult> resultList = new ArrayList <MultiplayerParticipantResult> (n);
		for (int i = 0; i < n; i++) {
			resultList.add(new MultiplayerParticipantResult(ids[i], res[i], i + 1));
		}
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.finishTurnBasedGame(mId, dat, resultList);
				}
			});
		}
	}
	
	/**
	 * Like most fireOn* methods, this sends the backend id in the id slot and the match id as the
	 * single string parameter.
	 */
	public static void fireOnCancelMatchFailure (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_CANCEL_MATCH_FAILURE.ordinal(), backendId, new String[] { matchId });		
	}

	public static void fireOnCancelMatchSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_CANCEL_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });		
	}

	/**
	 * Login failure, logout success and resumable-matches failure likewise send no string array,
	 * only the event type and backend id.
	 */
	public static void fireOnCloseUI (String backendId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_CLOSE_UI.ordinal(), backendId);		
	}

	public static void fireOnFinishMatchFailure (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_FINISH_MATCH_FAILURE.ordinal(), backendId, new String[] { matchId });		
	}

	public static void fireOnFinishMatchSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_FINISH_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });		
	}

	public static void fireOnInvitationReceived (String backendId, String invitationId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_INVITATION_RECEIVED.ordinal(), backendId, new String[] { invitationId });
	}
	
	public static void fireOnInvitationRemoved (String backendId, String invitationId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_INVITATION_REMOVED.ordinal(), backendId, new String[] { invitationId });
	}
	
	public static void fireOnLeaveMatchFailure (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_LEAVE_MATCH_FAILURE.ordinal(), backendId, new String[] { matchId });		
	}

	public static void fireOnLeaveMatchSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_LEAVE_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });		
	}

	public static void fireOnLoginFailure (String backendId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_LOGIN_FAILURE.ordinal(), backendId);
	}
	
	/**
	 * The local participant id is passed on so native code can tell its own player among match
	 * participants.
	 */
	public static void fireOnLoginSuccess (String backendId, String localParticipantId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_LOGIN_SUCCESS.ordinal(), backendId, new String[] { localParticipantId });
	}
	
	public static void fireOnLogoutSuccess (String backendId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_LOGOUT_SUCCESS.ordinal(), backendId);		
	}
	
	public static void fireOnMatchReceived (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_MATCH_RECEIVED.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnMatchRemoved (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_MATCH_REMOVED.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnRequestRematchFailure (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_REQUEST_REMATCH_FAILURE.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnRequestRematchSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_REQUEST_REMATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnRequestResumableMatchesFailure (String backendId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE.ordinal(), backendId);
	}
	
	/**
	 * The count travels as a decimal string, for example 3 becomes "3".
	 */
	public static void fireOnRequestResumableMatchesSuccess (String backendId, int count) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS.ordinal(), backendId, new String[] { String.valueOf(count) });
	}
	
	/**
	 * The auto-match flag is encoded as "1" or "0", the same as in the start-game failure event.
	 */
	public static void fireOnResumeMatchFailure (String backendId, boolean autoMatch) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_RESUME_MATCH_FAILURE.ordinal(), backendId, new String[] { (autoMatch) ? "1" : "0" });
	}
	
	public static void fireOnResumeMatchSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_RESUME_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnSendTurndataFailure (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_SEND_TURNDATA_FAILURE.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnSendTurndataSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_SEND_TURNDATA_SUCCESS.ordinal(), backendId, new String[] { matchId });
	}
	
	public static void fireOnStartTurnbasedGameFailure (String backendId, boolean autoMatch) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_START_TURNBASED_GAME_FAILURE.ordinal(), backendId, new String[] { (autoMatch) ? "1" : "0" });
	}
	
	public static void fireOnStartTurnbasedGameSuccess (String backendId, String matchId) {
		NativeMessageHandler.fireNativeCallback(callbackId, MultiplayerCallbackType.CALLBACK_START_TURNBASED_GAME_SUCCESS.ordinal(), backendId, new String[] { matchId });
	}

	/**
	 * Converts the backend's enum answer to its ordinal for native code, so the backend must not
	 * return null. An unknown id yields the ordinal of PARTICIPANT_STATUS_UNKNOWN.
	 */
	public static int getParticipantStatus (String backendId, String matchId, String participantId) {
		MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			return backend.getParticipantStatus(matchId, participantId).ordinal();
		}
		return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal();
	}

	/**
	 * Returns null for an unknown id; otherwise whatever the backend reports, on the caller's
	 * thread.
	 */
	public static String getPendingMatch (String backendId) {
		MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			return backend.getPendingMatch();
		}
		return null;
	}
	
	/**
	 * As with login and logout, the backend must already be registered through create; for an
	 * unknown id nothing is queued.
	 */
	public static void init (String backendId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	public static void leaveTurnBasedGame (String backendId, final String matchId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.leaveTurnBasedGame(matchId);
				}
			});
		}
	}
	
	public static void login (String backendId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.login();
				}
			});
		}
	}
	
	public static void logout (String backendId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logout();
				}
			});
		}
	}
	
	/**
	 * Arguments are handed on by position: requestId fills the backend's playerId, platformId
	 * fills size, and lowerResolution fills silhouette.
	 */
	public static void requestAvatar (String backendId, final String requestId, final String platformId, final boolean lowerResolution) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestAvatar(requestId, platformId, lowerResolution);
				}
			});
		}
	}
	
	public static void requestRematch (String backendId, final String matchId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestRematch(matchId);
				}
			});
		}
	}
	
	public static void requestResumableMatches (String backendId) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestResumableMatches();
				}
			});
		}
	}
	
	/**
	 * The tag is passed by position as the backend's participantId argument; the byte array is
	 * handed over as is to the queued call.
	 */
	public static void sendTurnData (String backendId, final String matchId, final String tag, final byte[] data) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.sendTurnData(matchId, tag, data);
				}
			});
		}
	}
	
	/**
	 * mode and minScore are passed by position as the backend's variant and exclusiveCount
	 * arguments; the player counts are forwarded unchanged.
	 */
	public static void startTurnBasedGame (String backendId, final boolean autoMatch, final int minPlayers, final int maxPlayers, final long mode, final int minScore) {
		final MultiplayerBackend backend = (MultiplayerBackend) backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.startTurnBasedGame(autoMatch, minPlayers, maxPlayers, mode, minScore);
				}
			});
		}
	}

}
