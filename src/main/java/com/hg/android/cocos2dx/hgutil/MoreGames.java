/*
 * Shows a "more games" web page over the game's layout, with a play button that returns to the
 * game, and keeps an offline copy of that page in the app cache. displayMoreGames builds the
 * overlay on the UI thread and loads the cached index.html when it is present. When the cache is
 * missing, displayMoreGames returns straight to the game through onPlayButtonClicked, which starts
 * a background MoreGamesCacheUpdater. The updater fetches an .md5 file that sits beside the zip
 * and skips the download when it matches the stored hash; otherwise it downloads, verifies and
 * unpacks the zip and writes the hash last. init sets the platform used in the URL, so it runs
 * before displayMoreGames.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MoreGames implements IActivityLifecycleListener {

	public static final String TAG = "MoreGames";
	/**
	 * Appended to the parameter prefix in init to form the key that selects the platform part of
	 * the zip URL.
	 */
	public static final String BACKEND_KEY_PLATFORM = "moregames.platform";
	/**
	 * Subdirectory of the app cache directory that holds the unpacked pages and the stored md5
	 * file.
	 */
	public static final String CACHE_SUBDIR = "moregames";
	
	/**
	 * Overlay state, set while displayMoreGames builds the overlay and cleared together in
	 * onPlayButtonClicked; onResume reads playButton to tell whether the overlay is showing.
	 */
	private static ViewGroup moreGamesLayout = null;
	private static ImageButton playButton = null;
	private static WebView webView = null;
	private static String platform;

	/**
	 * Zip URL recorded by displayMoreGames and consumed by onPlayButtonClicked, which starts an
	 * update from it and resets it to null, so each recorded URL starts at most one update.
	 */
	private static String moreGamesCacheUrl = null;
	/**
	 * Single listener instance registered with PluginRegistry; init reuses it if it already
	 * exists.
	 */
	private static MoreGames moreGamesInstance = null;
	/**
	 * Last update thread started, checked so that a second update does not start while one is
	 * still alive.
	 */
	private static MoreGamesCacheUpdater cacheUpdater = null;

	/**
	 * Background thread that refreshes the cache; every failure logs and returns, and failures
	 * before the old files are deleted leave the existing cache untouched.
	 */
	private static class MoreGamesCacheUpdater extends Thread {
		private final String url;
		public MoreGamesCacheUpdater(final String url) {
			this.setPriority(Thread.MIN_PRIORITY); // might take some work, so don't bother the main thread.
			this.url = url;
		}
		@Override
		public void run() {
			// The hash URL swaps the trailing .zip for .md5, e.g. .../android.zip gives
			// .../android.md5; displayMoreGames only records URLs ending in .zip.
			Log.i(TAG, "start downloading " + this.url);
			// load md5 hash first
			byte[] responseData = MoreGames.download(this.url.substring(0, this.url.length() - ".zip".length()) + ".md5");
			// download returns null on any IOException, so a network error ends the update here.
			if (responseData == null) {
				Log.e(TAG, "failed to load moregames md5 hash.");
				return;
			}
			// Lower-cased and trimmed so that a trailing newline or upper-case hex in the server
			// file still compares equal to computeMd5's lower-case output.
			final String expectedMD5Hash = new String(responseData).toLowerCase(Locale.US).trim();
			
			// getCachedHash normalises the stored copy the same way, so an unchanged server hash
			// skips the zip download entirely.
			if (expectedMD5Hash.equals(getCachedHash())) {
				Log.i(TAG, "moregames hash is up to date.");
				return; // we already have the latest version, no need to download it.
			}
			
			// download cache zip
			byte[] zipData = MoreGames.download(this.url);
			if (zipData == null) {
				Log.e(TAG, "failed to load moregames cache.");
				return;
			}
			
			// compare md5 hash
			final String responseDataMD5Hash = computeMd5(zipData).toLowerCase(Locale.US).trim();
			// Nothing on disk is touched unless the downloaded bytes hash to the published value,
			// so a truncated or altered download is dropped.
			if (!expectedMD5Hash.equals(responseDataMD5Hash)) {
				Log.e(TAG, "md5 hash failed. Has " + responseDataMD5Hash + ", expected: " + expectedMD5Hash);
				return;
			}
			
			// clean old cache
			final File cacheDir = getMoreGamesCacheDir();
			// Removes the previous files, including the stored md5, before the directory is
			// recreated empty for unpacking.
			if (cacheDir.exists()) {
				for (File f : cacheDir.listFiles()) {
					f.delete();
				}
				cacheDir.delete();
			}
			cacheDir.mkdirs();
			
			// unpack zip
			try {
				ZipInputStream zipInStream = new ZipInputStream(new ByteArrayInputStream(zipData));
				ZipEntry zipEntry;
				// One buffer is reused for every entry; each read returns at most its length.
				byte[] buffer = new byte[1024];
				int nBytesRead = 0;
				while ((zipEntry = zipInStream.getNextEntry()) != null) {
					// Directory entries are skipped; each file entry is written under cacheDir by
					// its entry name.
					if (!zipEntry.isDirectory()) {
						try {
							// Canonical paths resolve ".." segments, so an entry named ../x
							// resolves outside cacheDir and is only logged, not written.
							File out = new File(cacheDir, zipEntry.getName());
							// only write entries that stay inside the cache directory
							if (out.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
								FileOutputStream fos = new FileOutputStream(out);
								try {
									// read returns -1 at the end of the current entry, which ends
									// the copy for this file only.
									while ((nBytesRead = zipInStream.read(buffer)) > 0) {
										fos.write(buffer, 0, nBytesRead);
									}
								} finally {
									fos.close();
								}
							} else {
								Log.e(TAG, "store moregames zip #" + zipEntry.getName() + ": invalid path");
							}
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "store moregames zip #" + zipEntry.getName(), e);
							return;
						} catch (IOException e) {
							Log.e(TAG, "store moregames zip #" + zipEntry.getName(), e);
							return;
						}
					}
					// Moves the stream past the current entry, including skipped directory
					// entries, before getNextEntry.
					zipInStream.closeEntry();
				}
			} catch (IOException e) {
				Log.e(TAG, "store moregames zip", e);
				return;
			}

			// store md5
			try {
				// Written last, with the hash bytes as downloaded, so a hash is stored only after
				// every entry has been unpacked.
				FileOutputStream outputStream = new FileOutputStream(new File(cacheDir, "md5"));
				try {
					outputStream.write(responseData);
				} finally {
					outputStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "store moregames md5", e);
				return;
			}
			Log.i(TAG, "stored moregames cache. hash=" + responseDataMD5Hash + ", size=" + zipData.length);
		}
	}
	
	
	/**
	 * Implemented in native code; receives the module identifier when the player leaves the
	 * overlay.
	 */
	private static native void jniFireOnPlayButtonClicked(String moduleIdentifier);
	
	/**
	 * Returns the 16-byte digest as 32 lower-case hex characters, two per byte via %02x; a missing
	 * MD5 provider is logged and yields an empty string.
	 */
	private static String computeMd5(final byte[] data) {
		String hash;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			StringBuilder md5Sb = new StringBuilder();
			for (byte b : md.digest()) {
				md5Sb.append(String.format("%02x", b));
			}
			hash = md5Sb.toString();
		} catch (NoSuchAlgorithmException e) {
			hash = "";
			Log.e(TAG, "compute MD5 Hash", e);
		}
		return hash;
	}
	
	/**
	 * Reads the whole GET response body into memory; any IOException, including an HTTP error
	 * status raised by getInputStream, is logged and null is returned, and the connection is
	 * disconnected in every case.
	 */
	private static byte[] download(final String remoteUrl) {
		byte[] buffer = null;
		HttpURLConnection urlConnection = null;
		try {
		    urlConnection = (HttpURLConnection) new URL(remoteUrl).openConnection();
		    urlConnection.setRequestMethod("GET");
		    urlConnection.connect();
		    InputStream inputStream = urlConnection.getInputStream();
		    try {
		        buffer = readFromStream(inputStream);
		    } finally {
		        inputStream.close();
		    }
		} catch (IOException e) {
			Log.e(TAG, "MoreGames WebActivity: download " + remoteUrl, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return buffer;
	}

	/**
	 * All work is posted to the UI thread of the activity from Application.getInstance(), so
	 * callers need not be on the UI thread.
	 */
	public static void displayMoreGames(final String moduleIdentifier) {
	    final Activity mainActivity = Application.getInstance();
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final File cacheDir = getMoreGamesCacheDir();
				// Without a cache directory there is neither an offline copy nor a place to update
				// it, so control goes straight back to the game and no update starts.
				if (cacheDir == null) {
					fireOnPlayButtonClicked(moduleIdentifier);
					return;
				}
				final String packageName = mainActivity.getPackageName();
				String url = String.format(Locale.US, "https://moregames-portal.example/" + platform + ".zip", packageName);

				// Stays true only for URLs that do not end in .zip, in which case the remote page
				// is loaded directly.
				boolean loadRemoteUrl = true;
				
				// A .zip URL means cached mode: with index.html present the page loads offline;
				// otherwise no overlay is shown, and onPlayButtonClicked returns to the game and
				// starts the download so a later call can use the cache.
				if (url.toLowerCase(Locale.US).endsWith(".zip")) {
					moreGamesCacheUrl = url;
					
					if (isCacheAvailable()) {
						loadRemoteUrl = false;
					} else {
						// go online while updating cache
						onPlayButtonClicked(moduleIdentifier);
						return;
					}
					
				}
				
				RelativeLayout layout = (RelativeLayout) mainActivity.findViewById(R.id.layout);
				LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				moreGamesLayout = (ViewGroup) inflater.inflate(R.layout.moregames, null, false);
				playButton = (ImageButton) moreGamesLayout.findViewById(R.id.playButton);
				
				DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
				int screenWidth = displayMetrics.widthPixels;
				int screenHeight = displayMetrics.heightPixels;
				
				// On KitKat and later the GL view's size replaces the display metrics whenever a
				// GL view exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// use the GLView size as screen size when available
					View glView = Application.getInstance().getGLView();
					if (glView != null) {
						screenWidth = glView.getWidth();
						screenHeight = glView.getHeight();
					}
				}
				
				// Landscape: the button fills the full height at the right edge, and its width
				// keeps the background's aspect ratio, e.g. a 100x400 image on a 720-pixel-high
				// screen becomes 180x720.
				if (screenWidth > screenHeight) {
					//landscape
					int targetHeight = screenHeight;
					int targetWidth = Math.round((float) (playButton.getBackground().getIntrinsicWidth() * targetHeight) / playButton.getBackground().getIntrinsicHeight());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(targetWidth, targetHeight);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					playButton.setLayoutParams(params);
				} else {
					//portrait mode
					int targetWidth = screenWidth;
					// Portrait: the button spans the full width, and its height follows the aspect
					// ratio, e.g. a 400x100 image on a 1080-pixel-wide screen becomes 1080x270;
					// the float cast keeps the fraction until rounding.
					int targetHeight = Math.round((float) (playButton.getBackground().getIntrinsicHeight() * targetWidth) / playButton.getBackground().getIntrinsicWidth());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(targetWidth, targetHeight);
					playButton.setLayoutParams(params);
				}
				
				playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onPlayButtonClicked(moduleIdentifier);
					}
					
				});

				// Back and gamepad buttons act like a click, so the overlay can be left without
				// touch; returning true consumes the key.
				playButton.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						switch(keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_BUTTON_A:
						case KeyEvent.KEYCODE_BUTTON_B:
						case KeyEvent.KEYCODE_BUTTON_C:
						case KeyEvent.KEYCODE_BUTTON_X:
						case KeyEvent.KEYCODE_BUTTON_Y:
						case KeyEvent.KEYCODE_BUTTON_Z:
						case KeyEvent.KEYCODE_BUTTON_START:
						case KeyEvent.KEYCODE_BUTTON_SELECT:
							onPlayButtonClicked(moduleIdentifier);
							return true;
						default:
							return false;
						}
					}
				});
				
				// Focus goes to the button so that key events reach the listener above; onResume
				// requests it again.
				playButton.setFocusableInTouchMode(true);
				playButton.requestFocus();
				
				webView = (WebView) moreGamesLayout.findViewById(R.id.webView);
				// settings
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setVerticalScrollbarOverlay(true);
				webView.setHorizontalScrollbarOverlay(true);
				// handle errors
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						Toast.makeText(mainActivity, description, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						boolean result = false;
						if (url==null || !url.startsWith("file://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								mainActivity.startActivity(intent);
								result = true;
							} catch (ActivityNotFoundException e) {
								// try alternative url scheme
								if (url != null && url.startsWith("market://")) {
									final String altUrl = url.replace("market://", "http://");
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										mainActivity.startActivity(intent);
										result = true;
									} catch (ActivityNotFoundException e2) {
										// nothing to do here
									}
								}
								// unhandled URL, do nothing
							}
						}
						return result;
					}
				});
				// Back inside the WebView also closes the overlay instead of moving through the
				// page history.
				webView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							onPlayButtonClicked(moduleIdentifier);
							handled = true;
						}
						return handled;
					}
				});
				
				layout.addView(moreGamesLayout);
				if (loadRemoteUrl) {
					webView.loadUrl(url);
				} else {
					// Offline mode loads a stub page whose zero-second meta refresh jumps to
					// index.html, passing the package name as source; the file base URL makes
					// relative names such as index.html and back.gif resolve inside the cache
					// directory.
					String startPath = "index.html?source=" + mainActivity.getPackageName();
					String htmlRedirect = "<html><head>" +
							"<meta http-equiv=\"refresh\" content=\"0 ; URL=" + startPath + "\">" +
							"</head><body style=\"background-image: url('back.gif');\"></body></html>";
					webView.loadDataWithBaseURL("file://" + getMoreGamesCacheDir() + "/", htmlRedirect, "text/html", "UTF-8", null);
				}
				// Links left and right focus between the WebView and the play button for D-pad
				// navigation.
				webView.setNextFocusLeftId(R.id.playButton);
				playButton.setNextFocusRightId(R.id.webView);
			}
		});
	}

	/**
	 * Starts a cache update only if a URL is pending and no update thread is alive, then clears
	 * the URL so later calls do not start another one; then it notifies native code, removes and
	 * destroys the overlay if it is shown, and returns focus to the application.
	 */
	private static void onPlayButtonClicked(final String moduleIdentifier) {
		if (moreGamesCacheUrl != null && (cacheUpdater == null || !cacheUpdater.isAlive())) {
			// update the cache in the background
			cacheUpdater = new MoreGamesCacheUpdater(moreGamesCacheUrl);
			cacheUpdater.start();
			moreGamesCacheUrl = null;
		}
		fireOnPlayButtonClicked(moduleIdentifier);
		final Activity mainActivity = Application.getInstance();
		if (moreGamesLayout != null) {
			RelativeLayout layout = (RelativeLayout) mainActivity.findViewById(R.id.layout);
			layout.removeView(moreGamesLayout);
			if (webView != null) {
				// destroy releases the WebView; dropping the references makes later calls skip
				// this block and makes onResume stop refocusing.
				webView.destroy();
				webView = null;
			}
			playButton = null;
			moreGamesLayout = null;
		}
		Application.getInstance().requestFocus();
	}
	
	public static void fireOnPlayButtonClicked(final String moduleIdentifier) {
		jniFireOnPlayButtonClicked(moduleIdentifier);
	}
	
	/**
	 * Collects bytes until read returns -1 or 0; the caller opens and closes the input stream.
	 */
	private static byte[] readFromStream(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] bytesRead = new byte[1024];
        int nBytesRead = 0;
        while ((nBytesRead = inputStream.read(bytesRead)) > 0) {
            byteStream.write(bytesRead,  0,  nBytesRead);
        }
        byte[] result = byteStream.toByteArray();
        byteStream.close();
	    return result;
	}
	
	/**
	 * Returns null when getCacheDir gives null; the subdirectory is not created here.
	 */
	private static File getMoreGamesCacheDir() {
		File ext = Application.getInstance().getCacheDir();
		return ext != null ? new File(ext, CACHE_SUBDIR) : null;
	}
	
	private static boolean isCacheAvailable() {
		File cacheDir = getMoreGamesCacheDir();
		// The cache counts as usable only when index.html exists, since that is the page the
		// offline stub redirects to.
		return cacheDir != null && cacheDir.exists() && (new File(cacheDir, "index.html").exists());
	}
	
	/**
	 * Reads the stored md5 with the same lower-casing and trimming as the server hash; a missing
	 * directory or unreadable file gives an empty string.
	 */
	public static String getCachedHash() {
		final File cacheDir = getMoreGamesCacheDir();
		if (!cacheDir.exists()) {
			return "";
		}
		try {
			FileInputStream inputStream = new FileInputStream(new File(cacheDir, "md5"));
			byte[] responseData = readFromStream(inputStream);
			inputStream.close();
			return new String(responseData).toLowerCase(Locale.US).trim();
		} catch (IOException e) {
			Log.e(TAG, "get cached hash", e);
			return "";
		}
	}
    
	/**
	 * called when the Host Activity is created
	 */
	@Override
	public void onCreate() {
	}

	/**
	 * called when the Host Activity is started
	 */
	@Override
	public void onStart() {
	}

	/**
	 * called when the Host Activity is restarted
	 */
	@Override
	public void onRestart() {
	}

	/**
	 * called when the Host Activity is resumed
	 */
	@Override
	public void onResume() {
		// Gives focus back to the play button when the activity resumes while the overlay is
		// shown.
		if (playButton != null) {
			playButton.requestFocus();
		}
	}

	/**
	 * called when the Host Activity is paused
	 */
	@Override
	public void onPause() {
	}

	/**
	 * called when the Host Activity is stopped
	 */
	@Override
	public void onStop() {
	}

	/**
	 * called when the Host Activity is destroyed
	 */
	@Override
	public void onDestroy() {
	}

	/**
	 * Creates the lifecycle listener once and registers it, then reads the platform under prefix +
	 * "." + moregames.platform, e.g. prefix hg gives hg.moregames.platform, with "android" passed
	 * as the fallback value.
	 */
	public static void init(String moduleIdentifierName, String parameterPrefix, HashMap<String, String> parameters) {
		if (moreGamesInstance == null) {
			moreGamesInstance = new MoreGames();
		}
		PluginRegistry.registerActivityLifecycleListener(moreGamesInstance);
		platform = Utility.getStringProperty(parameterPrefix + '.' + BACKEND_KEY_PLATFORM, parameters, true, "android");
	}
	
	/**
	 * Unregisters and drops the listener; the static overlay, platform and cache state stay as
	 * they are.
	 */
	public static void dispose(String moduleIdentifierName) {
		PluginRegistry.unregisterActivityLifecycleListener(moreGamesInstance);
		moreGamesInstance = null;
	}

}
