/*
 * Routes calls between native game code and pluggable social gaming backends, and routes their
 * results back. Backends are built by reflection from a class name and kept in a static map under
 * a caller-chosen identifier. Each command method looks up its backend, turns integer indices into
 * Java enum constants, and posts the backend call to the activity's UI thread. Results come back
 * through the fire methods, which flatten their data into a string array (plus an optional byte
 * array) and hand it to NativeMessageHandler with a CallbackMethods ordinal and the callback
 * object stored by configure. Commands for an identifier do nothing until create has succeeded for
 * it, and until configure runs every callback carries 0 as its callback object.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingManager {

	/**
	 * Live backends keyed by identifier; create adds entries and dispose removes them. Lookups
	 * happen on the thread that calls the command method, while the backend methods themselves run
	 * later on the UI thread.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends = new HashMap<String, SocialGamingBackend>();
	/**
	 * Opaque handle passed as the first argument of every native callback; it stays 0 until
	 * configure is called.
	 */
	private static int sCallbackObject = 0;
	
	/**
	 * Can be called again at any time; each later fire call uses whichever value was stored last.
	 */
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false when createBackend yields null, and then the map is left untouched. If the
	 * identifier already exists, put replaces the entry, so later commands reach the new backend
	 * and the earlier one is not disposed here.
	 */
	public static boolean create(final String identifier, String className, HashMap<String, String> params) {
		
		SocialGamingBackend backend = createBackend(identifier, className, params);
		if (backend != null) {
			sBackends.put(identifier, backend);
			return true;
		}
		return false;
		
	}
	
	/**
	 * An unknown identifier is ignored without error. The call returns before backend.init runs,
	 * because init is only queued on the UI thread.
	 */
	public static void init(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			// The backend was looked up before posting and is captured as a final local, so the
			// queued call still reaches it even if dispose removes the map entry first.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.init();
				}
			});
		}
		
	}
	
	/**
	 * The entry is removed at once on the calling thread, so any command issued after this returns
	 * finds nothing and does nothing, even though backend.dispose itself runs later on the UI
	 * thread.
	 */
	public static void dispose(final String identifier) {

		final SocialGamingBackend backend = sBackends.remove(identifier);
		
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
	 * Only queues the login; the outcome arrives later through fireOnLogin or fireOnLoginFailed,
	 * which the backend calls.
	 */
	public static void login(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.login();
				}
			});
		}
	}
	
	public static void logout(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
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
	 * requestType is an ImageRequestType ordinal: 0 is PLAYER_AVATAR, 1 QUEST_ICON, 2
	 * QUEST_BANNER.
	 */
	public static void requestImage(final String identifier, final String objectIdentifier, final int requestType, final String url) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					// The index is converted inside run, so an out-of-range requestType throws
					// ArrayIndexOutOfBoundsException on the UI thread instead of in the caller.
					backend.requestImage(objectIdentifier, ImageRequestType.values()[requestType], url);
				}
			});
		}
	}
	
	/**
	 * The long score is forwarded unchanged; fireOnScoreSubmitted and fireOnFailedToSubmitScore
	 * later send it back as a decimal string.
	 */
	public static void sendScore(final String identifier, final String leaderboardIdentifier, final long score) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.sendScore(leaderboardIdentifier, score);
				}
			});
		}
	}
	
	/**
	 * context and timescope are ordinals of SocialGamingScore.Context and
	 * SocialGamingScore.Timescope. They are converted only when the posted task runs, so a bad
	 * index fails on the UI thread.
	 */
	public static void requestScores(final String identifier, final String leaderboardIdentifier, final int context, final int timescope, final boolean playerCentered) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.requestScores(leaderboardIdentifier, SocialGamingScore.Context.values()[context], SocialGamingScore.Timescope.values()[timescope], playerCentered);
				}
			});
		}
	}
	
	/**
	 * Uses the same ordinal conversion as requestScores, but has no player-centered flag.
	 */
	public static void showLeaderboard(final String identifier, final String leaderboardIdentifier, final int context, final int timescope) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.showLeaderboard(leaderboardIdentifier, SocialGamingScore.Context.values()[context], SocialGamingScore.Timescope.values()[timescope]);
				}
			});
		}
	}
	
	public static void requestAchievements(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.requestAchievements();
				}
			});
		}
	}
	
	public static void unlockAchievement(final String identifier, final String achievementIdentifier, final boolean sendProgress) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.unlockAchievement(achievementIdentifier, sendProgress);
				}
			});
		}
	}
	
	/**
	 * steps and maxSteps are forwarded as given, with no range check between them here.
	 */
	public static void setAchievementProgress(final String identifier, final String achievementIdentifier, final int steps, final int maxSteps, final boolean sendProgress) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.setAchievementProgress(achievementIdentifier, steps, maxSteps, sendProgress);
				}
			});
		}
	}
	
	public static void showAchievements(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.showAchievements();
				}
			});
		}
	}
	
	public static void showRequests(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.showRequests();
				}
			});
		}
	}
	
	/**
	 * requestType is a SocialGamingRequest.RequestType ordinal. Both byte arrays are captured by
	 * reference, so changes the caller makes to them before the UI thread runs the task are what
	 * the backend sees.
	 */
	public static void sendRequest(final String identifier, final int requestType, final byte[] requestData, final byte[] requestImage, final String requestText) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.sendRequest(SocialGamingRequest.RequestType.values()[requestType], requestData, requestImage, requestText);
				}
			});
		}
	}
	
	/**
	 * popupsOnly is passed straight through to the backend.
	 */
	public static void getRequests(final String identifier, final boolean popupsOnly) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.getRequests(popupsOnly);
				}
			});
		}
	}
	
	public static void acceptRequest(final String identifier, final String requestID) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.acceptRequest(requestID);
				}
			});
		}
	}
	
	public static void dismissRequest(final String identifier, final String requestID) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.dismissRequest(requestID);
				}
			});
		}
	}
	
	public static void showQuests(final String identifier, final String questID) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.showQuests(questID);
				}
			});
		}
	}
	
	public static void loadQuests(final String identifier) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.loadQuests();
				}
			});
		}
	}
	
	public static void acceptQuest(final String identifier, final String questID) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.acceptQuest(questID);
				}
			});
		}
	}
	
	/**
	 * Both identifiers go to the backend together; a failure comes back through
	 * fireOnFailedToClaimQuest carrying the same pair.
	 */
	public static void claimQuest(final String identifier, final String questID, final String milestoneID) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.claimQuest(questID, milestoneID);
				}
			});
		}
	}
	
	/**
	 * increment is forwarded as an int without any bounds check here.
	 */
	public static void sendQuestEvent(final String identifier, final String questEventID, final int increment) {
		
		final SocialGamingBackend backend = sBackends.get(identifier);
		
		if (backend != null) {
			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					backend.sendQuestEvent(questEventID, increment);
				}
			});
		}
	}
	
	/**
	 * Loads the class named by className and calls its public constructor taking (String,
	 * HashMap), passing the identifier and the same params map. Every checked reflection failure
	 * is caught, printed, and turned into a null result. An exception thrown inside the backend's
	 * constructor arrives wrapped in InvocationTargetException and is handled the same way.
	 */
	private static SocialGamingBackend createBackend(String identifier, String className, HashMap<String, String> params) {
		
		SocialGamingBackend backend = null;
		
		try {
			
			@SuppressWarnings("unchecked")
			Class<? extends SocialGamingBackend> backendClass = (Class<? extends SocialGamingBackend>) Class.forName(className);
			// getConstructor only finds public constructors, so a backend whose (String, HashMap)
			// constructor is not public ends in NoSuchMethodException and a null result.
			Constructor<? extends SocialGamingBackend> constr = backendClass.getConstructor(String.class, HashMap.class);
			backend = constr.newInstance(identifier, params);
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return backend;
	}
	
	/**
	 * These fire methods call into native code on whatever thread the backend calls them from;
	 * they do not post to the UI thread.
	 */
	public static void fireOnLogin(String identifier, final String playerId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_LOGIN.ordinal(), identifier, new String[]{ playerId });
	}
	
	public static void fireOnLoginFailed(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_LOGIN_FAILED.ordinal(), identifier);
	}
	
	public static void fireOnLogout(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_LOGOUT.ordinal(), identifier);
	}
	
	public static void fireOnCreatePlayer(String identifier, final String playerIdentifier, final String playerName, final String avatarURL) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_CREATE_PLAYER.ordinal(), identifier, new String[] { playerIdentifier, playerName, avatarURL });
	}
	
	/**
	 * The request type is sent as its ordinal in decimal, so QUEST_BANNER becomes "2". The image
	 * bytes travel as a separate argument rather than inside the string array.
	 */
	public static void fireOnImageLoaded(String identifier, final String objectIdentifier, ImageRequestType requestType, byte[] data) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_IMAGE_LOADED.ordinal(), identifier, new String[] { objectIdentifier, String.valueOf(requestType.ordinal()) }, data);
	}
	
	/**
	 * Events with no payload pass a null string array here, while fireOnLoginFailed and
	 * fireOnLogout use the overload that leaves the array out.
	 */
	public static void fireOnSocialGamingUIClosed(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(), identifier, null);
	}
	
	/**
	 * The score becomes a decimal string, so 1500L is sent as "1500".
	 */
	public static void fireOnScoreSubmitted(String identifier, final String leaderboardIdentifier, final long score) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_SCORE_SUBMITTED.ordinal(), identifier, new String[] { leaderboardIdentifier, String.valueOf(score) });
	}
	
	public static void fireOnFailedToSubmitScore(String identifier, final String leaderboardIdentifier, final long score) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE.ordinal(), identifier, new String[] { leaderboardIdentifier, String.valueOf(score) });
	}
	
	/**
	 * Layout is the leaderboard id followed by one (player id, score) pair per entry. With two
	 * scores the array has 1 + 2*2 = 5 slots, and the second score fills indexes 3 and 4. An empty
	 * list sends only the leaderboard id.
	 */
	public static void fireOnScoresReceived(String identifier, String leaderboardIdentifier, ArrayList<SocialGamingScore> scores) {
		
		// Slot 0 is reserved for the leaderboard id, so score fields start at index 1.
		int dataStart = 1;
		int fieldCount = 2;
		
		String[] data = new String[dataStart + (scores.size() * fieldCount)];
		data[0] = leaderboardIdentifier;
		for (int i = 0; i < scores.size(); i++) {
			
			SocialGamingScore score = scores.get(i);
			data[dataStart + (i * fieldCount) + 0] = score.playerIdentifier;
			data[dataStart + (i * fieldCount) + 1] = String.valueOf(score.score);
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_SCORES_RECEIVED.ordinal(), identifier, data);
	}
	
	public static void fireOnFailedToReceiveScores(String identifier, final String leaderboardIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES.ordinal(), identifier, new String[] { leaderboardIdentifier });
	}
	
	/**
	 * No header slot: each achievement takes three consecutive strings, namely its id, its current
	 * progress, and "1" or "0" for unlocked. Two achievements give six strings, with the second at
	 * indexes 3 to 5. An empty list sends a zero-length array, not null.
	 */
	public static void fireOnAchievementsReceived(String identifier, ArrayList<SocialGamingAchievement> achievements) {
		
		int fieldCount = 3;
		
		String[] data = new String[(achievements.size() * fieldCount)];
		for (int i = 0; i < achievements.size(); i++) {
			
			SocialGamingAchievement achievement = achievements.get(i);
			data[(i * fieldCount) + 0] = achievement.achievementIdentifier;
			data[(i * fieldCount) + 1] = String.valueOf(achievement.currentProgress);
			// The boolean goes through an int first so the native side receives "1" or "0" rather
			// than "true" or "false".
			data[(i * fieldCount) + 2] = String.valueOf(achievement.isUnlocked ? 1 : 0);
		}
		
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED.ordinal(), identifier, data);
	}
	
	public static void fireOnFailedToReceiveAchievements(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS.ordinal(), identifier, null);
	}
	
	public static void fireOnAchievementUnlocked(String identifier, final String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED.ordinal(), identifier, new String[] { achievementIdentifier });
	}
	
	public static void fireOnAchievementSubmitted(String identifier, final String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED.ordinal(), identifier, new String[] { achievementIdentifier });
	}
	
	public static void fireOnFailedToSubmitAchievement(String identifier, final String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT.ordinal(), identifier, new String[] { achievementIdentifier });
	}
	
	/**
	 * String order is request id, sender, receiver, request type ordinal, then consumed as "1" or
	 * "0". The content bytes are passed separately.
	 */
	public static void fireOnCreateNativeRequest(String identifier, String requestIdentifier, String senderIdentifier, String receiverIdentifier, SocialGamingRequest.RequestType requestType, byte[] content, boolean consumed) {
		
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST.ordinal(), identifier, new String[] { requestIdentifier, senderIdentifier, receiverIdentifier, String.valueOf(requestType.ordinal()), String.valueOf(consumed ? 1 : 0) }, content);
	}
	
	public static void fireOnRequestSent(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_SENT.ordinal(), identifier, null);
	}
	
	/**
	 * cancelled is encoded as "1" or "0", the only payload.
	 */
	public static void fireOnFailedToSendRequest(String identifier, boolean cancelled) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST.ordinal(), identifier, new String[] { String.valueOf(cancelled ? 1 : 0) });
	}
	
	public static void fireOnRequestAccepted(String identifier, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_ACCEPTED.ordinal(), identifier, new String[] { requestIdentifier });
	}
	
	public static void fireOnFailedToAcceptRequest(String identifier, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST.ordinal(), identifier, new String[] { requestIdentifier });
	}
	
	public static void fireOnRequestDismissed(String identifier, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_DISMISSED.ordinal(), identifier, new String[] { requestIdentifier });
	}
	
	public static void fireOnFailedToDismissRequest(String identifier, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST.ordinal(), identifier, new String[] { requestIdentifier });
	}
	
	/**
	 * Each request's createNativeRequest runs before its identifier is read, in list order, and
	 * the identifier list is sent only after every request in the list has been processed. An
	 * empty list sends a zero-length array.
	 */
	public static void fireOnReceivedRequests(String identifier, ArrayList<SocialGamingRequest> requestArray) {
		
		int fieldCount = 1;
		
		String[] data = new String[(requestArray.size() * fieldCount)];
		for (int i = 0; i < requestArray.size(); i++) {
			
			SocialGamingRequest request = requestArray.get(i);
			// This must come before getRequestIdentifier below, since the identifier collected is
			// the one read after this call.
			request.createNativeRequest();
			data[(i * fieldCount) + 0] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_RECEIVED_REQUESTS.ordinal(), identifier, data);
	}
	
	public static void fireOnFailedToReceiveRequests(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS.ordinal(), identifier, null);
	}
	
	/**
	 * createNativeRequest is called before the identifier is read, matching the order used for
	 * request lists.
	 */
	public static void fireOnRequestReceived(String identifier, SocialGamingRequest request) {
		
		request.createNativeRequest();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_RECEIVED.ordinal(), identifier, new String[] { request.getRequestIdentifier() });
	}
	
	public static void fireOnRequestRemoved(String identifier, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_REMOVED.ordinal(), identifier, new String[] { requestIdentifier });
	}
	
	/**
	 * Slot 0 holds popupsOnly as "1" or "0", and request identifiers follow from index 1. With
	 * popupsOnly true and two requests the array is {"1", id0, id1}.
	 */
	public static void fireOnRequestsSelected(String identifier, ArrayList<SocialGamingRequest> requestArray, boolean popupsOnly) {
		
		String[] data = new String[1 + requestArray.size()];
		data[0] = String.valueOf(popupsOnly ? 1 : 0);
		for (int i = 0; i < requestArray.size(); i++) {
			
			SocialGamingRequest request = requestArray.get(i);
			// Same create-then-read order as fireOnReceivedRequests, applied to each selected
			// request.
			request.createNativeRequest();
			data[i + 1] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_REQUESTS_SELECTED.ordinal(), identifier, data);
	}
	
	public static void fireOnQuestAccepted(String identifier, final String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_QUEST_ACCEPTED.ordinal(), identifier, new String[]{ questIdentifier });
	}
	
	public static void fireOnFailedToAcceptQuest(String identifier, final String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST.ordinal(), identifier, new String[]{ questIdentifier });
	}
	
	public static void fireOnQuestClaimed(String identifier, final String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_QUEST_CLAIMED.ordinal(), identifier, new String[]{ questIdentifier });
	}
	
	/**
	 * Sends the quest id and milestone id in that order; the success counterpart
	 * fireOnQuestClaimed sends only the quest id.
	 */
	public static void fireOnFailedToClaimQuest(String identifier, final String questIdentifier, final String milestoneIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST.ordinal(), identifier, new String[]{ questIdentifier, milestoneIdentifier });
	}
	
	/**
	 * Eleven strings in fixed positions: 0 quest id, 1 name, 2 description, 3 milestone id, 4
	 * score, 5 score target, 6 icon URI, 7 banner URI, 8 available-from, 9 available-until, 10
	 * status. Numbers are decimal strings, and the milestone reward bytes are a separate argument.
	 */
	public static void fireOnQuestReceived(String identifier, final String questIdentifier, final String questName, final String questDescription, final String milestoneIdentifier, final long score, final long scoreTarget, final String questIconURI, final String questBannerURI, final long availableFrom, final long availableUntil, final int questStatus, byte[] milestoneReward) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_QUEST_RECEIVED.ordinal(), identifier, new String[]{ questIdentifier, questName, questDescription, milestoneIdentifier, String.valueOf(score), String.valueOf(scoreTarget), questIconURI, questBannerURI, String.valueOf(availableFrom), String.valueOf(availableUntil), String.valueOf(questStatus) }, milestoneReward);
	}
	
	public static void fireOnQuestsLoaded(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_QUESTS_LOADED.ordinal(), identifier, null);
	}
	
	public static void fireOnFailedToLoadQuests(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS.ordinal(), identifier, null);
	}
	
	public static void fireOnQuestCompleted(String identifier, final String questIdentifier, final String milestoneIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FIRE_ON_QUEST_COMPLETED.ordinal(), identifier, new String[]{ questIdentifier, milestoneIdentifier });
	}
	
	/**
	 * Each fire method sends one constant's ordinal as the callback code, so reordering, inserting
	 * or removing a constant changes the numbers sent for every constant after it.
	 */
	private enum CallbackMethods {
		
		CALLBACK_FIRE_ON_LOGIN,
	    CALLBACK_FIRE_ON_LOGIN_FAILED,
	    CALLBACK_FIRE_ON_LOGOUT,
	    CALLBACK_FIRE_ON_CREATE_PLAYER,
	    CALLBACK_FIRE_ON_IMAGE_LOADED,
	    CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED,
	    CALLBACK_FIRE_ON_SCORE_SUBMITTED,
	    CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE,
	    CALLBACK_FIRE_ON_SCORES_RECEIVED,
	    CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES,
	    CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED,
	    CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
	    CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED,
	    CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED,
	    CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,
	    CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST,
	    CALLBACK_FIRE_ON_REQUEST_SENT,
	    CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST,
	    CALLBACK_FIRE_ON_REQUEST_ACCEPTED,
	    CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST,
	    CALLBACK_FIRE_ON_REQUEST_DISMISSED,
	    CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST,
	    CALLBACK_FIRE_ON_RECEIVED_REQUESTS,
	    CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS,
	    CALLBACK_FIRE_ON_REQUEST_RECEIVED,
	    CALLBACK_FIRE_ON_REQUEST_REMOVED,
	    CALLBACK_FIRE_ON_REQUESTS_SELECTED,
	    CALLBACK_FIRE_ON_QUEST_ACCEPTED,
	    CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST,
	    CALLBACK_FIRE_ON_QUEST_CLAIMED,
	    CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST,
	    CALLBACK_FIRE_ON_QUEST_RECEIVED,
	    CALLBACK_FIRE_ON_QUESTS_LOADED,
	    CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS,
	    CALLBACK_FIRE_ON_QUEST_COMPLETED
	}
	
	/**
	 * Ordinals are used in both directions: requestImage turns an incoming int into a constant
	 * through values(), and fireOnImageLoaded sends the ordinal back. Changing the order of the
	 * constants therefore changes the meaning of those numbers.
	 */
	public static enum ImageRequestType {
		
		PLAYER_AVATAR,
		QUEST_ICON,
		QUEST_BANNER
	}
}
