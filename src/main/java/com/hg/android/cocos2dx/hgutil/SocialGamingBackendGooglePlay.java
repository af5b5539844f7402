/*
 * Connects the game's SocialGamingManager to Google Play Games through a GameHelper obtained from
 * GooglePlayServicesWrapper, covering sign-in, achievements, leaderboards, game requests, quests
 * and avatar images. Each public operation posts a Runnable to the UI thread, checks isAuthorized,
 * and then either delegates to one of the four helper objects or reports failure back through
 * SocialGamingManager's fire methods. init must run first: it builds the helpers, registers four
 * activity-result request codes and attaches to the wrapper, whose callbacks (onSignInSucceeded,
 * onSignOut, onPlayServicesWillStop) then drive this class. A request listener and a quest
 * listener are held in static fields and shared by every instance; they are registered with the
 * Games API once, on the first successful sign-in, and unregistered when Play Services stops or
 * when dispose removes the last request helper. Avatar images load asynchronously and reach the
 * manager as PNG bytes, or as null on failure.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.SocialGamingManager.enableLogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingBackendGooglePlay extends SocialGamingBackend 
                                           implements GameHelper.GameHelperListener,
                                                      IActivityResultListener
{
	public static final String BACKEND_KEY_MAP_LEADERBOARD = "googleplay.map.leaderboard.";
	public static final String BACKEND_KEY_MAP_ACHIEVEMENT = "googleplay.map.achievement.";
	/**
	 * Popup gravity keys are looked up with the module identifier and a dot in front, e.g. module
	 * "gp" reads "gp.googleplay.popup.gravity.horizontal".
	 */
	public static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL = "googleplay.popup.gravity.horizontal";
	public static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL = "googleplay.popup.gravity.vertical";
	
	private static final String LOG_TAG = "SocialGamingManager";
	
	private GameHelper mGameHelper;
	private String mModuleIdentifier;
	/**
	 * Gravity bitmask built by getPopupGravity in init and applied to the Games client on every
	 * successful sign-in.
	 */
	private int mPopupGravity;
	/**
	 * Request codes handed out by PluginRegistry in init; onActivityResult compares incoming codes
	 * against them to route each result, and dispose unregisters all four.
	 */
	private int mSendRequestRequestCode;
	private int mShowRequestInboxRequestCode;
	private int mShowQuestsRequestCode;
	private int mShowQuestRequestCode;
	private AchievementHelper achievementHelper;
	private ScoreHelper scoreHelper;
	private RequestHelper requestHelper;
	private QuestHelper questHelper;
	/**
	 * Holds each pending LoadAvatarListener from requestImage until its onImageLoaded runs, which
	 * removes it again, so the listener stays referenced while the load is in flight.
	 */
	private ArrayList<LoadAvatarListener> avatarListeners;
	
	/**
	 * Shared by all instances of this class; created by the first init and registered with the
	 * Games API at most once, guarded by sRequestListenerAttached and
	 * QuestHelper.UpdateListener.isAttached.
	 */
	private static QuestHelper.UpdateListener sQuestUpdateListener;
	private static RequestReceivedListener sRequestListener;
	private static boolean sRequestListenerAttached;
	
	/**
	 * Carries the module, object identifier and request type of one image request so that the
	 * loaded image can be reported to SocialGamingManager under those same values.
	 */
	private class LoadAvatarListener implements ImageManager.OnImageLoadedListener
	{
		private String mModuleIdentifier;
		private String mObjectIdentifier;
		private int mRequestType;
		
		public LoadAvatarListener(String moduleIdentifier, String objectIdentifier, int requestType)
		{
			mModuleIdentifier = moduleIdentifier;
			mObjectIdentifier = objectIdentifier;
			mRequestType = requestType;
		}

		@Override
		public void onImageLoaded(Uri imageUri, Drawable drawable, boolean isRequestedDrawable) 
		{
			if( enableLogs )
			{
				Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onImageLoaded()");
				Log.i(LOG_TAG, "    URI: " + imageUri );
				Log.i(LOG_TAG, "    Drawable: " + drawable );
				Log.i(LOG_TAG, "    Is requested drawable: " + isRequestedDrawable );
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
			}
			
			// The image is re-encoded as PNG bytes; the PNG format is lossless, so the quality
			// value 100 has no effect on it.
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// A null drawable casts to null and falls into the else branch, as does a drawable
			// whose bitmap is null or fails to compress; in each case the manager receives null
			// data instead of bytes.
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			      
			if( bitmapDrawable != null && bitmapDrawable.getBitmap() != null
					&& bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, blob) )
			{
				byte[] data = blob.toByteArray();
				
				SocialGamingManager.fireOnImageLoaded( mModuleIdentifier, mObjectIdentifier, mRequestType, data );
			}
			else
			{
				SocialGamingManager.fireOnImageLoaded( mModuleIdentifier, mObjectIdentifier, mRequestType, null );
			}
			
			// Removing itself ends the reference held by avatarListeners; each listener is meant
			// to be used for one image only.
			avatarListeners.remove( this );
		}
	}
	
	/**
	 * Fans Games API request events out to every attached RequestHelper, so a single registration
	 * with the Games API serves all backend instances.
	 */
	private static class RequestReceivedListener implements OnRequestReceivedListener
	{
		private ArrayList<RequestHelper> mAttachedListeners;
		
		public RequestReceivedListener()
		{
			mAttachedListeners = new ArrayList<RequestHelper>();
		}
		
		/**
		 * Adding the same helper twice has no effect, and a null helper is ignored.
		 */
		public void attachListener( RequestHelper helper )
		{
			if( mAttachedListeners.contains( helper ) == false )
			{
				if( helper != null )
					mAttachedListeners.add( helper );
			}
		}
		
		/**
		 * A null request is dropped without notifying the helpers; onRequestRemoved below passes
		 * every id on without such a check.
		 */
		@Override
		public void onRequestReceived(GameRequest request) 
		{
			if( request != null )
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(): onRequestReceived" );
					Log.i(LOG_TAG, "    RequestID: " + request.getRequestId() );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
				}
				
				for( RequestHelper helper : mAttachedListeners )
				{
					helper.onRequestReceived( request );
				}
			}
		}

		@Override
		public void onRequestRemoved(String requestId)
		{
			if( enableLogs )
			{
				Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(): onRequestRemoved" );
				Log.i(LOG_TAG, "    RequestID: " + requestId );
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
			}
			
			for( RequestHelper helper : mAttachedListeners )
			{
				helper.onRequestRemoved( requestId );
			}
		}
		
		/**
		 * dispose uses this together with getListenerCount to decide when the shared listeners can
		 * be unregistered from the Games API.
		 */
		public void removeListener( RequestHelper helper )
		{
			mAttachedListeners.remove( helper );
		}
		
		public int getListenerCount()
		{
			return mAttachedListeners.size();
		}
	}
	

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> 
	{
		private Uri mImageUrl;
		private LoadAvatarListener mListener;
		private Bitmap mBitmap;
		

		public DownloadImageTask(LoadAvatarListener listener) 
		{
			mListener = listener;
		}
		

		protected Bitmap doInBackground(String... urls) 
		{             
			// Only the first URL is used; requestImage always passes exactly one.
			String urlDisplay = urls[0];
			mImageUrl = Uri.parse(urlDisplay);

			// Any failure (malformed URL, network error, undecodable data) is logged, and mBitmap
			// stays null; decodeStream also returns null for data it cannot decode.
			try 
			{
			 URL downloadUrl = new URL(urlDisplay);     
			 InputStream inputStream = downloadUrl.openStream();
			 try
			 {
				 mBitmap = BitmapFactory.decodeStream(inputStream);
			 }
			 finally
			 {
				 inputStream.close();
			 }
			} 
			catch (Exception e) 
			{
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
				
			return mBitmap;          
		}
		

		/**
		 * Runs on the UI thread once doInBackground is done. A null mBitmap still gets wrapped,
		 * giving a BitmapDrawable with no bitmap, which onImageLoaded reports to the manager as
		 * null data.
		 */
		protected void onPostExecute(Bitmap result) 
		{
			mListener.onImageLoaded( mImageUrl, new BitmapDrawable( Application.getContext().getResources(), mBitmap), true );
		} 
	}
	
	/**
	 * Maps the configured strings to Gravity flags, defaulting to "center" horizontally and "top"
	 * vertically. Any unrecognised value centres on that axis, e.g. horizontal "right" with no
	 * vertical key gives RIGHT | TOP, and vertical "middle" gives CENTER_VERTICAL.
	 */
	private int getPopupGravity( HashMap<String, String> backendData )
	{
		int gravity = 0;
		
		String gravityHorizontalValue = Utility.getStringProperty( mModuleIdentifier + "." + BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, backendData, true, "center" );
		String gravityVerticalValue = Utility.getStringProperty( mModuleIdentifier + "." + BACKEND_KEY_POPUP_GRAVITY_VERTICAL, backendData, true, "top" );
		
		if( "left".equals( gravityHorizontalValue ) )
			gravity = gravity | Gravity.LEFT;
		else if( "right".equals( gravityHorizontalValue ) )
			gravity = gravity | Gravity.RIGHT;
		else
			gravity = gravity | Gravity.CENTER_HORIZONTAL;
		
		if( "top".equals( gravityVerticalValue ) )
			gravity = gravity | Gravity.TOP;
		else if( "bottom".equals( gravityVerticalValue ) )
			gravity = gravity | Gravity.BOTTOM;
		else
			gravity = gravity | Gravity.CENTER_VERTICAL;
		
		return gravity;
	}

	/**
	 * Checks the thread only when SocialGamingManager.enableLogs is true; with logging off, a call
	 * from the wrong thread is not detected.
	 */
	public void assertUIThread()
	{
		if( SocialGamingManager.enableLogs )
		{
			if( Utility.isUiThread() == false )
				throw new IllegalStateException( "This method must be called from the main UI thread." );
		}
	}
	
	/**
	 * Registers a Play Games player with the manager under this module; a player without an icon
	 * gets an empty image URL.
	 */
	public void createNativePlayer( Player player )
	{
		if( player != null )
		{
			Uri imageUri = player.getIconImageUri();
			String imageUrl = (imageUri != null) ? imageUri.toString() : "";
			SocialGamingManager.createPlayer( mModuleIdentifier, player.getPlayerId(), player.getDisplayName(), imageUrl );
		}
	}
	
	public int getSendRequestRequestCode()
	{
		return mSendRequestRequestCode;
	}
	
	public int getShowQuestsRequestCode()
	{
		return mShowQuestsRequestCode;
	}
	
	public int getShowRequestInboxRequestCode()
	{
		return mShowRequestInboxRequestCode;
	}
	
	public String getModuleIdentifier()
	{
		return mModuleIdentifier;
	}
	
	/**
	 * Returns false before init has run, after dispose has cleared mGameHelper, and whenever the
	 * helper has no API client yet.
	 */
	public boolean isAuthorized() 
	{	
		boolean isSignedIn = false;
		
		if( mGameHelper != null )
		{
			if( mGameHelper.getApiClient() != null )
				isSignedIn = mGameHelper.isSignedIn();
		}
		
		return isSignedIn;
	}

	/**
	 * The setup is posted to the UI thread, so the fields are still null until it runs. Operations
	 * posted later from the same non-UI thread are queued after it and therefore see the helpers.
	 */
	@Override
	public void init( final String moduleIdentifier, final HashMap<String, String> backendData ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{
				// Creating the list here means a second init discards any avatar listeners still
				// pending.
				mPopupGravity = 0;
				avatarListeners = new ArrayList<LoadAvatarListener>();
				
				mModuleIdentifier = moduleIdentifier;
				mPopupGravity = getPopupGravity( backendData );
				achievementHelper = new AchievementHelper( SocialGamingBackendGooglePlay.this, backendData );
				scoreHelper = new ScoreHelper( SocialGamingBackendGooglePlay.this, backendData );
				requestHelper = new RequestHelper( SocialGamingBackendGooglePlay.this );
				questHelper = new QuestHelper( SocialGamingBackendGooglePlay.this );
				
				// These four registrations produce the codes that onActivityResult routes on. The
				// getters expose three of them, and the helpers presumably use those when
				// launching their activities.
				mSendRequestRequestCode = PluginRegistry.registerActivityResultListener( SocialGamingBackendGooglePlay.this );
				mShowRequestInboxRequestCode = PluginRegistry.registerActivityResultListener( SocialGamingBackendGooglePlay.this );
				mShowQuestsRequestCode = PluginRegistry.registerActivityResultListener( SocialGamingBackendGooglePlay.this );
				mShowQuestRequestCode = PluginRegistry.registerActivityResultListener( SocialGamingBackendGooglePlay.this );
				
				// Attaching makes this instance the GameHelper listener, so sign-in results and
				// sign-out start arriving through onSignInSucceeded, onSignInFailed and onSignOut.
				mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient( SocialGamingBackendGooglePlay.this );
				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): init()");
					Log.i(LOG_TAG, "    PopupGravity: " + mPopupGravity );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
				}
				
				// The attached flags are reset only when the shared listener is created, so a
				// later instance's init does not undo a registration made by an earlier instance.
				if( sRequestListener == null )
				{
					sRequestListener = new RequestReceivedListener();
					sRequestListenerAttached = false;
				}
				
				if( sQuestUpdateListener == null )
				{
					sQuestUpdateListener = new QuestHelper.UpdateListener();
					QuestHelper.UpdateListener.isAttached = false;
				}
				
				// This instance's helpers join the shared listeners here; the listeners themselves
				// are registered with the Games API only later, in attachGameListeners on sign-in.
				sRequestListener.attachListener( requestHelper );
				sQuestUpdateListener.attachListener( questHelper );
			}
		});
	}
	
	/**
	 * Registers the shared listeners with the Games API once per process. Because of the flags,
	 * the first instance to sign in does the registration and later sign-ins of any instance skip
	 * it.
	 */
	private void attachGameListeners()
	{
		assertUIThread();
		
		if( (sRequestListenerAttached == false) && (sRequestListener != null) )
		{
			if( enableLogs )
			{
				Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): attach Request Listener" );
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
			}
		
			// getApiClient is expected to be connected here, since the only caller is
			// onSignInSucceeded.
			Games.Requests.registerRequestListener( getApiClient(), sRequestListener );
			sRequestListenerAttached = true;
		}
		
		if( (QuestHelper.UpdateListener.isAttached == false) && (sQuestUpdateListener != null) )
		{
			if( enableLogs )
			{
				Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): attach Quest Listener" );
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
			}
			
			Games.Quests.registerQuestUpdateListener( getApiClient(), sQuestUpdateListener );
			QuestHelper.UpdateListener.isAttached = true;
		}
	}
	
	/**
	 * Unregisters the shared listeners only if the client is still connected, but clears the flags
	 * either way, so the next successful sign-in registers them again.
	 */
	private void detachGameListeners()
	{	
		assertUIThread();
		
		if( (sRequestListenerAttached == true) && (sRequestListener != null) )
		{
			if( enableLogs )
			{
				Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): detach Request Listener" );
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
			}
			
			GoogleApiClient client = getApiClient();
			
			
			if( client != null )
			{
				if( client.isConnected() )
					Games.Requests.unregisterRequestListener( getApiClient() );
			}
			
			sRequestListenerAttached = false;
		}
		
		if( (QuestHelper.UpdateListener.isAttached == true) && (sQuestUpdateListener != null) )
		{
			if( enableLogs )
			{
				Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): detach Quest Listener" );
				Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
			}
			
			GoogleApiClient client = getApiClient();
			
			if( client != null )
			{
				if( client.isConnected() )
					Games.Quests.unregisterQuestUpdateListener( getApiClient() );
			}
			
			QuestHelper.UpdateListener.isAttached = false;
				
		}
	}
	
	/**
	 * The outcome arrives asynchronously through onSignInSucceeded or onSignInFailed. Without a
	 * helper (before init finishes or after dispose), login fails immediately.
	 */
	@Override
	public void login() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): login()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Helper: " + mGameHelper );
				}
				
				if( mGameHelper != null )
					mGameHelper.beginUserInitiatedSignIn();
				else
					SocialGamingManager.fireOnLoginFailed( mModuleIdentifier );
			}
		});
	}

	/**
	 * Signing out only happens when signed in. The manager's logout event comes from the onSignOut
	 * callback, so logging out while not authorized fires nothing.
	 */
	@Override
	public void logout() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): logout()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					mGameHelper.signOut();
			}
		});
	}
	
	/**
	 * If not authorized, the manager hears about the failure right away instead of waiting for a
	 * result from achievementHelper.
	 */
	@Override
	public void requestAchievements() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): requestAchievements()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					achievementHelper.requestAchievements();
				else
					SocialGamingManager.fireOnFailedToReceiveAchievements( mModuleIdentifier );
			}
		});	
	}
	
	@Override
	public void unlockAchievement( final String achievementId ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): unlockAchievement()");
					Log.i(LOG_TAG, "    AchievementId: " + achievementId );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					achievementHelper.unlockAchievement( achievementId );
				else
					SocialGamingManager.fireOnFailedToSubmitAchievement( mModuleIdentifier, achievementId );
			}
		});
	}
	
	/**
	 * When not authorized, the failure is reported through the same unlock-failure event used by
	 * unlockAchievement.
	 */
	@Override
	public void setAchievementProgress( final String achievementId, final int steps, final int totalSteps ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): setAchievementProgress()");
					Log.i(LOG_TAG, "    AchievementId: " + achievementId );
					Log.i(LOG_TAG, "    Steps: " + steps );
					Log.i(LOG_TAG, "    Total Steps: " + totalSteps );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					achievementHelper.setAchievementProgress( achievementId, steps, totalSteps );
				else
					SocialGamingManager.fireOnFailedToSubmitAchievement( mModuleIdentifier, achievementId );
			}
		});
	}

	/**
	 * The show* methods do nothing at all when not authorized, and no failure event is fired.
	 */
	@Override
	public void showAchievements() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showAchievements()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					achievementHelper.showAchievements();
			}
		});
	}
	
	/**
	 * Requests, like sendScore, fire a failure event when not authorized, while showLeaderboard
	 * below silently does nothing.
	 */
	@Override
	public void requestScores( final String leaderboardId, final SocialGamingManager.LeaderboardContext leaderboardContext, final SocialGamingManager.LeaderboardTimescope timescope, final boolean includePlayer ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): requestScores()");
					Log.i(LOG_TAG, "    Leaderboard: " + leaderboardId );
					Log.i(LOG_TAG, "    Leaderboard Context: " + leaderboardContext );
					Log.i(LOG_TAG, "    Leaderboard Timescope: " + timescope );
					Log.i(LOG_TAG, "    Include Player: " + includePlayer );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					scoreHelper.requestScores( leaderboardId, leaderboardContext, timescope, includePlayer );
				else
					SocialGamingManager.fireOnFailedToReceiveScores( mModuleIdentifier, leaderboardId );
			}
		});
	}

	@Override
	public void sendScore( final String leaderboardId, final long score ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): sendScore()");
					Log.i(LOG_TAG, "    Leaderboard: " + leaderboardId );
					Log.i(LOG_TAG, "    Score: " + score );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					scoreHelper.sendScore( leaderboardId, score );
				else
					SocialGamingManager.fireOnFailedToSubmitScore( mModuleIdentifier, leaderboardId, score );
			}
		});
	}

	@Override
	public void showLeaderboard( final String leaderboardId, final SocialGamingManager.LeaderboardContext leaderboardContext, final SocialGamingManager.LeaderboardTimescope timescope ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showLeaderboard()");
					Log.i(LOG_TAG, "    Leaderboard: " + leaderboardId );
					Log.i(LOG_TAG, "    Leaderboard Context: " + leaderboardContext );
					Log.i(LOG_TAG, "    Leaderboard Timescope: " + timescope );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					scoreHelper.showLeaderboard( leaderboardId, leaderboardContext, timescope );
			}
		});
	}
	
	/**
	 * This and the other request and quest operations below silently skip the call when not
	 * authorized; no failure event is fired for them.
	 */
	@Override
	public void getRequests( final boolean queryInbox ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): getRequests()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					requestHelper.getRequests( queryInbox );
			}
		});
	}
	
	@Override
	public void sendRequest( final int type, final byte[] requestData, final byte[] imageData, final String message ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): sendRequest()");
					// Only type 1 is logged as a gift; any other value is logged as a wish, and
					// the type itself is passed through unchanged.
					Log.i(LOG_TAG, "    RequestType: " + ((type == 1) ? "TYPE_GIFT" : "TYPE_WISH") );
					Log.i(LOG_TAG, "    Data Size: " + ((requestData != null) ? requestData.length : 0) );
					Log.i(LOG_TAG, "    Description: " + message);
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					requestHelper.sendRequest( type, requestData, imageData, message );
			}
		});
	}
	
	@Override
	public void dismissRequest( final String requestId ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): dismissRequest()");
					Log.i(LOG_TAG, "    Request Id: " + requestId );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					requestHelper.dismissRequest( requestId );
			}
		});
	}
	
	@Override
	public void acceptRequest( final String requestId ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): acceptRequest()");
					Log.i(LOG_TAG, "    Request Id: " + requestId );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					requestHelper.acceptRequest( requestId );
			}
		});
	}
	
	@Override
	public void showRequests() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showRequests()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					requestHelper.showRequests();
			}
		});
	}
	
	@Override
	public void showQuests() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showQuests()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					questHelper.showQuests();
			}
		});
	}
	
	@Override
	public void showQuest( final String questId ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showQuest()");
					Log.i(LOG_TAG, "    Quest Id: " + questId );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					questHelper.showQuest( questId );
			}
		});
	}
	
	@Override
	public void getQuests() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): getQuests()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					questHelper.getQuests();
			}
		});
	}
	
	@Override
	public void acceptQuest( final String questId ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{			
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): acceptQuest()");
					Log.i(LOG_TAG, "    Quest Id: " + questId );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					questHelper.acceptQuest( questId );
			}
		});
	}
	
	@Override
	public void claimQuest( final String questId, final String milestoneId ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): claimQuest()");
					Log.i(LOG_TAG, "    Quest Id: " + questId );
					Log.i(LOG_TAG, "    Milestone Id: " + milestoneId );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					questHelper.claimQuest( questId, milestoneId );
			}
		});
	}
	
	@Override
	public void sendQuestEvent( final String eventIdentifier, final int increment ) 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{			
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): sendQuestEvent()");
					Log.i(LOG_TAG, "    Event Id: " + eventIdentifier );
					Log.i(LOG_TAG, "    Increment: " + increment );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
					Log.i(LOG_TAG, "    Authorized: " + isAuthorized() );
				}
				
				if( isAuthorized() )
					questHelper.sendQuestEvent( eventIdentifier, increment );
			}
		});
	}

	/**
	 * Called back through PluginRegistry for the four codes registered in init. The two quest
	 * codes go to the same onQuestsUIClosed handler.
	 */
	@Override
	public void onActivityResult( int requestCode, int responseCode, Intent intent ) 
	{
		if( requestCode == mSendRequestRequestCode )
		{
			if( requestHelper != null )
				requestHelper.onSendRequestUIClosed( responseCode, intent );
		}
		else if( requestCode == mShowRequestInboxRequestCode)
		{
			if( requestHelper != null )
				requestHelper.onRequestInboxClosed( responseCode, intent );
		}
		else if( requestCode == mShowQuestsRequestCode )
		{
			if( questHelper != null )
				questHelper.onQuestsUIClosed( responseCode, intent );
		}
		else if( requestCode == mShowQuestRequestCode )
		{
			if( questHelper != null )
				questHelper.onQuestsUIClosed( responseCode, intent );
		}
		
		// Runs for every result delivered here, whichever branch matched, so GameHelper can detect
		// a sign-out made inside a Play Games activity from the response code.
		mGameHelper.checkForSignOut( responseCode );
	}
	
	@Override
	public void onClosedUI() 
	{
		if( enableLogs )
		{
			Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onClosedUI()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
		}
		
		SocialGamingManager.fireOnClosedUI( mModuleIdentifier );
	}
	
	@Override
	public void onSignInFailed() 
	{
		if( enableLogs )
		{
			Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onSignInFailed()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
		}
		
		SocialGamingManager.fireOnLoginFailed( mModuleIdentifier );
	}

	/**
	 * Runs on each successful sign-in, including silent reconnects. The order matters: popup
	 * gravity and the shared listeners are set up first, the achievement cache is cleared so
	 * results from a previous player are not reused, the player is created before fireOnLogin so
	 * it already exists when login listeners receive the id, and pending requests and quests are
	 * handed over last.
	 */
	@Override
	public void onSignInSucceeded( GameHelper helper ) 
	{
		if( enableLogs )
			Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onSignInSucceeded()");
		
		
		Games.setGravityForPopups( helper.getApiClient(), mPopupGravity );
		attachGameListeners();
		
		achievementHelper.clearAchievementCache();
		
		// The current player is looked up twice, once for the name and once for the icon URI; a
		// missing icon becomes an empty URL string.
		String playerId = Games.Players.getCurrentPlayerId( helper.getApiClient() );
		String playerName = Games.Players.getCurrentPlayer( helper.getApiClient() ).getDisplayName();
		Uri playerImageUri =  Games.Players.getCurrentPlayer( helper.getApiClient() ).getIconImageUri();
		
		String imageUrl = "";
		if( playerImageUri != null )
			imageUrl = playerImageUri.toString();
		
		if( enableLogs )
		{
			Log.i(LOG_TAG, "    PlayerID: " + playerId );
			Log.i(LOG_TAG, "    PlayerName: " + playerName );
			Log.i(LOG_TAG, "    Avatar URL: " + playerImageUri );
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
		}
		
		SocialGamingManager.createPlayer( mModuleIdentifier, playerId, playerName, imageUrl );
		
		// Passes on any game requests the helper holds from how the app was launched, with the
		// boolean set to true.
		requestHelper.onRequestsSelected( helper.getRequests(), true );
		
		SocialGamingManager.fireOnLogin( mModuleIdentifier, playerId );
		
		questHelper.onQuestSelected( helper.getQuest() );
		
		// Clearing the quest after handing it over keeps a later sign-in from delivering it a
		// second time.
		helper.clearQuest();
		
	}

	@Override
	public void onSignOut() 
	{
		if( enableLogs )
		{
			Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onSignOut()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
		}
		
		SocialGamingManager.fireOnLogout( mModuleIdentifier );
	}

	/**
	 * Returns null after dispose or before init has run; detachGameListeners relies on this null
	 * check before unregistering.
	 */
	public GoogleApiClient getApiClient()
	{
		if( mGameHelper != null )
			return mGameHelper.getApiClient();
		else
			return null;
	}

	public ArrayList<GameRequest> getGameRequests() 
	{
		return (mGameHelper != null) ? mGameHelper.getRequests() : null;
	}
	
	
	/**
	 * Detaches the shared listeners for all instances, whether or not other instances still use
	 * them; they are registered again on the next sign-in.
	 */
	@Override
	public void onPlayServicesWillStop() 
	{
		detachGameListeners();
	}

	/**
	 * Posted to the UI thread like the other operations, so calls queued before it still see the
	 * helper; calls queued after it find mGameHelper null and are treated as unauthorized.
	 */
	@Override
	public void dispose() 
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): dispose()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
				}
				
				// The shared Games listeners are unregistered only once no instance has a
				// RequestHelper attached, so disposing one of several backends leaves the others
				// receiving events.
				sRequestListener.removeListener( requestHelper );
				
				if( sRequestListener.getListenerCount() == 0 )
					detachGameListeners();
				
				// Releasing the codes means results for activities launched by this instance no
				// longer reach onActivityResult.
				PluginRegistry.unregisterActivityResultListener( mSendRequestRequestCode );
				PluginRegistry.unregisterActivityResultListener( mShowRequestInboxRequestCode );
				PluginRegistry.unregisterActivityResultListener( mShowQuestsRequestCode );
				PluginRegistry.unregisterActivityResultListener( mShowQuestRequestCode );
				GooglePlayServicesWrapper.getInstance().detachClient( SocialGamingBackendGooglePlay.this );
				mGameHelper = null;
			}
		});
	}

	/**
	 * The image is delivered asynchronously through SocialGamingManager.fireOnImageLoaded with the
	 * given player identifier and request type, either as PNG bytes or as null.
	 */
	@Override
	public void requestImage( final String playerIdentifier, final String imageURL, final int requestType )
	{
		Application.getInstance().runOnUiThread( new Runnable() 
		{	
			@Override
			public void run() 
			{				
				if( enableLogs )
				{
					Log.i(LOG_TAG, "SocialGamingBackendGooglePlay("+mModuleIdentifier+"): requestAvatar()");
					Log.i(LOG_TAG, "    PlayerIdentifier: " + playerIdentifier );
					Log.i(LOG_TAG, "    ImageURL: " + imageURL );
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId() );
				}
				
				
				// The listener is created with the module identifier current at request time, so
				// the result is reported under that module.
				LoadAvatarListener listener = new LoadAvatarListener( mModuleIdentifier, playerIdentifier, requestType );
				avatarListeners.add( listener );
				
				// content:// URIs come from Play Games and are loaded by ImageManager, others are downloaded
				if( imageURL.startsWith( "content://" ) )
					ImageManager.create( Application.getInstance() ).loadImage( listener, Uri.parse( imageURL ) );
				else
					new DownloadImageTask( listener ).execute( imageURL );
			}
		});
	}
}
