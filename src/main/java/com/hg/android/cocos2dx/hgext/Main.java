/*
 * Hosts the game's screens as child activities inside one activity group and shows whichever child
 * is current as the group's content. onCreate loads the native libraries, reads the orientation
 * and optional listener or activity class names from string resources, and starts the first child.
 * switchActivity destroys the current child, starts a new one under a fresh id and installs its
 * window. The static instance, isActivityStarting and pendingIntent let a switch requested while a
 * child is still starting be queued and replayed once that start returns, and only the last queued
 * intent survives.
 */
package com.hg.android.cocos2dx.hgext;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.R;
import com.hg.android.cocos2dx.moregames.MoreGamesActivityListener;
import com.hg.android.cocos2dx.moregames.MoreGamesWebActivity;

public class Main extends ActivityGroup {

	// ===========================================================
	// Constants
	// ===========================================================

	public static final Class<? extends Activity> moreGamesActivityClass = MoreGamesWebActivity.class;
	/**
	 * Fallback child used by onCreate when the resource names "none" or a class that cannot be
	 * loaded.
	 */
	public static final Class<? extends Activity> gameActivityClass = Application.class;
	
	// ===========================================================
	// Fields
	// ===========================================================

	public static int gameOrientation;

	// ===========================================================
	// Getter + Setter
	// ===========================================================

	public static Main getInstance() {
		// Set in onCreate, so this returns null until the group has been created.
		return instance;
	}
	
	/**
	 * Requests low-profile system UI and hides the action bar only on API 11 and up, then makes
	 * the view the group's content.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerContentView(View contentView) {
		
		this.contentView = contentView;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			instance.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		setContentView(contentView);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null)
				getActionBar().hide();
		}
	}
	
	private void setWakeLock() {
		
		if(contentView != null) {
		}
		
	}

	// ===========================================================
	// Fields
	// ===========================================================

	private static Main instance;
	/**
	 * Each start takes the current value and increments it, giving ids "0", "1", "2" and so on
	 * that are not reused within the process.
	 */
	private static int activityID = 0;
	
	private View contentView;
	/**
	 * Set by every switch; onCreate reads it so a replacement chosen while the first child started
	 * is not covered by the first child's window.
	 */
	private boolean switchedStartingActivity;
	/**
	 * True while a child start is running; switches requested in that time go to pendingIntent
	 * instead of starting a nested child.
	 */
	private boolean isActivityStarting;
	private Intent pendingIntent;
	private String mLastPageName = null;

	// ===========================================================
	// Methods
	// ===========================================================
	
	public static void switchActivity(Class<? extends Activity> activityClass) {
		instance.switchActivity(new Intent(instance, activityClass));
	}
	
	public static void switchActivity(Intent intent) {
		
		instance.switchedStartingActivity = true;
		
		// A switch arriving mid-start only replaces the queued intent; an earlier queued one is
		// dropped with a warning.
		if(instance.isActivityStarting) {
			if(instance.pendingIntent != null)
				Log.w("cc", "Overriding Pending Intent: " + instance.pendingIntent);
			instance.pendingIntent = intent;
		} else {

			final LocalActivityManager manager = instance.getLocalActivityManager();
			// The current child is finished and destroyed first, so only one child lives at a
			// time.
			manager.destroyActivity(manager.getCurrentId(), true);			
			
			instance.isActivityStarting = true;
			final Window window = manager.startActivity(String.valueOf(activityID++), intent);
			instance.isActivityStarting = false;
			
			// The new embedded child is told directly that it has window focus.
			instance.getCurrentActivity().onWindowFocusChanged(true);
			
			instance.registerContentView(window.getDecorView().getRootView());
			instance.setWakeLock();

			// The queue is cleared before recursing so the replayed switch does not run the same
			// intent again.
			if(instance.pendingIntent != null) {
				final Intent next = instance.pendingIntent;
				instance.pendingIntent = null;
				switchActivity(next);
			}
		}
	}

	// ===========================================================
	// Methods/Logic
	// ===========================================================
	
	public String getLastPageName() {
		return mLastPageName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		instance = this;
		
		// gnustl_shared is loaded before main, and a failure to load ImmEmulatorJ is swallowed, so
		// that library is optional.
		System.loadLibrary("gnustl_shared");
		try { System.loadLibrary("ImmEmulatorJ"); } catch (Throwable t) { }
		System.loadLibrary("main");
		
		// get orientation from string resource
		gameOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// "portrait" selects portrait; "landscape" and every other value select landscape, with
		// unknown values logged.
		String orient = getString(R.string.moregames_webview_game_orientation);
		if ("portrait".equals(orient)) {
			gameOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("landscape".equals(orient)) {
			gameOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			Log.w("MoreGames", "Unknown orientation: " + orient);
			gameOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Stays true for the whole first start, so switches requested by the listener or the first
		// child are queued.
		isActivityStarting = true;
		switchedStartingActivity = false;
		
		com.hg.android.cocos2dx.Application.setupResourcePath(this, getApplication().getPackageName());

		MoreGamesActivityListener listener = null;
		
		String listenerClassName = getResources().getString(R.string.moregames_webview_activity_listener);
		// "none" or a class that fails to instantiate leaves the listener null, and a game
		// activity is started instead.
		if (!"none".equals(listenerClassName)) {
			try {
				listener = (MoreGamesActivityListener) Class.forName(listenerClassName).newInstance();
			} catch (Exception e) {
				listener = null;
			}
		}
		
		if (listener != null) {
			listener.onWebviewButton(null);
		} else {
			Class<? extends Activity> activityClass = null;
			String gameActivityName = getResources().getString(R.string.moregames_webview_game_activity_class);
			if (!"none".equals(gameActivityName)) {
				try {
					activityClass = (Class<? extends Activity>) Class.forName(gameActivityName);
				} catch (Exception ex) {
					activityClass = null;
				}
			}
			if (activityClass == null) {
				activityClass = gameActivityClass;
			}
			
			Intent intent = new Intent(this, activityClass);
			final Window window = getLocalActivityManager().startActivity(String.valueOf(activityID++), intent);
			
			// The first child's window is installed only if no switch was requested while it
			// started.
			if(!switchedStartingActivity)
				registerContentView(window.getDecorView());
		}
		
		isActivityStarting = false;

		// A switch queued during creation is replayed here after the game orientation is applied.
		if(pendingIntent != null) {
			setRequestedOrientation(gameOrientation);
			final Intent next = pendingIntent;
			pendingIntent = null;
			switchActivity(next);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending the process resets the static instance and id counter for the next launch.
		System.exit(0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
