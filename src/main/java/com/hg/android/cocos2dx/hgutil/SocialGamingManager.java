/*
 * Connects game code to social gaming backends in both directions. init builds a backend class by
 * name through reflection and stores it in a static map under an identifier. The package-level
 * command methods look the backend up by that identifier and forward the call. Backends report
 * results through the public fire methods, which flatten their arguments into a positional string
 * array (plus optional bytes) and pass it to NativeMessageHandler with this manager's name and a
 * callback name. Callbacks that carry SocialGamingRequest objects first push each request through
 * fireOnCreateRequest, then send only its identifier.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingManager {

	public static final String TAG = "SocialGamingManager";
	/**
	 * Overwritten by every init call from that call's args, so the most recently initialized
	 * backend sets it for all of them.
	 */
	public static boolean enableLogs = false;
	/**
	 * Passed as the first argument of every fireNativeCallback call in this class, together with
	 * the callback name string.
	 */
	private static final String MANAGER_MAME = "hgutil::SocialGamingManager";
	/**
	 * Filled by init and emptied one entry at a time by dispose. Every command method resolves its
	 * backend here by identifier.
	 */
	private static HashMap<String, SocialGamingBackend> backends = new HashMap<String, SocialGamingBackend>();

	public enum SocialGamingState {
		SocialGaming_Uninitialized,
		SocialGaming_Unauthorized,
		SocialGaming_Authorized
	};

	/**
	 * Order matters: mapLeaderboardContext turns a caller's int into a constant by its position,
	 * so reordering these changes which context an int selects.
	 */
	enum LeaderboardContext {
		Leaderboard_Context_Global,
		Leaderboard_Context_Friends,
		Leaderboard_Context_UserOnly
	}

	/**
	 * Order matters for the same reason: mapLeaderboardTimescope picks a constant by position, so
	 * 0 is Day and 4 is Complete.
	 */
	public enum LeaderboardTimescope {
		Leaderboard_TimeScope_Day,
		Leaderboard_TimeScope_Week,
		Leaderboard_TimeScope_Month,
		Leaderboard_TimeScope_Year,
		Leaderboard_TimeScope_Complete
	}

	/**
	 * Like every command method here, a failed lookup drops the call silently (never initialized,
	 * already disposed, or wrong identifier), and no failure callback fires.
	 */
	static void acceptQuest(final String backendIdentifier, final String questIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.acceptQuest(questIdentifier);
		}
	}

	static void acceptRequest(final String backendIdentifier, final String requestIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.acceptRequest(requestIdentifier);
		}
	}

	static void claimQuest(final String backendIdentifier, final String questIdentifier, final String milestoneIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.claimQuest(questIdentifier, milestoneIdentifier);
		}
	}

	/**
	 * Returns null instead of throwing when the class cannot be loaded, instantiated or cast,
	 * after printing the stack trace. init then registers nothing.
	 */
	private static SocialGamingBackend createBackend(String backendClassName) {
		SocialGamingBackend backend = null;
		try {
			// The class needs an accessible no-argument constructor. A class that loads but is not
			// a SocialGamingBackend fails at the cast and ends in the ClassCastException branch.
			backend = (SocialGamingBackend)Class.forName(backendClassName).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return backend;
	}

	/**
	 * Sends a full request as five strings plus the raw payload bytes. The type goes as a decimal
	 * string and isConsumed as "true" or "false", unlike the "1"/"0" used for flags elsewhere in
	 * this class.
	 */
	public static void createNativeRequest(final String moduleIdentifier, final String requestIdentifier,
			final String sender, final String receiver, final int type, final byte[] requestData, final boolean isConsumed) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnCreateRequest", moduleIdentifier, new String[]{requestIdentifier, sender, receiver, String.valueOf(type), String.valueOf(isConsumed)}, requestData);
	}

	/**
	 * Strings go in the fixed order player identifier, name, medium image identifier; the
	 * receiving side reads them by index.
	 */
	public static void createPlayer(String backendIdentifier, String playerIdentifier, String playerName, String mediumImageIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnCreatePlayer", backendIdentifier, new String[]{playerIdentifier, playerName, mediumImageIdentifier});
	}

	static void dismissRequest(final String backendIdentifier, final String requestIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.dismissRequest(requestIdentifier);
		}
	}

	/**
	 * The entry is removed before the backend's dispose runs, so commands for this identifier are
	 * already ignored during disposal. An unknown identifier does nothing.
	 */
	public static void dispose(final String backendIdentifier) {
		SocialGamingBackend backend = backends.remove(backendIdentifier);
		if (backend != null) {
			backend.dispose();
		}
	}

	public static void fireOnAchievementEarned(String backendIdentifier, String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnAchievementEarned", backendIdentifier, new String[]{achievementIdentifier});
	}

	public static void fireOnAchievementSubmitted(String backendIdentifier, String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnAchievementSubmitted", backendIdentifier, new String[]{achievementIdentifier});
	}

	public static void fireOnClosedUI(String backendIdentifier) {
		// Callbacks without arguments pass null, while the list callbacks below pass an empty
		// array when their list is empty.
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnClosedUI", backendIdentifier, null);
	}

	public static void fireOnFailedToAcceptQuest(String backendIdentifier, String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToAcceptQuest", backendIdentifier, new String[]{questIdentifier});
	}

	public static void fireOnFailedToAcceptRequest(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToAcceptRequest", backendIdentifier, new String[]{requestIdentifier});
	}

	public static void fireOnFailedToClaimQuest(String backendIdentifier, String questIdentifier, String milestoneIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToClaimQuest", backendIdentifier, new String[]{questIdentifier, milestoneIdentifier});
	}

	public static void fireOnFailedToDismissRequest(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToDismissRequest", backendIdentifier, new String[]{requestIdentifier});
	}

	public static void fireOnFailedToLoadQuests(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToLoadQuests", backendIdentifier, null);
	}

	public static void fireOnFailedToReceiveAchievements(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToReceiveAchievements", backendIdentifier, null);
	}

	public static void fireOnFailedToReceiveRequests(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToReceiveRequests", backendIdentifier, null);
	}

	public static void fireOnFailedToReceiveScores(String backendIdentifier, String leaderboardIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToReceiveScores", backendIdentifier, new String[]{leaderboardIdentifier});
	}

	public static void fireOnFailedToSendRequest(String backendIdentifier, boolean sent) {
		// The boolean is sent as "1" or "0".
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToSendRequest", backendIdentifier, new String[]{String.valueOf(sent ? 1 : 0)});
	}

	public static void fireOnFailedToSubmitAchievement(String backendIdentifier, String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToSubmitAchievement", backendIdentifier, new String[]{achievementIdentifier});
	}

	public static void fireOnFailedToSubmitScore(final String backendIdentifier, final String leaderboardIdentifier, final long score) {
		// The long score goes as its decimal string, after the leaderboard identifier.
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnFailedToSubmitScore", backendIdentifier, new String[]{leaderboardIdentifier, String.valueOf(score)});
	}

	public static void fireOnImageLoaded(String backendIdentifier, String entityIdentifier, int type, byte[] imageData) {
		// The int type is sent as a decimal string; the image itself travels as the byte payload,
		// not in the string array.
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnImageLoaded", backendIdentifier, new String[]{entityIdentifier, String.valueOf(type)}, imageData);
	}

	public static void fireOnLogin(String backendIdentifier, String playerIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnLogin", backendIdentifier, new String[]{playerIdentifier});
	}

	public static void fireOnLoginFailed(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnLoginFailed", backendIdentifier, null);
	}

	public static void fireOnLogout(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnLogout", backendIdentifier, null);
	}

	public static void fireOnQuestAccepted(final String backendIdentifier, final String identifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnQuestAccepted", backendIdentifier, new String[]{identifier});
	}

	public static void fireOnQuestClaimed(final String backendIdentifier, final String identifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnQuestClaimed", backendIdentifier, new String[]{identifier});
	}

	public static void fireOnQuestCompleted(final String backendIdentifier, final String identifier, final String milestoneIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnQuestCompleted", backendIdentifier, new String[]{identifier, milestoneIdentifier});
	}

	public static void fireOnQuestReceived(final String backendIdentifier, final String identifier, final String name, final String description, final String status, final long startTime, final long endTime, final String requirementDescription, final String requirementIdentifier, final long requirementProgress, final long totalRequirementProgress, final int totalClaimCount, final byte[] imageData) {
		// Eleven strings in fixed positions: index 4 and 5 hold start and end times, 8 to 10 the
		// progress values and claim count, all as decimal strings. Reordering them changes what
		// the receiver reads at each index.
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnQuestReceived", backendIdentifier, new String[]{identifier, name, description, status, String.valueOf(startTime), String.valueOf(endTime), requirementDescription, requirementIdentifier, String.valueOf(requirementProgress), String.valueOf(totalRequirementProgress), String.valueOf(totalClaimCount)}, imageData);
	}

	public static void fireOnQuestsLoaded(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnQuestsLoaded", backendIdentifier, null);
	}

	public static void fireOnReceivedAchievements(String backendIdentifier, ArrayList<SocialGamingAchievement> achievements) {
		// Three slots per achievement: identifier, progress, and 1 or 0 for unlocked. Two
		// achievements give six entries, the second at indices 3 to 5. An empty list sends a
		// zero-length array.
		final String[] values = new String[3 * achievements.size()];
		for (int i = 0, size = achievements.size(); i < size; ++i) {
			SocialGamingAchievement achievement = achievements.get(i);
			values[3 * i + 0] = achievement.achievementIdentifier;
			values[3 * i + 1] = String.valueOf(achievement.currentProgress);
			values[3 * i + 2] = String.valueOf(achievement.isUnlocked ? 1 : 0);
		}

		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnReceivedAchievements", backendIdentifier, values);
	}

	public static void fireOnReceivedRequests(String backendIdentifier, ArrayList<SocialGamingRequest> requests) {
		final String[] values = new String[requests.size()];
		for (int i = 0, size = requests.size(); i < size; ++i) {
			SocialGamingRequest socialGamingRequest = requests.get(i);
			// Pushed before its identifier is collected, so every identifier in the list refers to
			// a request already sent through fireOnCreateRequest.
			socialGamingRequest.createNativeRequest();
			values[i] = socialGamingRequest.getRequestIdentifier();
		}

		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnReceivedRequests", backendIdentifier, values);
	}

	public static void fireOnReceivedScores(String backendIdentifier, String leaderboardIdentifier, ArrayList<SocialGamingScore> scores) {
		// Slot 0 is the leaderboard, then one player identifier and score pair per entry. Three
		// scores give 1 + 2*3 = 7 entries, the third score's value at 1 + 2*2 + 1 = 6. Player
		// names are not sent.
		final String[] values = new String[1 + 2 * scores.size()];
		values[0] = leaderboardIdentifier;
		for (int i = 0, size = scores.size(); i < size; ++i) {
			SocialGamingScore score = scores.get(i);
			values[1 + 2 * i + 0] = score.playerIdentifier;
			values[1 + 2 * i + 1] = String.valueOf(score.score);
		}

		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnReceivedScores", backendIdentifier, values);
	}

	public static void fireOnRequestAccepted(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnRequestAccepted", backendIdentifier, new String[]{requestIdentifier});
	}

	public static void fireOnRequestDismissed(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnRequestDismissed", backendIdentifier, new String[]{requestIdentifier});
	}

	public static void fireOnRequestReceived(String backendIdentifier, SocialGamingRequest request) {
		// Sends the full request first, so the identifier that follows already refers to known
		// data.
		request.createNativeRequest();
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnRequestReceived", backendIdentifier, new String[]{request.getRequestIdentifier()});
	}

	public static void fireOnRequestRemoved(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnRequestRemoved", backendIdentifier, new String[]{requestIdentifier});
	}

	public static void fireOnRequestSent(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnRequestSent", backendIdentifier, null);
	}

	public static void fireOnRequestsSelected(String backendIdentifier, ArrayList<SocialGamingRequest> requests, boolean requestsAccepted) {
		final String[] values = new String[1 + requests.size()];
		// Slot 0 holds the accepted flag as 1 or 0, then one identifier per request: two requests
		// accepted give {"1", id0, id1}.
		values[0] = String.valueOf(requestsAccepted ? 1 : 0);
		for (int i = 0, size = requests.size(); i < size; ++i) {
			SocialGamingRequest socialGamingRequest = requests.get(i);
			socialGamingRequest.createNativeRequest();
			values[1 + i] = socialGamingRequest.getRequestIdentifier();
		}

		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnRequestsSelected", backendIdentifier, values);
	}

	public static void fireOnScoreSubmitted(final String backendIdentifier, final String leaderboardName, final long score) {
		NativeMessageHandler.fireNativeCallback(MANAGER_MAME, "fireOnScoreSubmitted", backendIdentifier, new String[]{leaderboardName, String.valueOf(score)});
	}

	static void getQuests(String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.getQuests();
		}
	}

	static void getRequests(String backendIdentifier, boolean all) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.getRequests(all);
		}
	}

	public static void init(final String backendClassName, String backendIdentifier, HashMap<String, String> args) {
		// Reads the debug-log switch from args through Utility, using the key from
		// SocialGamingTypes.
		enableLogs = Utility.getBooleanProperty(SocialGamingTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, args, true, false);

		SocialGamingBackend backend = createBackend(backendClassName);
		if (backend != null) {
			// Registered before backend.init runs, so calls the backend makes into this manager
			// under its identifier during init already find it. If createBackend returned null,
			// nothing is stored and no callback reports it.
			backends.put(backendIdentifier, backend);

			backend.init(backendIdentifier, args);
		}
	}

	static void login(final String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.login();
		}
	}

	static void logout(final String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.logout();
		}
	}

	/**
	 * Out-of-range values fall back to Global: 1 gives Friends, while 3 or -1 give Global.
	 */
	private static LeaderboardContext mapLeaderboardContext(int context) {
		LeaderboardContext[] contextMap = LeaderboardContext.values();

		return (context < 0 || context >= contextMap.length) ? LeaderboardContext.Leaderboard_Context_Global : contextMap[context];
	}

	/**
	 * Out-of-range values fall back to Complete: 2 gives Month, while 5 or -1 give Complete.
	 */
	private static LeaderboardTimescope mapLeaderboardTimescope(int timeScope) {
		LeaderboardTimescope[] timeScopeMap = LeaderboardTimescope.values();

		return (timeScope < 0 || timeScope >= timeScopeMap.length) ? LeaderboardTimescope.Leaderboard_TimeScope_Complete : timeScopeMap[timeScope];
	}

	static void requestAchievements(final String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.requestAchievements();
		}
	}

	static void requestImage(String backendIdentifier, String entityIdentifier, String urlString, int type) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.requestImage(entityIdentifier, urlString, type);
		}
	}

	static void requestScores(String backendIdentifier, String leaderboardIdentifier, int context, int timeScope, boolean showPlayer) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			// The raw ints are turned into enums here, so an out-of-range context or time scope
			// reaches the backend as its fallback constant.
			backend.requestScores(leaderboardIdentifier, mapLeaderboardContext(context), mapLeaderboardTimescope(timeScope), showPlayer);
		}
	}

	static void sendQuestEvent(String backendIdentifier, String questEventIdentifier, int amount) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.sendQuestEvent(questEventIdentifier, amount);
		}
	}

	static void sendRequest(String backendIdentifier, int requestType, byte[] requestData, byte[] prefetchData, String receiver) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.sendRequest(requestType, requestData, prefetchData, receiver);
		}
	}

	static void sendScore(final String backendIdentifier, final String leaderboardIdentifier, final long score) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.sendScore(leaderboardIdentifier, score);
		}
	}

	static void setAchievementProgress(final String backendIdentifier, final String achievementIdentifier, final int currentProgress, final int targetProgress) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.setAchievementProgress(achievementIdentifier, currentProgress, targetProgress);
		}
	}

	public static void showAchievements(final String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.showAchievements();
		}
	}

	static void showLeaderboard(String backendIdentifier, String leaderboardIdentifier, int context, int timeScope) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.showLeaderboard(leaderboardIdentifier, mapLeaderboardContext(context), mapLeaderboardTimescope(timeScope));
		}
	}

	static void showQuest(String backendIdentifier, String questIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.showQuest(questIdentifier);
		}
	}

	static void showQuests(String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.showQuests();
		}
	}

	static void showRequests(String backendIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.showRequests();
		}
	}

	static void unlockAchievement(String backendIdentifier, String achievementIdentifier) {
		SocialGamingBackend backend = backends.get(backendIdentifier);
		if (backend != null) {
			backend.unlockAchievement(achievementIdentifier);
		}
	}
}
