/*
 * Polls a rewards server for coins owed to each registered currency listener, and shares one
 * Supersonic publisher object among callers by counting references. requestCurrencyUpdate starts
 * at the first listener and posts a runner on a UI-thread Handler. The runner launches an
 * UpdateTask, which checks and claims the reward in the background; its onPostExecute hands the
 * amount to the listener. The task then moves straight on to the next listener, or after the last
 * one wraps to the first and reschedules with a delay that grows through 30, 60, 120 and then 300
 * seconds. createPublisher and releasePublisher calls must be paired, and the publisher receives
 * resume and pause events only while it exists.
 */
package com.hg.framework;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SupersonicManager implements IActivityLifecycleListener {

	private static final String LOG_TAG = "SuperSonicManager";

	private static SupersonicManager sSharedInstance;
	private SSAPublisher mAdAgent;
	
	private boolean mEnableDebugLogs;

	// The currency listener registered with this class
	private ArrayList<SupersonicCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SupersonicCurrencyUpdateListener>();
	private Handler mCurrencyHandler = null;
	private SupersonicCurrencyUpdateListener mCurrentCurrencyListener = null;
	/**
	 * Current polling delay in seconds; requestCurrencyUpdate resets it to 0 and updateTimer steps
	 * it after each full pass over the listeners.
	 */
	private int mCurrencyTimeout = 0;
	
	/**
	 * Number of createPublisher calls not yet matched by releasePublisher.
	 */
	private int mRetainCount;

	/**
	 * The server that the currency updates check and claim rewards at; a setting, so that a run
	 * can point it at another server.
	 */
	static String sRewardsServer = "http://rewards.publisher.example";

	/**
	 * Internal currency updating code
	 */
	private Runnable mCurrencyRunner = new Runnable() {
		@Override
		public void run() {
			// Stays null until requestCurrencyUpdate picks a listener; while it is null nothing is
			// fetched.
			if (mCurrentCurrencyListener != null) {
				// The identifier and app name are read on the posting thread, so the background
				// work uses the values as they were at launch.
				UpdateTask task = new UpdateTask(mCurrentCurrencyListener.getUserIdentifier(), mCurrentCurrencyListener.getApplicationName());
				task.execute(mCurrentCurrencyListener);
			}
		}
	};

	/**
	 * Gets the shared singleton instance.
	 * 
	 * @return The shared singleton instance.
	 */
	public static SupersonicManager sharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new SupersonicManager();
		}
		return sSharedInstance;
	}

	/**
	 * Enables debug logging.
	 */
	public void enableDebugLogs() {
		mEnableDebugLogs = true;
	}

	// --------------------------------------------------------------------------------------------
	//
	// Currency Management
	//
	// --------------------------------------------------------------------------------------------

	/**
	 * Starts requesting currency updates
	 */
	public void requestCurrencyUpdate() {
		// Throws IndexOutOfBoundsException when no listener is registered, so register at least
		// one before calling this.
		mCurrentCurrencyListener = mCurrencyListeners.get(0);
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is created lazily inside runOnUiThread so that it is bound to the
				// main looper; onPostExecute later posts to it from that same thread.
				if (mCurrencyHandler == null) {
					mCurrencyHandler = new Handler();
				}
				// Clearing pending runs first means repeated calls restart the cycle instead of
				// stacking parallel polls; the first check follows one second later.
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
				mCurrencyTimeout = 0;
				mCurrencyHandler.postDelayed(mCurrencyRunner, 1000);

			}
		});
	}

	/**
	 * Registers a currency update handler.
	 */
	public void registerCurrencyUpdateListener(SupersonicCurrencyUpdateListener listener) {
		// Duplicates are ignored, so each listener is polled once per pass, in registration order.
		if (!mCurrencyListeners.contains(listener)) {
			mCurrencyListeners.add(listener);
		}
	}

	/**
	 * Unregisters a currency update handler.
	 */
	public void unregisterCurrencyUpdateListener(SupersonicCurrencyUpdateListener listener) {
		mCurrencyListeners.remove(listener);
		// Pending runs are cancelled only once the last listener has gone; a task that is already
		// running still completes.
		if (mCurrencyListeners.size() == 0 && mCurrencyHandler != null) {
			mCurrencyHandler.removeCallbacks(mCurrencyRunner);
		}
	}

	/**
	 * The task result is the number of coins claimed, or 0 when nothing is owed or any step fails.
	 */
	private class UpdateTask extends AsyncTask<SupersonicCurrencyUpdateListener, Integer, Integer> {

		private volatile String mUserIdentifier;
		private volatile String mApplicationName;

		public UpdateTask(String userIdentifier, String applicationName) {
			mUserIdentifier = userIdentifier;
			mApplicationName = applicationName;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(SupersonicCurrencyUpdateListener... params) {
			// With no listener argument the task ends at once with 0.
			if (params.length <= 0)
				return 0;
			
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG,LOG_TAG + ": AsyncTask()");
				Log.i(LOG_TAG,"    Listener: " + params[0]);
			}
			
			Integer result = 0;
			
			SupersonicCurrencyUpdateListener listener = params[0];
			if (listener != null) {

				try {
					// The check request carries the user identifier and app name exactly as they
					// were given.
					String fetchurl = sRewardsServer + "/check.php?user=" + mUserIdentifier + "&app=" + mApplicationName;
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "    Fetch URL: " + fetchurl);
					}
					URL url = new URL(fetchurl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					InputStreamReader ir = null;
					HttpURLConnection ackConnection = null;
					InputStreamReader ack = null;
					try {
						ir = new InputStreamReader(urlConnection.getInputStream());
						BufferedReader buff = new BufferedReader(ir);
						StringBuilder s = new StringBuilder();
						String line = null;
						// Reads the whole body and joins the lines without separators.
						do {
							line = buff.readLine();
							if (line != null)
								s.append(line);
						} while (line != null);
						String response = s.toString();
						if (response == null) return 0;
						// The body is expected to be "reward@timestamp": "25@abc" gives coins 25
						// and timestamp "abc", while any other number of parts returns 0.
						String[] a = response.split("@");
						if (a.length != 2) return 0;
						String reward = a[0];
						String timestamp = a[1];
						int coins = 0;
						try {
							// A non-numeric reward leaves coins at 0, which makes the task return
							// 0 below without making a claim.
							coins = Integer.parseInt(reward);
						} catch (NumberFormatException e) {}
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "    Timestamp: " + timestamp);
							Log.i(LOG_TAG, "    User ID: " +  mUserIdentifier);
							Log.i(LOG_TAG, "    Coins: " + coins);
						}
						if (coins <= 0 || timestamp == null)
							return 0;
						String issued = timestamp;
						// A claim is made only for a positive reward; the timestamp is URL-encoded
						// and sent back as the issued parameter.
						String ackurl = sRewardsServer + "/claim.php?user=" + mUserIdentifier + "&app=" + mApplicationName +
								"&issued=" + URLEncoder.encode(issued, "UTF-8");
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "    ACK Url: " + ackurl);
						}
						url = new URL(ackurl);
						ackConnection = (HttpURLConnection) url.openConnection();
						ack = new InputStreamReader(ackConnection.getInputStream());
						buff = new BufferedReader(ack);
						s = new StringBuilder();
						do {
							line = buff.readLine();
							if (line != null) 
								s.append(line);
						} while (line != null);
						String ackresponse = s.toString();
						// Coins count only when the claim body is exactly "ok"; otherwise the
						// result stays 0.
						if (!"ok".equals(ackresponse)) {
							Log.e("SupersonicSDK", "Invalid server response: " + ackresponse);
							coins = 0;
						} else {
							result = coins;
						}
					} catch (Exception e) {
						// Any failure while reading or claiming is logged here, and the result
						// keeps its initial 0.
						Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
					} finally {
						// The readers are closed and the connections disconnected whatever the
						// outcome; the claim reader and connection exist only if a claim was
						// attempted.
						if (ir != null) try {
							ir.close();
						} catch (Exception e) {
						}
						if (ack != null) try {
							ack.close();
						} catch (Exception e) {
						}
						urlConnection.disconnect();
						if (ackConnection != null) ackConnection.disconnect();
					}

				} catch (MalformedURLException e) {
					// Reached only when building the URL or opening the first connection fails,
					// since later failures are caught by the inner handler.
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
				} catch (IOException e) {
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
				}
			}
			
			return result;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so it is ordered with the Handler posts.
			super.onPostExecute(result);

			// indexOf gives -1 when the current listener was unregistered meanwhile; the chain
			// then stops and nothing is rescheduled.
			int listenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
			if (listenerIndex >= 0) {
				// A result of 0 is delivered as well, so listeners see every poll.
				mCurrentCurrencyListener.onReceivedCurrency(result);

				if ((listenerIndex + 1) < mCurrencyListeners.size()) {
					// Immediately request currency for next listener
					mCurrentCurrencyListener = mCurrencyListeners.get(listenerIndex + 1);
					// Calling run directly starts the next listener's task immediately, without
					// any Handler delay.
					mCurrencyRunner.run();
				} else {
					// Reseat the listener and the timer
					mCurrentCurrencyListener = mCurrencyListeners.get(0);
					// Over successive passes the delay runs 30, 60, 120, 300, 300 seconds, until
					// requestCurrencyUpdate resets it.
					mCurrencyTimeout = updateTimer(mCurrencyTimeout);
					mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
				}
			}
		}
	}
	;

	/**
	 * Private help method to adjust the delay between Supersonic currency
	 * checks.
	 */
	private int updateTimer(int timer) {
		// The default case covers 120 and any unexpected value, so the delay is capped at 300
		// seconds.
		switch (timer) {
			case 0:
				timer = 30;
				break;
			case 30:
				timer = 60;
				break;
			case 60:
				timer = 120;
				break;
			default:
				timer = 300;
				break;
		}
		return timer;
	}

	//
	// Ad Management
	//
	
	public SSAPublisher createPublisher() {
		// The first caller creates the publisher from the current activity and subscribes to
		// lifecycle events; later callers share the same instance.
		if (mAdAgent == null) {
            mAdAgent = SSAFactory.getPublisherInstance(FrameworkWrapper.getActivity());
			PluginRegistry.registerActivityLifecycleListener(this);
		}
		mRetainCount++;
		return mAdAgent;
	}
	
	public void releasePublisher() {
		mRetainCount--;
		// The count is clamped at 0 so that surplus releases cannot drive it negative; the
		// publisher is released and unsubscribed only when the count reaches zero.
		if (mRetainCount <= 0) {
			mRetainCount = 0;
			if (mAdAgent != null) {
				mAdAgent.release(FrameworkWrapper.getActivity());
				mAdAgent = null;
				PluginRegistry.unregisterActivityLifecycleListener(this);
			}
		}
	}

	//
	// IActivityLifecycleListener
	//

	public void onCreate() {}

	public void onStart() {}

	public void onRestart() {}

	/**
	 * Resume is forwarded only while a publisher exists.
	 */
	public void onResume() {
		if (mAdAgent != null) {
            mAdAgent.onResume(FrameworkWrapper.getActivity());
		}
	}

	/**
	 * Pause is forwarded only while a publisher exists.
	 */
	public void onPause() {
		if (mAdAgent != null) {
            mAdAgent.onPause(FrameworkWrapper.getActivity());
		}
	}

	public void onStop() {}

	public void onDestroy() {}

}
