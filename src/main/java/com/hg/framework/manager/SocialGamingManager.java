/*
 * Bridges native game code and pluggable social gaming backends on Android. create builds a
 * backend class by name through reflection and stores it in a map keyed by player id. The command
 * methods look that backend up and run the matching backend call on the activity's UI thread,
 * dropping the call when no backend is stored for the id. Backends report results through the
 * static fireOn methods, which flatten each result into a String array (plus an optional byte
 * array) and pass it to NativeMessageHandler, tagged with the configured callback id and a
 * CallbackType ordinal. configure should run before any result is reported, since callbackId
 * starts at 0.
 */
package com.hg.framework.manager;

import android.util.Log;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingManager
{
    private static String logTag = "SocialGamingManager";
    /**
     * Callback id sent with every native callback below; it stays 0 until configure runs.
     */
    private static int callbackId=0;
    /**
     * Raw map from player id string to SocialGamingBackend, filled by create, emptied per id by
     * dispose and read by every command method. Each id maps to at most one backend, so a later
     * successful create with the same id replaces the stored entry.
     */
    private static HashMap backends = new HashMap();
    
    /**
     * Overwrites the id on each call; callbacks fired afterwards carry the new value.
     */
    public static void   configure (int _cbId)
    {
        callbackId=_cbId;
    }
    
    /**
     * Loads backendClassName by name and calls its public constructor taking (String, HashMap),
     * passing playerId and features. Any failure is caught as Exception, its stack trace is
     * printed and null is returned. Such failures include an unknown class, no matching public
     * constructor, an exception thrown by the constructor, or a class that is not a
     * SocialGamingBackend.
     */
    private static SocialGamingBackend createBackend(String playerId, String backendClassName, HashMap features)
    {

        SocialGamingBackend backend=null;
        try{
            Class cls = Class.forName(backendClassName);
            Constructor con = cls.getConstructor(new Class[] {String.class, HashMap.class});
            Object args[] = new Object[2];
            args[0]=playerId;
            args[1]=features;
            backend = (SocialGamingBackend)con.newInstance(args);
            
        } catch (Exception e)
        {
            backend=null;
            e.printStackTrace();
        }
        
        return backend;
    }
    /**
     * Returns true only when the backend was built and stored. On false the map is left untouched,
     * so an earlier backend stored under the same id stays in place.
     */
    public static boolean create (final String playerId, String backendClassName, final HashMap<String, String> features)
    {
        SocialGamingBackend backend = createBackend(playerId, backendClassName, features);
        if (backend!=null)
        {
            backends.put(playerId,  backend);
        }
        return backend!=null;
    }
    
    /**
     * The entry is removed on the calling thread at once, so commands issued after this returns do
     * nothing for the id, while backend.dispose itself runs later on the UI thread. An unknown id
     * does nothing.
     */
    public static void dispose(String _playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.remove(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.dispose();              
                }
            });
        }
    }
    
    /**
     * Same pattern as every command below: the backend is looked up on the calling thread and
     * captured in a final local, then the call is handed to runOnUiThread, which runs it
     * immediately when already on the UI thread and otherwise posts it. Because the local holds
     * the reference, a dispose that removes the entry in between does not stop a call already
     * handed over.
     */
    public static void      init(final String playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.init();              
                }
            });
        }
    }
    
    /**
     * As with init, a missing backend for the id makes this a silent no-op, and no callback is
     * fired.
     */
    public static void      login(final String playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.login();              
                }
            });
        }
    }
    
    public static void      logout(String _playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.logout();              
                }
            });
        }
    }
    
    /**
     * contextIndex and timescopeIndex are positions in the SocialGamingScore.Context and Timescope
     * constant order and are converted inside the Runnable; for example 0 selects the first
     * constant of each. An index outside the range throws ArrayIndexOutOfBoundsException on the UI
     * thread, not in the caller.
     */
    public static void      requestScores(String _playerId, final String leaderboardId, final int contextIndex, final int timescopeIndex, final boolean refresh)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.requestScores(leaderboardId, SocialGamingScore.Context.values()[contextIndex], SocialGamingScore.Timescope.values()[timescopeIndex], refresh);              
                }
            });
        }
    }

    public static void      sendScore(String  _playerId, final String leaderboardId, final long score)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.sendScore(leaderboardId, score);              
                }
            });
        }
    }

    public static void      requestAchievements(String _playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.requestAchievements();              
                }
            });
        }
    }

    public static void      unlockAchievement(String _playerId, final String achievementId, final boolean isIncremental)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.unlockAchievement(achievementId, isIncremental);              
                }
            });
        }
    }    
    
    /**
     * steps and animated are forwarded unchanged; no range check is made here.
     */
    public static void      setAchievementProgress(String _playerId, final String achievementId, final int steps, final boolean animated)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.setAchievementProgress(achievementId, steps, animated);              
                }
            });
        }
    }
    
    /**
     * _playerId only selects the stored backend, while the separate playerId argument is passed to
     * the backend as is. imageRequestTypeIndex is a position in ImageRequestType, so 0 is
     * PLAYER_AVATAR, 1 QUEST_ICON and 2 QUEST_BANNER, and any other value throws inside the
     * Runnable.
     */
    public static void      requestImage(String _playerId, final String imageId, final int imageRequestTypeIndex, final String playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.requestImage(imageId, ImageRequestType.values()[imageRequestTypeIndex], playerId);              
                }
            });
        }
    }
    
    /**
     * Uses the same index-to-constant conversion as requestScores, with the same out-of-range
     * behavior.
     */
    public static void      showLeaderboard(String _playerId, final String leaderboardId, final int contextIndex, final int timescopeIndex)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.showLeaderboard(leaderboardId, SocialGamingScore.Context.values()[contextIndex], SocialGamingScore.Timescope.values()[timescopeIndex]);              
                }
            });
        }
    }
    
    public static void      showAchievements(String _playerId)
    {
        final SocialGamingBackend backend=(SocialGamingBackend)backends.get(_playerId);
        if (backend!=null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
                public void run()
                {
                    backend.showAchievements();              
                }
            });
        }
    }
        
    /* Requests */
    public static void      sendRequest(String _playerId, int _requestTypeIndex, byte[] _requestData, byte[] _nativeRequestData, String _receivers)
    {
        Log.d(logTag, "sendRequest: Not Implemented");        
    }
    public static void      getRequests(String _playerId, boolean _expireRequests)
    {
        Log.d(logTag, "getRequests: Not Implemented");        
    }
    public static void      acceptRequest(String _playerId, String _requestIdentifier)
    {
        Log.d(logTag, "acceptRequest: Not Implemented");        
    }
    public static void      dismissRequest(String _playerId, String _requestIdentifier)
    {
        Log.d(logTag, "dismissRequest: Not Implemented");        
    }

    public static void      showRequests(String _playerId)
    {
        Log.d(logTag, "showRequests: Not Implemented");        
    }
    
    /* Quests */
    public static void      loadQuests(String _playerId)
    {
        Log.d(logTag, "loadQuests: Not Implemented");        
    }
    public static void      showQuests(String _playerId, String player)
    {
        Log.d(logTag, "showQuests: Not Implemented");        
    }
    public static void      acceptQuest(String _playerId, String questId)
    {
        Log.d(logTag, "acceptQuest: Not Implemented");        
    }
    public static void      claimQuest(String _playerId, String questId, String milestoneId)
    {
        Log.d(logTag, "claimQuest: Not Implemented");        
    }    
    public static void      sendQuestEvent(String _playerId, String questId, int value)
    {
        Log.d(logTag, "sendQuestEvent: Not Implemented");        
    }
    public static void      sendQuestEvent(String _playerId, String questId, float value)
    {
        Log.d(logTag, "sendQuestEvent: Not Implemented");        
    }

    /* Callbacks to the framework */
    private enum CallbackType {
        /**
         * The ordinal of each constant is the type code sent to NativeMessageHandler, so
         * declaration order is part of the protocol: CALLBACK_FIRE_ON_LOGIN is 0,
         * CALLBACK_FIRE_ON_SCORE_SUBMITTED is 6 and CALLBACK_FIRE_ON_QUEST_COMPLETED is 35.
         * Inserting, removing or reordering a constant shifts the code of every constant after it.
         */
        CALLBACK_FIRE_ON_LOGIN,
        CALLBACK_FIRE_ON_LOGIN_FAILED,
        CALLBACK_FIRE_ON_LOGOUT,
        CALLBACK_FIRE_ON_CREATE_PLAYER,
        CALLBACK_FIRE_ON_IMAGE_LOADED,
        CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED,
        
        /**
         * Score callbacks, codes 6 to 9.
         */
        CALLBACK_FIRE_ON_SCORE_SUBMITTED,
        CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE,
        CALLBACK_FIRE_ON_SCORES_RECEIVED,
        CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES,
        
        /**
         * Achievement callbacks, codes 10 to 14.
         */
        CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED,
        CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
        CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED,
        CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED,
        CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,
        
        /**
         * Request callbacks, codes 15 to 27.
         */
        CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST,
        CALLBACK_FIRE_ON_ADD_NATIVE_REQUEST_RECIPIENT,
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
        
        /**
         * Quest callbacks, codes 28 to 35.
         */
        CALLBACK_FIRE_ON_QUEST_ACCEPTED,
        CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST,
        CALLBACK_FIRE_ON_QUEST_CLAIMED,
        CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST,
        CALLBACK_FIRE_ON_QUEST_RECEIVED,
        CALLBACK_FIRE_ON_QUESTS_LOADED,
        CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS,
        CALLBACK_FIRE_ON_QUEST_COMPLETED
    };
    
    /* Backend class calls those to communicate results */
    public static void  fireOnLogin(String playerId, String alias)
    {
        // Result callbacks take the backend's player id as the key and carry any payload in a
        // String array; here the single element is the alias.
        String args[] = new String[1];
        args[0] = alias;
        NativeMessageHandler.fireNativeCallback(callbackId,
                CallbackType.CALLBACK_FIRE_ON_LOGIN.ordinal(),
                playerId,
                args);
    }

    /**
     * Uses the fireNativeCallback overload without an argument array, unlike
     * fireOnSocialGamingUIClosed, which passes null explicitly.
     */
    public static void  fireOnLoginFailed(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId,
                CallbackType.CALLBACK_FIRE_ON_LOGIN_FAILED.ordinal(),
                playerId);
    }

    public static void  fireOnLogout(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId,
                CallbackType.CALLBACK_FIRE_ON_LOGOUT.ordinal(),
                playerId);
    }

    public static void fireOnCreatePlayer(String playerId, String identifier, String alias, String imageId)
    {
        // Argument order is fixed: identifier, alias, imageId.
        String args[]= new String[3];
        args[0]=identifier;
        args[1]=alias;
        args[2]=imageId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_CREATE_PLAYER.ordinal(),
            playerId,
            args);
    }

    /**
     * Width, height and the type's ordinal travel as decimal strings, so a 64 by 64 QUEST_ICON
     * gives args {imageId, "1", "64", "64"}. The raw image bytes go as the separate byte array
     * argument, not inside args.
     */
    public static void fireOnImageLoaded(String playerId, String imageId, ImageRequestType type, int width, int height, byte[] data)
    {
        String args[]= new String[4];
        args[0]=imageId;
        args[1]=String.valueOf(type.ordinal());
        args[2]=String.valueOf(width);
        args[3]=String.valueOf(height);
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_IMAGE_LOADED.ordinal(),
            playerId,
            args,
            data);
    }

    public static void  fireOnSocialGamingUIClosed(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId,
                CallbackType.CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(),
                playerId,
                null);        
    }

    /**
     * The request type travels as its ordinal string, GIFT as "0" and WISH as "1". The payload
     * bytes go as the separate byte array argument.
     */
    public static void fireOnCreateNativeRequest(String playerId, String identifier, String itemId, SocialGamingRequest.RequestType requestType, byte[] payload)
    {
        String args[]= new String[3];
        args[0]=identifier;
        args[1]=itemId;
        args[2]=String.valueOf(requestType.ordinal());
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST.ordinal(),
                playerId,
                args,
                payload);        
    }
    /**
     * Recipient status is sent as its ordinal, PENDING as "0" and ACCEPTED as "1", and notified as
     * "1" or "0". SocialGamingRequest.createNativeRequest calls this once per stored recipient,
     * right after the create callback for the same request identifier.
     */
    public static void fireOnAddNativeRequestRecipient(String playerId, String requestIdentifier, String recipientId, SocialGamingRequest.RecipientStatus status, boolean notified)
    {
        String args[]= new String[4];
        args[0]=requestIdentifier;
        args[1]=recipientId;
        args[2]=String.valueOf(status.ordinal());
        args[3]=notified?"1":"0";
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_ADD_NATIVE_REQUEST_RECIPIENT.ordinal(),
                playerId,
                args);        
    }

    public static void fireOnRequestSent(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_REQUEST_SENT.ordinal(),
                playerId,
                null);
    }

    /**
     * cancelled is encoded as "1" or "0" in the only argument.
     */
    public static void fireOnFailedToSendRequest(String playerId, boolean cancelled)
    {
        String args[]= new String[1];
        args[0]=String.valueOf(cancelled?1:0);
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST.ordinal(),
                playerId,
                args);
    }

    public static void fireOnRequestAccepted(String playerId, String requestIdentifier)
    {
        String args[]= new String[1];
        args[0]=requestIdentifier;
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_REQUEST_ACCEPTED.ordinal(),
                playerId,
                args);
    }

    public static void fireOnFailedToAcceptRequest(String playerId, String requestIdentifier)
    {
        String args[]= new String[1];
        args[0]=requestIdentifier;
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST.ordinal(),
                playerId,
                args);
    }

    public static void fireOnRequestDismissed(String playerId, String requestIdentifier)
    {
        String args[]= new String[1];
        args[0]=requestIdentifier;
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_REQUEST_DISMISSED.ordinal(),
                playerId,
                args);
    }

    public static void fireOnFailedToDismissRequest(String playerId, String requestIdentifier)
    {
        String args[]= new String[1];
        args[0]=requestIdentifier;
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST.ordinal(),
                playerId,
                args);
    }

    /**
     * Each request is first replayed through createNativeRequest, which fires its create and
     * recipient callbacks, so every request is announced before this list arrives carrying only
     * identifiers. args[0] is the expire flag and args[i+1] the identifier of request i; two
     * requests give three entries, and an empty list gives just the flag.
     */
    public static void fireOnReceivedRequests(String playerId, boolean expireRequests, ArrayList<SocialGamingRequest> requests)
    {
        String args[]= new String[requests.size()+1];
        args[0]=String.valueOf(expireRequests?1:0);
        for (int i=0, iLen=requests.size(); i<iLen; ++i)
        {
            SocialGamingRequest request=requests.get(i);
            request.createNativeRequest();
            args[i+1]=request.getRequestIdentifier();
        }
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_RECEIVED_REQUESTS.ordinal(),
                playerId,
                args);
    }

    public static void fireOnFailedToReceiveRequests(String playerId, boolean expireRequests)
    {
        String args[]= new String[1];
        args[0]=String.valueOf(expireRequests?1:0);
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS.ordinal(),
                playerId,
                args);
    }

    /**
     * Same ordering as fireOnReceivedRequests: the request's create and recipient callbacks fire
     * before this one, which carries only the identifier.
     */
    public static void fireOnRequestReceived(String playerId, SocialGamingRequest request)
    {
        request.createNativeRequest();
        String args[]= new String[1];
        args[0]=request.getRequestIdentifier();
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_REQUEST_RECEIVED.ordinal(),
                playerId,
                args);
    }

    public static void fireOnRequestRemoved(String playerId, String requestIdentifier)
    {
        String args[]= new String[1];
        args[0]=requestIdentifier;
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_REQUEST_REMOVED.ordinal(),
                playerId,
                args);
    }

    /**
     * Layout matches fireOnReceivedRequests, with args[0] holding the selected flag; each request
     * is again replayed before the list callback.
     */
    public static void fireOnRequestsSelected(String playerId, ArrayList<SocialGamingRequest> requests, boolean selected)
    {
        String args[]= new String[requests.size()+1];
        args[0]=String.valueOf(selected?1:0);
        for (int i=0, iLen=requests.size(); i<iLen; ++i)
        {
            SocialGamingRequest request=requests.get(i);
            request.createNativeRequest();
            args[i+1]=request.getRequestIdentifier();
        }
        NativeMessageHandler.fireNativeCallback(
                callbackId,
                CallbackType.CALLBACK_FIRE_ON_REQUESTS_SELECTED.ordinal(),
                playerId,
                args);
    }

    /**
     * Flattens scores into 2n+1 strings: the leaderboard id first, then one player identifier and
     * value pair per score at indexes 2i+1 and 2i+2. Two scores give {leaderboardId, p0, v0, p1,
     * v1}; an empty list gives only the leaderboard id.
     */
    public static void fireOnScoresReceived(String playerId, String leaderboardId, ArrayList<SocialGamingScore> scores)
    {
        String args[]= new String[scores.size()*2+1];
        args[0]=leaderboardId;
        for (int i=0, iLen=scores.size(); i<iLen; ++i)
        {
            SocialGamingScore score=scores.get(i);
            args[i*2+1]=score.playerIdentifier;
            args[i*2+2]=String.valueOf(score.value);
        }
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_SCORES_RECEIVED.ordinal(),
            playerId,
            args);        
    }
    
    public static void fireOnFailedToReceiveScores(String playerId, String leaderboardId)
    {
        String args[]= new String[1];
        args[0]=leaderboardId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES.ordinal(),
            playerId,
            args);        
    }
    
    /**
     * The score is echoed back as a decimal string after the leaderboard id;
     * fireOnFailedToSubmitScore uses the same two-entry layout.
     */
    public static void fireOnScoreSubmitted(String playerId, String leaderboardId, long score)
    {
        String args[]= new String[2];
        args[0]=leaderboardId;
        args[1]=String.valueOf(score);
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_SCORE_SUBMITTED.ordinal(),
            playerId,
            args);        
    }

    public static void fireOnFailedToSubmitScore(String playerId, String leaderboardId, long score)
    {
        String args[]= new String[2];
        args[0]=leaderboardId;
        args[1]=String.valueOf(score);
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE.ordinal(),
            playerId,
            args);        
    }
    
    
    /**
     * Flattens achievements into groups of four strings with no header: id, current steps, total
     * steps, and unlocked as "1" or "0". Achievement i fills indexes 4i to 4i+3, so the second one
     * fills 4 to 7. An empty list sends a zero-length array rather than null.
     */
    public static void fireOnAchievementsReceived(String playerId, ArrayList<SocialGamingAchievement> achievements)
    {
        String args[]= new String[achievements.size()*4];
        for (int i=0, iLen=achievements.size(); i<iLen; ++i)
        {
            SocialGamingAchievement achievement=achievements.get(i);
            args[i*4]=achievement.achievementId;
            args[i*4+1]=String.valueOf(achievement.currentSteps);
            args[i*4+2]=String.valueOf(achievement.totalSteps);
            args[i*4+3]=String.valueOf(achievement.unlocked?1:0);
        }
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED.ordinal(),
            playerId,
            args);        
    }
    
    /**
     * Carries no result data, so args is null, as in fireOnQuestsLoaded and
     * fireOnFailedToLoadQuests.
     */
    public static void fireOnFailedToReceiveAchievements(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS.ordinal(),
            playerId,
            null);        
    }
    
    public static void fireOnAchievementUnlocked(String playerId, String achievementId)
    {
        String args[]= new String[1];
        args[0]=achievementId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED.ordinal(),
            playerId,
            args);        
    }

    public static void fireOnAchievementSubmitted(String playerId, String achievementId)
    {
        String args[]= new String[1];
        args[0]=achievementId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED.ordinal(),
            playerId,
            args);        
    }

    public static void fireOnFailedToSubmitAchievement(String playerId, String achievementId)
    {
        String args[]= new String[1];
        args[0]=achievementId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT.ordinal(),
            playerId,
            args);        
    }

    public static void fireOnQuestAccepted(String playerId, String questId)
    {
        String args[]= new String[1];
        args[0]=questId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_QUEST_ACCEPTED.ordinal(),
            playerId,
            args);
    }

    public static void fireOnFailedToAcceptQuest(String playerId, String questId)
    {
        String args[]= new String[1];
        args[0]=questId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST.ordinal(),
            playerId,
            args);
    }

    public static void fireOnQuestClaimed(String playerId, String questId)
    {
        String args[]= new String[1];
        args[0]=questId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_QUEST_CLAIMED.ordinal(),
            playerId,
            args);
    }

    /**
     * Unlike fireOnQuestClaimed, the failure carries the milestone id as a second entry.
     */
    public static void fireOnFailedToClaimQuest(String playerId, String questId, String milestoneId)
    {
        String args[]= new String[2];
        args[0]=questId;
        args[1]=milestoneId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST.ordinal(),
            playerId,
            args);
    }

    /**
     * Packs the quest fields into eleven strings in a fixed order: id, name, description, icon
     * image id, start and end timestamps, milestone id, event id, current and target counts, then
     * state. Numbers become decimal strings, and rewardData goes as the separate byte array
     * argument.
     */
    public static void fireOnQuestReceived(String playerId, String questId, String name, String description, String iconImageId, long startTimestamp, long endTimestamp, String milestoneId, String eventId, long currentCount, long targetCount, int state, byte[] rewardData)
    {
        String args[]= new String[11];
        args[0]=questId;
        args[1]=name;
        args[2]=description;
        args[3]=iconImageId;
        args[4]=String.valueOf(startTimestamp);
        args[5]=String.valueOf(endTimestamp);
        args[6]=milestoneId;
        args[7]=eventId;
        args[8]=String.valueOf(currentCount);
        args[9]=String.valueOf(targetCount);
        args[10]=String.valueOf(state);
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_QUEST_RECEIVED.ordinal(),
            playerId,
            args,
            rewardData);
    }

    public static void fireOnQuestsLoaded(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_QUESTS_LOADED.ordinal(),
            playerId,
            null);
    }

    public static void fireOnFailedToLoadQuests(String playerId)
    {
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS.ordinal(),
            playerId,
            null);
    }

    /**
     * Same two-entry layout as fireOnFailedToClaimQuest: quest id, then milestone id.
     */
    public static void fireOnQuestCompleted(String playerId, String questId, String milestoneId)
    {
        String args[]= new String[2];
        args[0]=questId;
        args[1]=milestoneId;
        NativeMessageHandler.fireNativeCallback(
            callbackId,
            CallbackType.CALLBACK_FIRE_ON_QUEST_COMPLETED.ordinal(),
            playerId,
            args);
    }
    
    /**
     * Ordinals are used in both directions: requestImage turns an incoming index into a constant,
     * and fireOnImageLoaded sends the constant's ordinal back, so reordering changes both
     * meanings.
     */
    public enum ImageRequestType {
        PLAYER_AVATAR,
        QUEST_ICON,
        QUEST_BANNER
    };
}
