package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Utility {

	/**
	 * Generates a locale-specific short date representation of a date.
	 *
	 * @param iTimestamp
	 *            The time stamp, specified in milliseconds since 1970.
	 */
	public static String formatTimestampToLocalizedDate(long iTimestamp) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(iTimestamp));
	}

	/**
	 * Generates a locale-specific long date/time string from a timestamp.
	 *
	 * @param iTimestamp
	 *            The time stamp, specified in milliseconds since 1970.
	 */
	public static String formatTimestampToLocalizedDateLong(long iTimestamp) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(iTimestamp));
	}

	/**
	 * Retrieves a boolean property. If provided, the Android prefix will be
	 * prepended to the keyName before querying. If the key is not found, tries
	 * to retrieve the value using the original keyName. If no value is found,
	 * the specified defaultValue is returned.
	 *
	 * @param keyName
	 *            The name of the key to query
	 * @param attributes
	 *            The attribute list
	 * @param prependAndroid
	 *            If true, the "android."-prefixed key is queried first
	 * @param defaultValue
	 *            the default value to return, if no value was found
	 * @return the value associated with the given key
	 */
	public static boolean getBooleanProperty(String keyName, HashMap<String, String> attributes, boolean prependAndroid,
			boolean defaultValue) {
		boolean result = defaultValue;

		String temp = getStringProperty(keyName, attributes, prependAndroid, null);
		if (temp != null) {
			try {
				result = Boolean.parseBoolean(temp);
			} catch (NumberFormatException e) {
				// the default value is returned, so we can just continue.
			}
		}

		return result;
	}

	/**
	 * Get device name
	 */
    public static String getDeviceName() {
    	Log.e("cc", "++++++++++++++++++++++++android.os.Build.MODEL: " + Build.MODEL);
    	return Build.MODEL;
    }

	/**
	 * Retrieves an float property. If provided, the Android prefix will be
	 * prepended to the keyName before querying. If the key is not found, tries
	 * to retrieve the value using the original keyName. If parsing the target
	 * type fails, the specified defaultValue is returned.
	 *
	 * @param keyName
	 *            The name of the key to query
	 * @param attributes
	 *            The attribute list
	 * @param prependAndroid
	 *            If true, the "android."-prefixed key is queried first
	 * @param defaultValue
	 *            the default value to return, if the value could not be parsed
	 *            to its target type.
	 * @return the value associated with the given key
	 */
	public static float getFloatProperty(String keyName, HashMap<String, String> attributes, boolean prependAndroid,
			float defaultValue) {
		float result = defaultValue;

		String temp = getStringProperty(keyName, attributes, prependAndroid, null);
		if (temp != null) {
			try {
				result = Float.parseFloat(temp);
			} catch (NumberFormatException e) {
				// the default value is returned, so we can just continue.
			}
		}

		return result;
	}

	/**
	 * Retrieves an int property. If provided, the Android prefix will be
	 * prepended to the keyName before querying. If the key is not found, tries
	 * to retrieve the value using the original keyName. If parsing the value
	 * using Integer.parseInt() fails, the specified defaultValue is returned.
	 *
	 * @param keyName
	 *            The name of the key to query
	 * @param attributes
	 *            The attribute list
	 * @param prependAndroid
	 *            If true, the "android."-prefixed key is queried first
	 * @param defaultValue
	 *            the default value to return, if the value could not be parsed
	 *            to its target type.
	 * @return the value associated with the given key
	 */
	public static int getIntegerProperty(String keyName, HashMap<String, String> attributes, boolean prependAndroid,
			int defaultValue) {
		int result = defaultValue;

		String temp = getStringProperty(keyName, attributes, prependAndroid, null);
		if (temp != null) {
			try {
				result = Integer.parseInt(temp);
			} catch (NumberFormatException e) {
				// the default value is returned, so we can just continue.
			}
		}

		return result;
	}

	/**
	 * Retrieves an string property. If provided, the Android prefix will be
	 * prepended to the keyName before querying. If the key is not found, tries
	 * to retrieve the value using the original keyName.
	 *
	 * @param keyName
	 *            The name of the key to query
	 * @param attributes
	 *            The attribute list
	 * @param prependAndroid
	 *            If true, the "android."-prefixed key is queried first
	 * @param defaultValue
	 *            the default value to return, if no value was found
	 * @return the value associated with the given key
	 */
	public static String getStringProperty(String keyName, HashMap<String, String> attributes, boolean prependAndroid,
			String defaultValue) {
		String result = null;

		if (prependAndroid) {
			result = attributes.get("android." + keyName);
		}
		if (result == null) {
			result = attributes.get(keyName);
		}

		return result != null ? result : defaultValue;

	}

	/**
	 * Gets a string describing the current thread for debugging: "UI Thread"
	 * or the thread's name and id.
	 * 
	 * @return a string with information about the current thread
	 */
	public static String getThreadInfo() {
		return isRunningOnMainThread() ? "UI Thread" : (Thread.currentThread().getName() + "/" + Thread.currentThread()
				.getId());
	}

	public static String getUuid() {
		final String kIdentKey = "UniqueIdent";
		// Check if identifier was already generated by the app.
		final SharedPreferences preferences = Cocos2dxActivity.getContext().getSharedPreferences("options",
				Context.MODE_PRIVATE);
		String result = preferences.getString(kIdentKey, null);
		if (null == result) {
			result = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(kIdentKey, result);
			edit.commit();
		}

		return result;
	}

	/**
	 * Helper function detecting whether the current code is being executed on
	 * the main thread.
	 *
	 * @return true if this method is being run on the main thread.
	 */
	public static boolean isRunningOnMainThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

	/**
	 * Compares the main looper's thread with the current thread.
	 *
	 * @return Whether the Thread is the UI thread.
	 */
	public static boolean isUiThread() {
		final Looper mainLooper = Looper.getMainLooper();
		final Thread mainThread = mainLooper.getThread();
		final Thread currentThread = Thread.currentThread();
		return mainThread == currentThread;
	}

	/**
	 * Open the given URL in a browser, falling back to a WebView.
	 * @param url
	 */
	public static void openURL(final android.net.Uri url) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				boolean openedSuccessfully = false;

				try {
					Intent all = new Intent(Intent.ACTION_VIEW, url);
					ComponentName myComponent = all.resolveActivity(Application.getInstance().getPackageManager());
					if (myComponent != null
							&& !myComponent.toShortString().contains("BrowserStub")) {
						Application.getInstance().startActivity(all);
						openedSuccessfully = true;
					}
				} catch (Exception ignored) {
				}

				if (!openedSuccessfully) {
					String cancelText = "Ok";
					try {
						cancelText = Application.getInstance().getResources().getString(android.R.string.ok);
					} catch (Resources.NotFoundException ignored) {
					}
					Utility.openWebViewForUrl(null, url.toString(), cancelText);
				}
			}
		});
	}

	/**
	 * Open the given URL in a WebView.
	 * @param title
	 * @param url
	 * @param closeButtonTitle
	 */
	public static void openWebViewForUrl(final String title, final String url, final String closeButtonTitle) {
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e("cc", "Display WebView: " + url);
				AlertDialog.Builder alert = new AlertDialog.Builder(Cocos2dxActivity.getInstance());
				if (null != title) {
					alert.setTitle(title);
				}

				WebView wv = new WebView(Cocos2dxActivity.getInstance());
				wv.loadUrl(url);
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);

						return true;
					}
				});

				alert.setView(wv);
				alert.setNegativeButton(closeButtonTitle, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}

	/**
	 * Open a system sharing intent with the given content parameters.
	 * @param subject
	 * @param text
	 * @param picturePath
	 */
	public static void share(String subject, String text, String picturePath){
		if (null == subject && null == text && null == picturePath)
			return;

		Intent iIntent = new Intent(Intent.ACTION_SEND);

		if (null != picturePath) {
			File f = new File(picturePath);
			iIntent.setType("image/*");
			iIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		} else {
			iIntent.setType("text/plain");
		}

		if (null != subject) {
			iIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (null != text) {
			iIntent.putExtra(Intent.EXTRA_TEXT, text);
		}

		Intent chooserIntent =  Intent.createChooser(iIntent, null);
		Application.getInstance().startActivity(chooserIntent);
	}
}
