package com.hg.framework.listener;

import com.hg.framework.manager.InterstitialManager;

/**
 * External observers that wish to listen for interstitial events should implement this interface.
 */
public interface IInterstitialBackendListener {
	/**
	 * Called when a request delivered an invalid interstitial.
	 *
	 * @param placement the name of the placement where the event occurred
	 * @param error specifies the reason for the failure
	 */
	public void onFailedToReceiveInterstitial(String placement, InterstitialManager.InterstitialErrors error);

	/**
	 * Called when a displayed interstitial was dismissed.
	 *
	 * @param placement the name of the placement where the event occurred
	 */
	public void onInterstitialDismissed(String placement);

	/**
	 * Called when a new interstitial was received and can be requested.
	 *
	 * @param placement the name of the placement where the event occurred
	 */
	public void onInterstitialReceived(String placement);

	/**
	 * Called when an action on the interstitial wants to leave the application.
	 *
	 * @param placement the name of the placement where the event occurred
	 */
	public void onLeaveApplication(String placement);


	/**
	 * Called when an interstitial was displayed.
	 * 
	 * @param placement the name of the placement where the event occurred
	 */
	public void onPresentInterstitial(String placement);
	
	/**
	 * Called when a rewarded interstitial was finished and successfully observed
	 * by the user.
	 * 
	 * @param placement the name of the placement where the event occurred
	 * @param amount specifies the reward earned
	 */
	public void onRewardedInterstitialFinished(String placement, int amount);
	
	/**
	 * Called when a rewarded interstitial was received and can be requested.
	 * 
	 * @param placement the name of the placement where the event occurred
	 * @param amount specifies the reward the user would earn
	 */
	public void onRewardedInterstitialReceived(String placement, int amount);
}
