/*
 * Polls a reward server for virtual currency on behalf of registered listeners and manages one
 * shared publisher agent for the ad SDK, reference-counted through createPublisher and
 * releasePublisher. requestCurrencyUpdate starts a poll cycle one second later on the UI thread.
 * Each poll runs an UpdateTask for the current listener, whose onPostExecute delivers the amount
 * and then either moves straight to the next listener or wraps to the first after a growing delay.
 * The listener list, the cursor mCurrentCurrencyListener, mCurrencyTimeout and the Handler are
 * shared between these steps. The agent also receives the activity's resume and pause events.
 */
package com.hg.android.cocos2dx.hgutil;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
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

public class SuperSonicManager implements IActivityLifecycleListener {
	private static final String LOG_TAG = "SuperSonicManager";

	/**
	 * Created on the first sharedInstance call and returned by every later call.
	 */
	private static SuperSonicManager sSharedInstance;

	private SSAPublisher mAdAgent;
	/**
	 * Counts createPublisher calls not yet matched by releasePublisher; the agent is released when
	 * this drops to zero.
	 */
	private int mRetainCount;
	private boolean mEnableDebugLogs;

	/**
	 * Holds no duplicates, and polling visits listeners in registration order.
	 */
	private ArrayList<SuperSonicCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SuperSonicCurrencyUpdateListener>();
	private Handler mCurrencyHandler = null;
	/**
	 * The listener whose poll is running or pending; onPostExecute advances it through the list.
	 */
	private SuperSonicCurrencyUpdateListener mCurrentCurrencyListener = null;
	/**
	 * Seconds before the next full cycle; it is reset to 0 only by requestCurrencyUpdate.
	 */
	private int mCurrencyTimeout = 0;
	private Runnable mCurrencyRunner = new Runnable() {
		@Override
		public void run() {
			if (mCurrentCurrencyListener != null) {
				new UpdateTask(mCurrentCurrencyListener.getUserIdentifier(),
						mCurrentCurrencyListener.getApplicationName()).execute(mCurrentCurrencyListener);
			}
		}
	};

	public static SuperSonicManager sharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new SuperSonicManager();
		}
		return sSharedInstance;
	}

	/**
	 * Returns the next polling delay in seconds, given the current one.
	 */
	private int updateTimer(int timeout) {
		// Gives the backoff 0 → 30 → 60 → 120 → 300, and any other value also gives 300, so
		// polling settles at five minutes.
		switch (timeout) {
		case 0:
			return 30;

		case 30:
			return 60;

		case 60:
			return 120;

		default:
			break;
		}
		return 300;
	}

	private class UpdateTask extends AsyncTask<SuperSonicCurrencyUpdateListener, Integer, Integer> {

		/**
		 * User id and app name are captured when the task is built, so the background request uses
		 * the listener's values from that moment.
		 */
		private volatile String mUserIdentifier;
		private volatile String mApplicationName;

		public UpdateTask(final String iUserIdentifier, final String iApplicationName) {
			mUserIdentifier = iUserIdentifier;
			mApplicationName = iApplicationName;
		}

		@Override
		protected Integer doInBackground(SuperSonicCurrencyUpdateListener... iParams) {
			int granted = 0;

			// With no listener argument the result is 0.
			if (iParams.length <= 0)
				return granted;

			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "SuperSonicManager: AsyncTask()");
				Log.i(LOG_TAG, "    Listener: " + iParams[0]);
			}

			if (iParams[0] != null) {
				try {
					// Check method.
					String url = "https://rewards.example/check.php?user=" + mUserIdentifier + "&app="
							+ mApplicationName;
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "    Fetch URL: " + url);
					}
					URL checkUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) checkUrl.openConnection();
					InputStreamReader reader = null;
					InputStreamReader reader2 = null;
					HttpURLConnection connection2 = null;
					try {
						reader = new InputStreamReader(connection.getInputStream());
						BufferedReader bufferedReader = new BufferedReader(reader);

						String temp = "";
						StringBuilder out = new StringBuilder();
						do {
							temp = bufferedReader.readLine();
							if (temp != null) {
								out.append(temp);
							}
						} while (temp != null);

						// Lines are joined without separators; a body such as "25@stamp" splits
						// into exactly two parts, while an empty body or one with two '@' gives
						// another part count and grants 0.
						String result = out.toString();
						if (result != null) {
							String[] strings = result.split("@");
							if (strings.length == 2) {
								String coins = strings[0];
								String timestamp = strings[1];

								granted = 0;
								try {
									granted = Integer.parseInt(coins);
								} catch (NumberFormatException numberFormatException) {
									// granted will stay 0 on invalid format.
								}

								if (mEnableDebugLogs) {
									Log.i(LOG_TAG, "    Timestamp: " + timestamp);
									Log.i(LOG_TAG, "    User ID: " + mUserIdentifier);
									Log.i(LOG_TAG, "    Coins: " + granted);
								}

								// Coins count only after a second request claims them with the
								// returned timestamp; a zero, negative or unparsable amount skips
								// the claim.
								if (granted > 0 && null != timestamp) {
									// Acknowledge method.
									url = "https://rewards.example/claim.php?user=" + mUserIdentifier + "&app="
											+ mApplicationName + "&issued=" + URLEncoder.encode(timestamp, "UTF-8");
									if (mEnableDebugLogs)
										Log.i(LOG_TAG, "    ACK Url: " + url);
									URL checkUrl2 = new URL(url);
									connection2 = (HttpURLConnection) checkUrl2.openConnection();

									reader2 = new InputStreamReader(connection2.getInputStream());
									BufferedReader bufferedReader2 = new BufferedReader(reader2);

									temp = "";
									StringBuilder out2 = new StringBuilder();
									do {
										temp = bufferedReader2.readLine();
										if (temp != null) {
											out2.append(temp);
										}
									} while (temp != null);

									result = out2.toString();
									// Only a body of exactly "ok" keeps the amount; anything else
									// drops it to 0.
									if (!"ok".equals(result)) {
										granted = 0;
										Log.e("SupersonicSDK",
												"Invalid server response: " + (result != null ? result.toString() : ""));
									}
								} else {
									granted = 0;
								}
							}
						}
					} catch (Exception ex) {
						// Any failure while reading or claiming reports 0 coins instead of a
						// partial amount.
						granted = 0;
						Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", ex);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception ex) {
								// Not interested in any exceptions here.
							}
						}
						if (reader2 != null) {
							try {
								reader2.close();
							} catch (Exception ex) {
								// Not interested in any exceptions here.
							}
						}
						// Runs on every path after the first connection opens, including failed
						// reads.
						connection.disconnect();
						if (connection2 != null) {
							connection2.disconnect();
						}
					}
				} catch (MalformedURLException ex) {
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", ex);
				} catch (IOException ex) {
					Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", ex);
				}
			}

			return granted;
		}

		@Override
		protected void onPostExecute(Integer iResult) {
			super.onPostExecute(iResult);

			// The result is delivered only if the current listener is still registered; indexOf
			// gives -1 if it was removed while the task ran.
			int index = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
			if (index >= 0) {
				mCurrentCurrencyListener.onReceivedCurrency(iResult.intValue());

				// With listeners A and B, A's result triggers B's request at once, and only after
				// B does the delay apply.
				if (index + 1 < mCurrencyListeners.size()) {
					mCurrentCurrencyListener = mCurrencyListeners.get(index + 1);
					mCurrencyRunner.run();
				} else {
					// After the last listener the cursor wraps to the first, and the delay grows,
					// e.g. 30 s after a fresh request, then 60 s.
					mCurrentCurrencyListener = mCurrencyListeners.get(0);
					mCurrencyTimeout = updateTimer(mCurrencyTimeout);
					mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
				}
			} else if (!mCurrencyListeners.isEmpty()) {
				// The current listener was unregistered, so the cycle restarts at the first
				// remaining one; an empty list ends polling.
				mCurrentCurrencyListener = mCurrencyListeners.get(0);
				mCurrencyTimeout = updateTimer(mCurrencyTimeout);
				mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
			}
		}
	}

	/**
	 * Creates a ssa publisher agent instance. Needs to be disposed by calling
	 * releasePublisher() when no longer needed.
	 *
	 * @return reference to the ad agent instance
	 */
	public SSAPublisher createPublisher() {
		// The agent is built on the first call and shared afterwards; each call must be matched by
		// releasePublisher.
		if (mAdAgent == null) {
			mAdAgent = SSAFactory.getPublisherInstance(Application.getInstance());
		}

		mRetainCount++;

		return mAdAgent;
	}

	/**
	 * Enables debug logging of the currency update requests.
	 */
	public void enableDebugLogs() {
		mEnableDebugLogs = true;
	}

	// IActivityLifecycleListener

	@Override
	public void onCreate() {
		// nothing to do.
	}

	@Override
	public void onStart() {
		// nothing to do.
	}

	@Override
	public void onStop() {
		// nothing to do.
	}

	@Override
	public void onRestart() {
		// nothing to do.
	}

	@Override
	public void onResume() {
		// Forwards the event only while an agent exists.
		if (mAdAgent != null) {
			mAdAgent.onResume(Application.getInstance());
		}
	}

	@Override
	public void onPause() {
		if (mAdAgent != null) {
			mAdAgent.onPause(Application.getInstance());
		}
	}

	@Override
	public void onDestroy() {
		// nothing to do.
	}

	/**
	 * Register a virtual currency update listener for currency update
	 * callbacks.
	 *
	 * @param listener
	 *            listener instance to register
	 */
	public void registerCurrencyUpdateListener(SuperSonicCurrencyUpdateListener listener) {
		if (!mCurrencyListeners.contains(listener)) {
			mCurrencyListeners.add(listener);
		}
	}

	public void releasePublisher() {
		// Two createPublisher calls give a count of 2: the first release leaves the agent alive,
		// the second releases and clears it, and any extra call keeps the count at 0.
		mRetainCount--;

		if (mRetainCount <= 0) {
			mRetainCount = 0;
			if (mAdAgent != null) {
				mAdAgent.release(Application.getInstance());
				mAdAgent = null;
			}
		}
	}

	/**
	 * Asks the listeners to request new currency (asynchronously) from the game backend.
	 */
	public void requestCurrencyUpdate() {
		// At least one listener must be registered, or get(0) throws.
		mCurrentCurrencyListener = mCurrencyListeners.get(0);
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCurrencyHandler == null) {
					// Created on the UI thread, so polls and onPostExecute both run on the main
					// looper.
					mCurrencyHandler = new Handler();
				}
				// Removing any pending poll and resetting the backoff makes the next poll come in
				// one second, with only one runner queued.
				mCurrencyHandler.removeCallbacks(mCurrencyRunner);
				mCurrencyTimeout = 0;
				mCurrencyHandler.postDelayed(mCurrencyRunner, 1000);
			}
		});
	}

	/**
	 * Removes a currency receiving listener.
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void unregisterCurrencyUpdateListener(SuperSonicCurrencyUpdateListener listener) {
		mCurrencyListeners.remove(listener);

		// Cancels the pending poll once no listener remains; a task already running finds the list
		// empty and stops.
		if (mCurrencyListeners.size() == 0 && mCurrencyHandler != null) {
			mCurrencyHandler.removeCallbacks(mCurrencyRunner);
		}
	}
}
