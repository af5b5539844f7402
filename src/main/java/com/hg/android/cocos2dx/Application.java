/*
 * Hosts the game as an Android activity and forwards every lifecycle, key, motion, permission and
 * activity-result event to PluginRegistry or FrameworkWrapper. onCreate sets the static instance,
 * loads the native libraries, checks the file provider authority and only then calls
 * super.onCreate. It then sets up immersive mode, the dreaming receiver and display cutout
 * tracking. Three flags, paused, unfocused and suspended, are shared by onPause, onResume,
 * onWindowFocusChanged, suspendGame and resumeGame. f is resumed only when all three flags are
 * clear, and onPause pauses only when none is set, so the pause work does not run twice.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.LibraryLoader;
import com.hg.framework.PluginRegistry;
import com.hg.framework.core.R;

import receivers.DreamReceiver;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Most public statics reach the activity through the instance field, so they only work after
 * onCreate has run.
 */
public class Application extends Cocos2dxActivity {
	/** Singleton instace */
	private static Application instance;
	
	/** Resume the game whenever the focus is gained. */
	public static boolean resumeOnFocus = false;
	
	/** Unfocused indicator */
	public boolean unfocused = false;
	
	/** Paused indicator */
	public boolean paused = false;
	
	/** Suspended indicator */
	public boolean suspended = false;
	
 	/** Use immersive mode? */
	private boolean immersiveMode = true;
	
	/**
	 * Return the singleton of the activity.
	 * 
	 * @return application instance
	 */
	public static Application getInstance() {
		// Returns null until onCreate has stored the activity.
		return getActivityInstance();
	}
	
	public static Application getActivityInstance() {
		// Only onCreate assigns this field, and nothing shown clears it, so it still holds the
		// last created activity after onDestroy.
		return instance;
	}
	
	private void applyImmersiveMode() {
		// The flag defaults to true but is replaced by the immersive_mode resource in onCreate, so
		// a false resource turns every later call into a no-op.
		if (!immersiveMode) return;
		
		if (getActionBar() != null) {
	    	getActionBar().hide();
		}
		// The sticky flags hide the status and navigation bars while the layout flags keep content
		// drawn under them, so the layout does not shift when the bars appear briefly.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
			    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
			    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
			    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
			    View.SYSTEM_UI_FLAG_FULLSCREEN|
			    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	    );
	}
	
	private void resumeGameView() {
		// Any one flag keeps f paused. For example, paused false and unfocused false but suspended
		// true means resumeGameView does nothing until resumeGame clears suspended.
		if (paused==false && unfocused==false && suspended==false) {
			f.onResume();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
	    
	    super.onBackPressed();
	    
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set first, so that statics such as getActivityInstance work for the rest of onCreate and
		// inside super.onCreate.
		instance = this;
		launchIntent = getIntent();
		density = FrameworkWrapper.getDisplayMetrics().density;
		
		// Make sure AsyncTask is loaded early.
		try {
			// Class.forName runs the class's static initializer here, on the thread that runs
			// onCreate. Any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}
		
		try {
			// A missing metaData bundle raises the NullPointerException caught below, so an app
			// without meta-data simply skips the haptics library.
			if(getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("has.haptics.library", false)) {
			    try {
			        // If the system loader fails, LibraryLoader.loadLibraries is tried. A second
			        // failure is only logged.
			        System.loadLibrary("ImmEmulatorJ");
			    } catch (UnsatisfiedLinkError e) {
				    if(LibraryLoader.loadLibraries(this, "ImmEmulatorJ") == false) {
				        Log.e("cocos2d-x", "Failed to load native library: stl");
			        }
		        }
	        }
        } catch (final PackageManager.NameNotFoundException e) {
        } catch (final NullPointerException e) {
        }

        try {
            // The same fallback applies to the main library. A failure is logged and onCreate
            // carries on.
            System.loadLibrary("main");
        }
        catch (final UnsatisfiedLinkError e) {
            final boolean success = LibraryLoader.loadLibraries(this, "main");

            if (!success) {
                Log.e("cocos2d-x", "Failed to load native library: main");
            }
        }
        
		final String expected = FrameworkWrapper.getPackageName() + ".fileprovider";
		// The resource string must equal the package name plus ".fileprovider". For example,
		// package com.example.game needs com.example.game.fileprovider. A mismatch throws before
		// super.onCreate, so the activity never starts.
		if (!getResources().getString(R.string.contentprovider_authority).equals(expected)) {
			StringBuffer sb = new StringBuffer();
			sb.append("Error verifying content provider authority:\n");
			sb.append("Expected: ").append(FrameworkWrapper.getPackageName()).append(".fileprovider\n");
			sb.append("Found: ").append(getResources().getString(R.string.contentprovider_authority)).append("\n");
			sb.append("\n");
			sb.append("###################################################################");
			sb.append("###################################################################");
			sb.append("### Error verifying content provider authority:                 ###");
			sb.append("###                                                             ###");
			sb.append("### To resolve this error, create a res/values/provider.xml     ###");
			sb.append("### with a string named contentprovider_authority.              ###");
			sb.append("### The value of that string must be <packagename>.fileprovider ###");
			sb.append("###                                                             ###");
			sb.append("### See the CoreFramework plugin for an example of this file.   ###");
			sb.append("###################################################################");
			sb.append("###################################################################");
			throw new RuntimeException("Error verifying content provider authority, see logcat for more information");
		}
		
		// super.onCreate runs only after the libraries are loaded and the authority has been
		// checked.
		super.onCreate(savedInstanceState);
		
		// This throws a RuntimeException if the package manager cannot find this package.
		initPackageSource(this, getApplication().getPackageName());
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// f receives focus true once at startup, before any window focus event arrives.
		f.onWindowFocusChanged(true/*hasFocus*/);
		
		immersiveMode = getResources().getBoolean(R.bool.immersive_mode);
		if (immersiveMode) {
			applyImmersiveMode();
			
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (
		    		new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(final int visibility) {
							// When the system UI clears the fullscreen flag, for example after the
							// user swipes the bars in, immersive mode is applied again.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								applyImmersiveMode();
							}
						}
					}
		    );
		}
		
		PluginRegistry.onCreate();
		
		// The receiver is only created here. onResume registers it and onPause unregisters it, so
		// the two calls stay paired.
		dreamReceiver = new DreamReceiver();
        dreamFilter = new IntentFilter();
		dreamFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        dreamFilter.addAction(Intent.ACTION_DREAMING_STOPPED);

        getWindow().getDecorView().getRootView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Cutout data is read only on API 28 and above. On older versions displayCutout
                // stays null.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final Window window = getWindow();
                    final View view = window.getDecorView();
                    final WindowInsets windowInsets = view.getRootWindowInsets();
                    if (windowInsets != null) {
                        final DisplayCutout dc = windowInsets.getDisplayCutout();
                        // Plugins are notified only when the cutout changes. While both values are
                        // null the first test is true, so every insets pass notifies again.
                        if (displayCutout == null || !displayCutout.equals(dc)) {
                            displayCutout = dc;

                            PluginRegistry.onInsetsChanged();
                        }
                    }
                }

                // The insets are passed back unchanged, so normal inset handling continues.
                return insets;
            }
        });
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		PluginRegistry.onDestroy();
	}
	
	@Override
	public void onGLViewGenericMotionEvent(final MotionEvent event) {
		PluginRegistry.onGenericMotionEvent(event);
	}
	
	@Override
	public void onGLViewKeyDown(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onGLViewKeyUp(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onGenericMotionEvent(final MotionEvent event) {
		PluginRegistry.onGenericMotionEvent(event);
		// Plugins see the event first, then the default handling runs.
		return super.onGenericMotionEvent(event);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyDown(keyCode, event);
		
		// The back key is reported to plugins, then consumed, so the activity's own onKeyDown
		// never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(final Intent newIntent) {
		// Only the stored field changes. getIntent still returns the intent that first started the
		// activity, so callers should use getLaunchIntent.
		launchIntent = newIntent;
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		
		// The guard skips pausing f and the plugins when any flag is already set, for example when
		// suspendGame or a focus loss has already paused f and the plugins.
		if ((paused==false) && (suspended==false) && (unfocused==false)) {
			paused = true;
			f.onPause();
			
			PluginRegistry.onPause();
		}
		
		if (dreamReceiver != null && dreamReceiverRegistered) {
			// This balances the registerReceiver call in onResume.
			unregisterReceiver(dreamReceiver);
			dreamReceiverRegistered = false;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		FrameworkWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		PluginRegistry.onRestart();
	}
	
	@Override
	protected void onResume() {
		getActivityInstance().setFixedEnabled(false);
		
		super.onResume();
		
		// paused is cleared before resumeGameView, so f resumes as soon as suspended and unfocused
		// are also clear.
		paused = false;
		
		resumeGameView();
		requestGameFocus();
		
		PluginRegistry.onResume();
		
		if (dreamReceiver != null && !dreamReceiverRegistered) {
			// The receiver is registered on every resume and unregistered in the matching onPause.
			registerReceiver(dreamReceiver, dreamFilter);
			dreamReceiverRegistered = true;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		PluginRegistry.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		PluginRegistry.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			if (immersiveMode) {
				applyImmersiveMode();
			}
			// With resumeOnFocus set, regaining focus while paused or suspended is set calls
			// onResume directly, which clears paused.
			if (resumeOnFocus && (paused || suspended)) {
				onResume();
			}
		}
		else if (resumeOnFocus && (paused == false) && (suspended == false) && (unfocused == false)) {
			// Pause when the window loses focus.
			onPause();
		}
		
		// unfocused is updated only after the calls above, so the onPause call still sees
		// unfocused false and its guard lets it run.
		unfocused = !hasFocus;
		
		// f is resumed only if no flag remains set after this focus change.
		resumeGameView();
	}
	
	public Intent getLaunchIntent() {
		return launchIntent;
	}
	
	public DisplayCutout getDisplayCutout() {
	    return displayCutout;
    }
	
	public RelativeLayout getGameLayout() {
		return g;
	}
	
	public void suspendGame() {
		// Only suspended is set here, not paused. The onPause guard then skips while suspended,
		// and resumeGame must be called to clear it.
		suspended = true;
		f.onPause();
		PluginRegistry.onPause();
	}
	
	public void resumeGame() {
		// This clears suspended and may resume f, but it does not call PluginRegistry.onResume,
		// unlike onResume.
		suspended = false;
		resumeGameView();
	}
	
	// Receiver for the dreaming start and stop broadcasts.
    private BroadcastReceiver dreamReceiver;
    /**
     * Holds the dreaming started and stopped actions added in onCreate and is used when
     * registering dreamReceiver.
     */
    private IntentFilter dreamFilter;
    
    /** Whether dreamReceiver is currently registered. */
    private boolean dreamReceiverRegistered = false;
	

	/** Observed launch intents */
	private Intent launchIntent;

	// Displaycutout for api >= 28
	private static DisplayCutout displayCutout;
	
	/** Density values. */
	private float density = 1.0f;
	
	/**
	 * Request the focus to the game view.
	 * 
	 */
	public void requestGameFocus() {
		// Goes through the static instance rather than this, so it acts on the most recently
		// created activity.
		getActivityInstance().f.requestFocus();
	}

	/**
	 * Looks up the application info of the given package.
	 * 
	 * @param activity
	 * @param name
	 */
	protected static void getPackageSourceDir(final Activity activity, final String name) {
		final PackageManager packageManager = activity.getApplication().getPackageManager();

		ApplicationInfo ai = null;
		try {
			// Flags 0 request the basic ApplicationInfo only. A missing package aborts with a
			// RuntimeException after printing the stack trace.
			ai = packageManager.getApplicationInfo(name, 0);
		}
		catch (final PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		String sourceDir = ai.sourceDir;
	}

	/**
	 * Set whether to resume on focus events.
     * @param enableFocus
     */
	public static void setResumeOnFocus(final boolean enableFocus) {
		// The field is static, so the setting applies to every instance and survives recreating
		// the activity.
		resumeOnFocus = enableFocus;
	}
	
	public static void initPackageSource(final Activity activity, final String name) {
		Application.getPackageSourceDir(activity, name);
	}
}
