/*
 * Connects the framework's social gaming manager to Google Play Games and turns each call and
 * result into a SocialGamingManager event tagged with this module's id. The constructor reads
 * properties, and init() then builds the achievement and score helpers, registers for activity
 * results and attaches to a GameSession. Sign-in callbacks then load the current player, and calls
 * such as sendScore or unlockAchievement go to a helper only while the session is signed in;
 * otherwise a failure event fires at once. Avatar images come through ImageLoadCallback, either
 * from ImageManager for content URIs or from DownloadImageTask for web URLs.
 */
package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.hg.framework.manager.SocialGamingBackend;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingManager.ImageRequestType;
import com.hg.framework.manager.SocialGamingScore;
import gameservices.GameSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingBackendGooglePlay implements SocialGamingBackend, GameSession.SignInListener, IActivityResultListener {

    /**
     * Downloads a web image on a background thread and hands the result to the same
     * ImageLoadCallback that ImageManager uses, so both paths report through one place.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageLoadCallback callback;
        private Uri uri;
        private Bitmap bitmap;

        DownloadImageTask(ImageLoadCallback callback) {
            this.callback = callback;
        }

        /**
         * Only the first URL is read, and it is kept as a Uri so the callback gets it alongside
         * the drawable. Any exception from opening or decoding is logged and leaves bitmap null.
         */
        protected Bitmap doInBackground(String... imageUrl) {
            String strLocation = imageUrl[0];
            this.uri = Uri.parse(strLocation);

            try (InputStream in = new URL(strLocation).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                FrameworkWrapper.logError("SocialGamingBackendGooglePlay: DownloadImageTask Error " + e.getMessage());
            }

            // This is null when the download or decode failed, or when BitmapFactory could not
            // decode the stream.
            return bitmap;
        }

        /**
         * AsyncTask runs this on the main thread. It wraps the field bitmap rather than result;
         * the two are the same object here. A failed download gives a drawable holding a null
         * bitmap, so onImageLoaded takes its failure branch and reports -1 sizes. Passing true
         * marks this as the requested drawable, which onImageLoaded only logs.
         */
        protected void onPostExecute(Bitmap result) {
            Drawable drawable = new BitmapDrawable(FrameworkWrapper.getActivity().getResources(), bitmap);
            callback.onImageLoaded(uri, drawable, true);
        }
    }

    /**
     * Carries the module, player and request type of one image request so the loaded image can be
     * reported against them. It also removes itself from pendingImageRequests once it has
     * reported.
     */
    private class ImageLoadCallback implements ImageManager.OnImageLoadedListener {
        private String playerIdentifier;
        private String moduleIdentifier;
        private ImageRequestType requestType;

        ImageLoadCallback(String moduleIdentifier, String playerIdentifier, ImageRequestType requestType) {
            this.moduleIdentifier = moduleIdentifier;
            this.playerIdentifier = playerIdentifier;
            this.requestType = requestType;
        }

        @Override
        public void onImageLoaded(Uri imageURL, Drawable avatarDrawable, boolean isRequestedDrawable) {
            if (debugEnabled) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onImageLoaded()"
                        + "\n    URI: " + imageURL
                        + "\n    Drawable: " + avatarDrawable
                        + "\n    Is requested drawable: " + isRequestedDrawable
                        + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
            }

            // This path fails when the drawable is null, when it is not a BitmapDrawable (the cast
            // throws and the exception is caught), when its bitmap is null, or when PNG
            // compression returns false. Each of these falls through to the failure event below.
            if (avatarDrawable != null) {
                try {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) avatarDrawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
                    // The width and height reported are those of the decoded bitmap, not of any
                    // size asked for.
                    if (bitmap != null && bitmap.compress(CompressFormat.PNG, 100, byteArrayOutputStream)) {
                        byte[] imageData = byteArrayOutputStream.toByteArray();

                        SocialGamingManager.fireOnImageLoaded(moduleIdentifier, playerIdentifier, requestType,
                                bitmap.getWidth(), bitmap.getHeight(), imageData);

                        // Do not hold last reference to this callback
                        pendingImageRequests.remove(this);

                        return;
                    }
                } catch (Exception e) {
                    // Catching Exception in case there is a problem creating the
                    // BitmapDrawable.
                    FrameworkWrapper.logError("Failed to process avatar image: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            // On failure the manager gets -1 for width and height and null data, so a listener can
            // tell a failed load from an empty image.
            SocialGamingManager.fireOnImageLoaded(moduleIdentifier, playerIdentifier, requestType, -1, -1, null);

            // Do not hold last reference to this callback
            pendingImageRequests.remove(this);
        }
    }

    // private member

    private final String moduleId;

    /**
     * When true, this turns on verbose logging here, in the helpers and in the GameSession, and
     * makes assertMainThread enforce its check.
     */
    private final boolean debugEnabled;

    /**
     * This is an Android Gravity bitmask built by computePopupGravity.
     */
    private final int popupGravity;

    /**
     * The raw module properties, kept so init() can pass them on to the helpers.
     */
    private final HashMap properties;

    private AchievementsHelper achievementsHelper;

    private ScoresHelper scoresHelper;

    /**
     * This is null before init() and after dispose(); isAuthorized() and login() check it for that
     * reason.
     */
    private GameSession playHelper;

    /**
     * The last player loaded after sign-in. It stays null until the first successful load and is
     * not cleared by logout or dispose.
     */
    private Player player;

    /**
     * Holds strong references to image callbacks until each one has reported, so they stay
     * reachable while a load is in flight.
     */
    private ArrayList pendingImageRequests;

    /**
     * The request code handed out by PluginRegistry in init(); dispose() uses it to unregister.
     */
    private int activityResultCode;

    /**
     * Only reads configuration. The helpers, session and image list are not created until init()
     * runs.
     */
    public SocialGamingBackendGooglePlay(String moduleId, HashMap<String, String> properties) {
        this.moduleId = moduleId;
        this.debugEnabled = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
        this.popupGravity = computePopupGravity(properties);

        this.properties = properties;

        // These flags are static and are only ever set to true here. Once any instance asks for an
        // API it stays requested, even if a later instance does not.
        final boolean requestGameApi = FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", properties, false);
        if (requestGameApi) {
            ServiceRegistry.requestGamesApi = true;
        }

        final boolean requestCloudApi = FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", properties, false);
        if (requestCloudApi) {
            ServiceRegistry.requestCloudApi = true;
        }
    }

    /**
     * Maps the two text properties to a Gravity mask, falling back to the center for unknown
     * values. With the defaults "center" and "top" the result is CENTER_HORIZONTAL|TOP. With
     * "right" and "bottom" it is END|BOTTOM, and "left" with "middle" gives START|CENTER_VERTICAL.
     */
    private int computePopupGravity(final HashMap properties) {
        final String horizontalGravity = FrameworkWrapper.getStringProperty("googleplay.popup.gravity.horizontal",
                properties, "center");
        final String verticalGravity = FrameworkWrapper.getStringProperty("googleplay.popup.gravity.vertical",
                properties, "top");

        int gravity = Gravity.CENTER_HORIZONTAL;

        if ("left".equals(horizontalGravity)) {
            gravity = Gravity.START;
        } else if ("right".equals(horizontalGravity)) {
            gravity = Gravity.END;
        }

        // Any vertical value other than "top" or "bottom" gives CENTER_VERTICAL. That is the one
        // unmatched case not left at the default, since the default here is "top".
        if ("top".equals(verticalGravity)) {
            gravity |= Gravity.TOP;
        } else if ("bottom".equals(verticalGravity)) {
            gravity |= Gravity.BOTTOM;
        } else {
            gravity |= Gravity.CENTER_VERTICAL;
        }

        return gravity;
    }

    /**
     * Undoes the registrations made in init(). The helpers and cached player are left in place.
     */
    @Override
    public void dispose() {
        if (debugEnabled) {
            FrameworkWrapper
                    .logDebug("SocialGamingBackendGooglePlay(): dispose()" + "\n    Thread: "
                            + FrameworkWrapper.getThreadInfo());
        }

        ServiceRegistry.getInstance().detach(this);
        PluginRegistry.unregisterActivityResultListener(activityResultCode);

        // Clearing the session makes isAuthorized() false from now on, so every later request
        // takes its failure or no-op branch, and login() reports failure.
        playHelper = null;
    }

    /**
     * Throws only when debug logging is on; in normal builds the check is skipped entirely.
     */
    void assertMainThread() {
        if (debugEnabled && !FrameworkWrapper.isRunningOnMainThread()) {
            throw new IllegalStateException("This method must be called from the main UI thread.");
        }
    }

    // methods

    public String getModuleIdentifier() {
        return moduleId;
    }

    /** The request code under which the helpers start Play Games screens; their result closes the UI. */
    public int getActivityResultCode() {
        return activityResultCode;
    }

    /**
     * Returns null until a player has been loaded after a successful sign-in.
     */
    public Player getPlayerInformation() {
        return player;
    }

    /**
     * Must run before login or any request method, because it creates the image list, the helpers
     * and the session that those methods use. The helpers get this backend so they can read the
     * result code and module id.
     */
    @Override
    public void init() {
        pendingImageRequests = new ArrayList();

        // Setup helpers
        achievementsHelper = new AchievementsHelper(this, properties, debugEnabled);
        scoresHelper = new ScoresHelper(this, properties, debugEnabled);

        // The listener is registered before the session attaches, so the request code exists
        // before anything can start a Play Games screen.
        activityResultCode = PluginRegistry.registerActivityResultListener(this);
        playHelper = ServiceRegistry.getInstance().attach(this);
        playHelper.enableDebugLog(debugEnabled);

        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): init()" + "\n    PopupGravity: "
                    + popupGravity
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    /**
     * Asks the session each time instead of caching the answer, so a sign-out seen by the session
     * is reflected at once.
     */
    public boolean isAuthorized() {
        return (playHelper != null && playHelper.isSignedIn());
    }

    @Override
    public void login() {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): login()"
                    + "\n    Helper: " + playHelper
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Sign-in is asynchronous: the outcome arrives later through onSignInSuccessful or
        // onSignInFailed. Only a missing session fails at once.
        if (playHelper != null) {
            playHelper.beginUserInitiatedSignIn();
        } else {
            SocialGamingManager.fireOnLoginFailed(moduleId);
        }
    }

    /**
     * Only notifies the manager. The session and cached player are left as they are.
     */
    @Override
    public void logout() {
        if (debugEnabled) {
            FrameworkWrapper
                    .logDebug("SocialGamingBackendGooglePlay(): logout()" + "\n    Authorized: " + isAuthorized()
                            + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        SocialGamingManager.fireOnLogout(moduleId);
    }

    /**
     * Every result delivered to this listener is treated as a Play Games screen closing, whatever
     * its request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        onClosedUI();
    }

    public void onClosedUI() {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onClosedUI()" + "\n    Thread: "
                    + FrameworkWrapper.getThreadInfo());
        }

        SocialGamingManager.fireOnSocialGamingUIClosed(moduleId);
    }

    /**
     * Nothing here needs releasing when play services stop.
     */
    @Override
    public void onPlayServicesWillStop() {
    }

    /**
     * Reports failure for both user-started and automatic sign-in attempts, because the session
     * calls this in either case.
     */
    @Override
    public void onSignInFailed() {
        if (debugEnabled) {
            FrameworkWrapper
                    .logDebug("SocialGamingBackendGooglePlay(): onSignInFailed()" + "\n    Thread: "
                            + FrameworkWrapper.getThreadInfo());
        }

        SocialGamingManager.fireOnLoginFailed(moduleId);
    }

    /**
     * The achievement helper is told first, before the player load starts. The login event
     * therefore waits until the player has actually been fetched, and a failed fetch produces no
     * login event at all.
     */
    @Override
    public void onSignInSuccessful() {
        // When sign-in was successful check achievements
        achievementsHelper.onSignInSuccessful();

        // Load the current player to report its id, name and avatar
        final PlayersClient playersClient = PlayGames.getPlayersClient(FrameworkWrapper.getActivity());
        // The listener is scoped to the activity, so the Tasks API drops it if the activity stops
        // before the player arrives.
        playersClient.getCurrentPlayer().addOnSuccessListener(FrameworkWrapper.getActivity(), new OnSuccessListener() {
            @Override
            public void onSuccess(Object currentPlayer) {
                onPlayerLoaded((Player) currentPlayer);
            }

            // Caches the player, then reports it. fireOnCreatePlayer comes before fireOnLogin so
            // listeners already know the player id when the login arrives.
            public void onPlayerLoaded(Player currentPlayer) {
                player = currentPlayer;

                final String playerId = currentPlayer.getPlayerId();
                final String playerName = currentPlayer.getDisplayName();
                final Uri avatarURL = currentPlayer.getIconImageUri();
                // A player with no icon is reported with an empty avatar URL rather than null.
                final String avatarURLstr = (avatarURL != null) ? avatarURL.toString() : "";

                if (debugEnabled) {
                    FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignInSucceeded()"
                          + "\n    PlayerID: " + playerId
                          + "\n    PlayerName: " + playerName
                          + "\n    Avatar URL: " + avatarURL
                          + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
                }

                SocialGamingManager.fireOnCreatePlayer(moduleId, playerId, playerName, avatarURLstr);
                SocialGamingManager.fireOnLogin(moduleId, playerId);
            }
        });
    }

    /**
     * The logout event is sent only from here and from logout(); a failed sign-out never reaches
     * this method.
     */
    public void onSignOutSuccessful() {
        if (debugEnabled) {
            FrameworkWrapper
                    .logDebug("SocialGamingBackendGooglePlay(): onSignOut()" + "\n    Thread: "
                            + FrameworkWrapper.getThreadInfo());
        }

        SocialGamingManager.fireOnLogout(moduleId);
    }

    /**
     * Like the other request methods, this checks the session first and fires the matching failure
     * event when signed out, so callers always get an answer.
     */
    @Override
    public void requestAchievements() {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestAchievements()" + "\n    Authorized: "
                    + isAuthorized() + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            achievementsHelper.requestAchievements();
        } else {
            SocialGamingManager.fireOnFailedToReceiveAchievements(moduleId);
        }
    }

    /**
     * Each call gets its own callback, so repeated requests for the same player are loaded and
     * reported separately.
     */
    @Override
    public void requestImage(final String playerIdentifier, final ImageRequestType requestType, final String imageURL) {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestAvatar()"
                    + "\n    PlayerIdentifier: " + playerIdentifier
                    + "\n    ImageURL: " + imageURL
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        ImageLoadCallback callback = new ImageLoadCallback(moduleId, playerIdentifier, requestType);

        // Keep a reference to the callback until the image has been delivered
        pendingImageRequests.add(callback);

        if (imageURL.startsWith("content://")) {
            // For a local image use Google services' image manager
            ImageManager imageLoader = ImageManager.create(FrameworkWrapper.getActivity());
            imageLoader.loadImage(callback, Uri.parse(imageURL));
        } else {
            // For web images build an Async task
            new DownloadImageTask(callback).execute(imageURL);
        }
    }

    /**
     * The context, timescope and around-player flag are passed to the helper unchanged; it does
     * the actual query.
     */
    @Override
    public void requestScores(String leaderboardIdentifier, SocialGamingScore.Context scoreContext,
                               SocialGamingScore.Timescope scoreTimescope, boolean fetchScoresAroundCurrentPlayer) {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestScores()"
                    + "\n    Leaderboard: " + leaderboardIdentifier
                    + "\n    Leaderboard Context: " + scoreContext
                    + "\n    Leaderboard Timescope: " + scoreTimescope
                    + "\n    Include Player: " + fetchScoresAroundCurrentPlayer
                    + "\n    Authorized: " + isAuthorized()
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            scoresHelper.requestScores(leaderboardIdentifier, scoreContext, scoreTimescope, fetchScoresAroundCurrentPlayer);
        } else {
            SocialGamingManager.fireOnFailedToReceiveScores(moduleId, leaderboardIdentifier);
        }
    }

    /**
     * When signed out, the failure event carries the score back so the caller can retry with the
     * same value.
     */
    @Override
    public void sendScore(String leaderboardIdentifier, long score) {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): sendScore()" + "\n    Leaderboard: "
                    + leaderboardIdentifier + "\n    Score: " + score + "\n    Authorized: " + isAuthorized()
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            scoresHelper.submitScore(leaderboardIdentifier, score);
        } else {
            SocialGamingManager.fireOnFailedToSubmitScore(moduleId, leaderboardIdentifier, score);
        }
    }

    /**
     * Progress is passed on as a step count to the helper.
     */
    @Override
    public void setAchievementProgress(String achievementIdentifier, int progress, boolean overwrite) {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): setAchievementProgress()"
                    + "\n    AchievementId: " + achievementIdentifier
                    + "\n    Steps: " + progress
                    + "\n    Authorized: " + isAuthorized()
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            achievementsHelper.setSteps(achievementIdentifier, progress);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(moduleId, achievementIdentifier);
        }
    }

    /**
     * When signed out, this and showLeaderboard do nothing at all; no failure or UI-closed event
     * fires.
     */
    @Override
    public void showAchievements() {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showAchievements()" + "\n    Authorized: "
                    + isAuthorized() + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            achievementsHelper.showAchievements();
        }
    }

    @Override
    public void showLeaderboard(String leaderboardIdentifier, SocialGamingScore.Context scoreContext,
                                 SocialGamingScore.Timescope scoreTimescope) {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showLeaderboard()" + "\n    Leaderboard: "
                    + leaderboardIdentifier + "\n    Leaderboard Context: " + scoreContext
                    + "\n    Leaderboard Timescope: " + scoreTimescope + "\n    Authorized: " + isAuthorized()
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            scoresHelper.showLeaderboard(leaderboardIdentifier, scoreContext, scoreTimescope);
        }
    }

    /**
     * An achievement unlock that fails while signed out uses the same failure event as
     * setAchievementProgress.
     */
    @Override
    public void unlockAchievement(String achievementIdentifier, boolean immediate) {
        if (debugEnabled) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): unlockAchievement()" + "\n    AchievementId: "
                    + achievementIdentifier + "\n    Authorized: " + isAuthorized()
                    + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (isAuthorized()) {
            achievementsHelper.unlockAchievement(achievementIdentifier);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(moduleId, achievementIdentifier);
        }
    }

}
