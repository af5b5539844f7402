/*
 * Routes turn-based multiplayer requests from native code to backend objects, and sends backend
 * events back as numbered native callbacks. create builds a backend by reflection and stores it
 * under its module id in a static map. The request methods look the backend up on the calling
 * thread, then post the real call to the activity's UI thread. The fire and create methods go the
 * other way: each sends the number set by configure, a callback number taken from a
 * CallbackMethods ordinal, the module id, string parameters and sometimes a byte payload. Requests
 * for a module do nothing until create succeeds for it, and callbacks carry 0 as the object number
 * until configure runs.
 */
package com.hg.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiplayerManager {

    /**
     * Each constant's ordinal is the callback number sent to native code. Inserting, removing or
     * reordering constants therefore changes the numbers the receiver sees; for example,
     * CALLBACK_LOGIN_FAILURE is sent as 1 and CALLBACK_CREATE_AVATAR as 26.
     */
    private enum CallbackMethods {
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
        CALLBACK_CREATE_AVATAR,
    }

    /**
     * Maps each module id to its live backend. create and dispose write it, and the other calls
     * read it. Lookups run on the caller's thread, not on the UI thread where most backend calls
     * run.
     */
    private static HashMap<String, MultiplayerBackend> sBackends = new HashMap<>();
    /**
     * Passed unchanged as the first argument of every native callback.
     */
    private static int sCallbackObject = 0;

    public static void configure(int callbackObject) {
        sCallbackObject = callbackObject;
    }

    /**
     * Returns false and leaves the map unchanged when reflection fails. If the moduleId is already
     * present, the new backend replaces the earlier entry, and later calls reach only the new one.
     */
    public static boolean create(final String moduleId, String backendClass, HashMap<String, String> moduleData) {
        MultiplayerBackend backend = createBackend(moduleId, backendClass, moduleData);

        boolean result = false;
        if (backend != null) {
            sBackends.put (moduleId, backend);
            result = true;
        }

        return result;
    }

    /**
     * Does nothing for an id with no backend. Otherwise init runs later on the UI thread, so this
     * call returns before the backend is initialised.
     */
    public static void init(final String moduleId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.init();
                }
            });
        }
    }

    public static void dispose(final String moduleId) {
        // The entry is removed before posting. Any later request for this id is ignored at once,
        // even though backend.dispose has not yet run on the UI thread.
        final MultiplayerBackend backend = sBackends.remove(moduleId);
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
     * Only queues the request; no result comes back through this method.
     */
    public static void login(String moduleId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.login();
                }
            });
        }
    }

    public static void logout(String moduleId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.logout();
                }
            });
        }
    }

    public static void startTurnBasedGame(String moduleId, boolean uiRequested, final int minPlayers, final int maxPlayers, final long autoMatchCriteria, final int gameVariant) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        // This copy is needed because the anonymous Runnable can capture only final locals, and
        // uiRequested is not declared final.
        final boolean useUI = uiRequested;
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.startTurnBasedGame(useUI, minPlayers, maxPlayers, autoMatchCriteria, gameVariant);
                }
            });
        }
    }

    public static void checkGames(String moduleId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.checkGames();
                }
            });
        }
    }

    public static void requestResumableMatches(String moduleId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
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
     * The three values are captured into the Runnable without copying. The byte array is read only
     * when the UI thread runs the call, so changing it after this method returns changes what the
     * backend receives.
     */
    public static void sendTurnData(String moduleId, final String matchId, final String turnData, final byte[] data) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.sendTurnData(matchId, turnData, data);
                }
            });
        }
    }

    public static void requestAvatar(String moduleId, final String playerId, final String photoUrl, final boolean isHiRes) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.requestAvatar(playerId, photoUrl, isHiRes);
                }
            });
        }
    }

    /**
     * Unlike the request methods, this queries the backend directly on the calling thread, because
     * it must return a value. A module with no backend yields false.
     */
    public static boolean canRematch(String moduleId, String matchId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        return backend != null ? backend.canRematch(matchId) : false;
    }

    public static void requestRematch(String moduleId, final String matchId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.requestRematch(matchId);
                }
            });
        }
    }

    public static void finishTurnBasedGame(String moduleId, final String matchId, final byte[] data,
                                           final String[] resultKeys, final int[] resultValues) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        // Reads resultKeys and resultValues index by index, so resultValues needs at least as many
        // entries as resultKeys. Each value must be a valid MultiplayerMatchResult ordinal.
        final int resultSize = resultKeys.length;
        final ArrayList<MultiplayerParticipantResult> results = new ArrayList<>(resultSize);
        for (int i = 0; i < resultSize; i++) {
            // Rank comes from array position. With keys {"a","b"}, "a" gets rank 1 and "b" rank 2,
            // so callers must list participants in placing order.
            results.add(new MultiplayerParticipantResult(resultKeys[i], resultValues[i], i+1));
        }
        // Array errors surface on the calling thread before this check, whether or not a backend
        // exists.
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.finishTurnBasedGame(matchId, data, results);
                }
            });
        }
    }

    public static void leaveTurnBasedGame(String moduleId, final String matchId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.leaveTurnBasedGame(matchId);
                }
            });
        }
    }

    public static void cancelTurnBasedGame(String moduleId, final String matchId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.cancelTurnBasedGame(matchId);
                }
            });
        }
    }
    /**
     * Returns the state as its ordinal number; for example, PARTICIPANT_STATUS_JOINED gives 2. An
     * unregistered module gives 7, the ordinal of PARTICIPANT_STATUS_UNKNOWN. The backend is
     * queried on the calling thread.
     */
    public static int getParticipantStatus(String moduleId, String matchId, String participantId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        return backend != null ? backend.getParticipantStatus(matchId, participantId).ordinal() : MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal();
    }

    public static String getPendingMatch(String moduleId) {
        final MultiplayerBackend backend = sBackends.get(moduleId);
        // Returns null when the module has no backend; otherwise returns whatever the backend
        // reports, on the calling thread.
        return backend != null ? backend.getPendingMatch() : null;
    }

    /**
     * Loads backendClass by name and calls its public constructor that takes a String and a
     * HashMap, passing the module id and module data. getConstructor finds only public
     * constructors. Each listed reflection error is printed and leaves the result null. This
     * includes an exception thrown inside the constructor, which arrives wrapped as
     * InvocationTargetException.
     */
    private static MultiplayerBackend createBackend(String moduleId, String backendClass, HashMap<String, String> moduleData) {
        MultiplayerBackend backend = null;
        try {
            //noinspection unchecked
            Class<? extends MultiplayerBackend> c = (Class<? extends MultiplayerBackend>) Class.forName(backendClass);
            backend = c.getConstructor(String.class, HashMap.class).newInstance(moduleId, moduleData);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return backend;
    }

    /**
     * The player id travels as the single string parameter.
     */
    public static void fireOnLoginSuccess(String moduleId, String playerId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LOGIN_SUCCESS.ordinal(), moduleId, new String[] {playerId});
    }

    /**
     * Login failure, logout and close-UI callbacks carry only the module id, with no parameter
     * array.
     */
    public static void fireOnLoginFailure(String moduleId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LOGIN_FAILURE.ordinal(), moduleId);
    }

    public static void fireOnLogoutSuccess(String moduleId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LOGOUT_SUCCESS.ordinal(), moduleId);
    }

    public static void fireOnCloseUI(String moduleId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CLOSE_UI.ordinal(), moduleId);
    }

    public static void fireOnStartTurnbasedGameSuccess(String moduleId, String matchId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_START_TURNBASED_GAME_SUCCESS.ordinal(), moduleId, new String[] {matchId});
    }

    /**
     * The flag is encoded as "1" when the user canceled and "0" otherwise.
     * fireOnResumeMatchFailure uses the same encoding.
     */
    public static void fireOnStartTurnbasedGameFailure(String moduleId, boolean userCanceled) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_START_TURNBASED_GAME_FAILURE.ordinal(), moduleId, new String[] {userCanceled ? "1" : "0"});
    }

    /**
     * The count is sent as decimal text; for example, 3 becomes "3".
     */
    public static void fireOnRequestResumableMatchesSuccess(String moduleId, int numMatches) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS.ordinal(), moduleId, new String[] {String.valueOf(numMatches)});
    }

    public static void fireOnRequestResumableMatchesFailure(String moduleId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE.ordinal(), moduleId);
    }

    /**
     * This callback and those up to the invitation callbacks each forward one id string as their
     * only parameter. The receiver tells them apart only by the callback number.
     */
    public static void fireOnSendTurndataSuccess(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_SEND_TURNDATA_SUCCESS.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnSendTurndataFailure(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_SEND_TURNDATA_FAILURE.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnResumeMatchSuccess(String moduleId, String matchId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_RESUME_MATCH_SUCCESS.ordinal(), moduleId, new String[] {matchId});
    }

    public static void fireOnResumeMatchFailure(String moduleId, boolean userCanceled) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_RESUME_MATCH_FAILURE.ordinal(), moduleId, new String[] {userCanceled ? "1" : "0"});
    }

    public static void fireOnRequestRematchSuccess(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_REMATCH_SUCCESS.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnRequestRematchFailure(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_REMATCH_FAILURE.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnFinishMatchSuccess(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FINISH_MATCH_SUCCESS.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnFinishMatchFailure(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FINISH_MATCH_FAILURE.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnLeaveMatchSuccess(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_MATCH_SUCCESS.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnLeaveMatchFailure(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_MATCH_FAILURE.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnCancelMatchSuccess(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CANCEL_MATCH_SUCCESS.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnCancelMatchFailure(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CANCEL_MATCH_FAILURE.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnMatchReceived(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_MATCH_RECEIVED.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnMatchRemoved(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_MATCH_REMOVED.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnInvitationReceived(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_INVITATION_RECEIVED.ordinal(), moduleId, new String[] {sessionId});
    }

    public static void fireOnInvitationRemoved(String moduleId, String sessionId) {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_INVITATION_REMOVED.ordinal(), moduleId, new String[] {sessionId});
    }

    /**
     * Packs the match into one string array with fixed slots: 0 match id, 1 next participant as
     * text, 2 status ordinal, 3 "1" or "0" for the boolean flag, then participants from slot 4.
     * With participants {"p1","p2"}, nextParticipant 1 and MATCH_STATUS_MY_TURN, the array is
     * {matchId, "1", "4", flag, "p1", "p2"}, of length 6. The byte data goes alongside as a
     * separate payload, not in the array.
     */
    public static void createTurnbasedMatch(String moduleId, String matchId, String[] participants, int nextParticipant, MultiplayerTypes.MultiplayerMatchStatus status, byte[] data, boolean creationTimePrevious) {
        String[] parameters = new String[participants.length+4];
        parameters[0] = matchId;
        parameters[1] = String.valueOf(nextParticipant);
        parameters[2] = String.valueOf(status.ordinal());
        parameters[3] = creationTimePrevious ? "1" : "0";
        for (int i=0; i<participants.length; i++) {
            parameters[i+4] = participants[i];
        }
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_TURNBASED_GAME.ordinal(), moduleId, parameters, data);
    }

    /**
     * The five strings are sent in this fixed order, and the receiver reads them by position.
     */
    public static void createMultiplayerParticipant(String moduleId, String matchId, String id, String participantId, String name, String avatar) {
        String[] parameters = { matchId, id, participantId, name, avatar };
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT.ordinal(), moduleId, parameters);
    }

    /**
     * The avatar bytes travel as the byte payload, with id as the only string parameter.
     */
    public static void createAvatar(String moduleId, String id, byte[] avatar) {
        String[] parameters = { id };
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_AVATAR.ordinal(), moduleId, parameters, avatar);
    }
}
