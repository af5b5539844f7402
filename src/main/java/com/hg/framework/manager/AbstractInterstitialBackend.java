/*
 * Implements the shared request, timeout and show flow for interstitial backends, so a subclass
 * only supplies doRequestInterstitial, hasInterstitialReady and doShowInterstitial. A subclass
 * reports late results through handleRequestAvailable or handleRequestFailure. requestInterstitial
 * opens a request and starts the subclass call; if the result is still pending, it posts a timeout
 * that turns the request into a network failure. The flags requestInProgress, interstitialReady
 * and timeoutPending carry the state between these calls. init must run first, because every
 * public method returns early until it has created the Handler and set initialized.
 */
package com.hg.framework.manager;

import android.os.Handler;

import com.hg.framework.FrameworkWrapper;

import java.util.HashMap;

/**
 * Contains implementations for a lot of common tasks so that subclass implementations can focus on the
 * specific point of connection with a third party library.
 */
public abstract class AbstractInterstitialBackend implements InterstitialBackend {
	/**
	 * The logging prefix for debug warnings of this backend.
	 * Defaults to an empty string.
	 */
	protected String logPrefix;
	
	/**
	 * Defaults to false, but can be set to true by subclasses if they want the
	 * abstract base class to print out detailed logging information.
	 */
	protected boolean debugLogging;

	/**
	 * The requestInProgress flag prevent overlapping requests.
	 * It is encouraged if subclass implementations ignore requests while
	 * this flag is set.
	 */
	protected boolean requestInProgress;
	
	/**
	 * Stores which interstitials are available.
	 * This will solely be managed by the abstract class, so it is
	 * encouraged that subclass implementations do not change this.
	 */
	protected boolean interstitialReady;

	/**
	 * The timeout for each new request.
	 * It is recommended that subclass implementations will always abort the request if
	 * it takes longer than this many seconds.
	 */
	protected float requestTimeout;
	
	/**
	 * States if this instance is initialized and can therefore be used to receive commands.
	 */
	protected boolean initialized;

	/**
	 * The identifier that specifies the placement for which a backend implements interstitials.
	 * Must be unique with respect to the provider and should specify when and why ads are requested
	 * by the application.
	 */
	protected String placement;

	/**
	 * Created in init; new Handler() binds to the calling thread's Looper, so the delayed
	 * cancelRequestTask runs on that thread.
	 */
	private Handler handler;
	/**
	 * True while a cancelRequestTask is posted and not yet removed; every path that ends a request
	 * checks it and removes the stale timeout.
	 */
	private boolean timeoutPending;
	
	/**
	 * Backend instances for different placement (and therefore for re-used backends) must be able to prevent interference.
	 * Each instance should therefore be identified by its placement or create an equivalent identifier, like
	 * "productname apikey placement".
	 *  
	 * @param placement the name of the placement where the event occurred
	 * @param additionalData any data that the backend requires to create a
	 *            unique placement for the specified identifier
	 */
	public AbstractInterstitialBackend(String placement, HashMap<String, String> additionalData) {
		this.placement = placement;

		this.logPrefix = "";

		this.debugLogging = false;
		this.interstitialReady = false;
		// Seconds; requestInterstitial multiplies this by 1000 for postDelayed, so the default
		// 20.0f gives a 20000 ms timeout.
		this.requestTimeout = 20.0f;
		this.requestInProgress = false;
		this.timeoutPending = false;
	}


	/**
	 * Cancels requests when the timeout for them expires.
	 */
	private Runnable cancelRequestTask = new Runnable() {
		@Override
		public void run() {
			if (debugLogging) {
				FrameworkWrapper.logDebug(logPrefix + "(" + placement + "): cancelRequest()\n"
						+ "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			// The posted task has run, so no timeout is pending; readiness is dropped and an open
			// request is reported as a network failure.
			timeoutPending = false;

			interstitialReady = false;
			
			if (requestInProgress) {
				requestInProgress = false;
				InterstitialManager.fireOnFailedToReceiveInterstitial(placement, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NETWORK);
			}
		}
	};

	/**
	 * Removes a posted timeout when a request ends before it fires, so that timeout cannot later
	 * fail a newer request.
	 */
	private Runnable clearTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// remove cancelRequestTask callbacks
			handler.removeCallbacks(cancelRequestTask);
			timeoutPending = false;
		}
	};

	/**
	 * A reward of 0 means a plain interstitial and any other value a rewarded one, with negatives
	 * sent as 0; for example -1 fires onRewardedInterstitialReceived with 0, and 5 fires it with
	 * 5.
	 */
	private void fireInterstitialReceived() {
		int reward = getInterstitialReward();
		if (reward == 0) {
			InterstitialManager.fireOnInterstitialReceived(placement);
		} else {
			if (reward < 0) reward = 0;
			InterstitialManager.fireOnRewardedInterstitialReceived(placement, reward);
		}
	}

	@Override
	public void dispose() {
		// most implementations will not need to dispose an interstitial backend,
		// but they can override this implementation if necessary
	}

	/**
	 * Called by subclasses when a request fails: removes any pending timeout on the UI thread and
	 * fires a failure only while a request is open, so a failure arriving after the timeout is not
	 * reported twice.
	 */
	protected void handleRequestFailure(InterstitialManager.InterstitialErrors error) {
		// remove timeout timer if existing
		if (timeoutPending) {
			FrameworkWrapper.getActivity().runOnUiThread(clearTimeoutTask);
		}
		
		interstitialReady = false;
		if (requestInProgress) {
			requestInProgress = false;
			InterstitialManager.fireOnFailedToReceiveInterstitial(placement, error);
		}
	}

	/**
	 * Called by subclasses when an interstitial has loaded; a load arriving after the timeout
	 * closed the request is not marked ready or announced.
	 */
	protected void handleRequestAvailable() {
		// remove timeout timer if existing
		if (timeoutPending) {
			FrameworkWrapper.getActivity().runOnUiThread(clearTimeoutTask);
		}
		
		if (requestInProgress) {
			requestInProgress = false;
			interstitialReady = true;
			fireInterstitialReceived();
		}
	}

	protected int getInterstitialReward() {
		return 0;
	}

	@Override
	public void init() {
		handler = new Handler();

		initialized = true;
	}

	@Override
	public boolean isInterstitialReady() {
		if (!initialized) return false;

		if (debugLogging) {
			FrameworkWrapper.logDebug(logPrefix + "(" + placement + "): isInterstitialReady()\n"
					+ "    Has Interstitial: " + (interstitialReady ? "Yes" : "No") + "\n"
					+ "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// Both the base-class flag and the subclass check must agree, so an interstitial the
		// subclass has since lost reads as not ready.
		return (interstitialReady && hasInterstitialReady());
	}

	/**
	 * This should check if an interstitial request is possible NOW and if
	 * so request an interstitial. requestInProgress will be checked before
	 * this method is called, therefore overlapping requests are prevented.
	 */
	protected abstract InterstitialManager.InterstitialRequestStatus doRequestInterstitial();

	@Override
	public void requestInterstitial() {
		if (!initialized) return;

		if (debugLogging) {
			FrameworkWrapper.logDebug(logPrefix + "(" + placement + "): requestInterstitial()\n"
					+ "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// An open request is left to finish or time out; a second call does not restart it.
		if (requestInProgress) return;

		// remove timeout timer if existing
		if (timeoutPending) {
			// Run directly rather than through runOnUiThread, so the old timeout is gone before a
			// new one may be posted below.
			clearTimeoutTask.run();
		}
		
		// don't request a second interstitial
		if (interstitialReady && hasInterstitialReady()) {
			fireInterstitialReceived();
			return;
		}

		// prepare for new request
		interstitialReady = false;
		// Set before doRequestInterstitial, so a subclass that completes synchronously through a
		// handle method finds an open request.
		requestInProgress = true;
		
		// execute request
		InterstitialManager.InterstitialRequestStatus status = doRequestInterstitial();
		switch(status) {
		case INTERSTITIAL_FAILED:
			// reset in case doRequestInterstitial failed to reset it
			if (requestInProgress) {
				requestInProgress = false;
				InterstitialManager.fireOnFailedToReceiveInterstitial(placement, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			}
			break;
		// The timeout starts only if the request is still open, because doRequestInterstitial may
		// already have ended it through a handle method.
		case INTERSTITIAL_REQUESTED:
			// start timeout timer
			if (requestInProgress) {
				handler.postDelayed(cancelRequestTask, (long)(requestTimeout * 1000));

				timeoutPending = true;
			}
			break;
		case INTERSTITIAL_AVAILABLE:
			// requestInProgress is still true here, so handleRequestAvailable marks the
			// interstitial ready and fires the received callback.
			handleRequestAvailable();
			break;
		}
	}

	protected abstract boolean hasInterstitialReady();

	/**
	 * This should attempt to show the interstitial. If an interstitial cannot be shown right
	 * now false shall be returned and an appropriate message. Returning true signals that
	 * the interstitial was shown successfully and InterstitialManager.fireOnPresentInterstitial()
	 * or an equivalent will be called when the interstitial actually appears on screen.
	 */
	protected abstract boolean doShowInterstitial();

	@Override
	public void showInterstitial() {
		if (!initialized) return;

		if (debugLogging) {
			FrameworkWrapper.logDebug(logPrefix + "(" + placement + "): showInterstitial()\n"
					+ "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// only show interstitials if they are available and the previous one was closed
		if (!interstitialReady || !hasInterstitialReady()) {
			// The caller gets the same end event as after a real show, even when nothing was
			// shown.
			InterstitialManager.fireOnInterstitialDismissed(placement);
			return;
		}

		// Cleared before showing, so each loaded interstitial is shown at most once and a new
		// request is needed for the next.
		interstitialReady = false;

		if (!doShowInterstitial()) {
			InterstitialManager.fireOnInterstitialDismissed(placement);
		}
	}
}
