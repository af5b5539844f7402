package com.hg.framework.listener;

import com.hg.framework.manager.AdError;

/**
 * External observers that wish to listen to the status of new ads should implement this interface.
 */
public interface IAdBackendListener {
	/**
	 * Called when the ad was hidden from view.
	 * @param placement the name of the placement where the event occurred
	 */
	public void onDismissAd(String placement);

	/**
	 * Called when an action of the ad wants to leave the application.
	 * @param placement the name of the placement where the event occurred
	 */
	public void onLeaveApplication(String placement);

	/**
	 * Called when the ad was displayed.
	 * @param placement the name of the placement where the event occurred
	 */
	public void onPresentAd(String placement);

	/**
	 * Called if the option for a "remove ad" button is enabled for this placement.
	 * It is recommended to remove advertising (or redirect to information on how
	 * to remove advertising) in this case.
	 * 
	 * @param placement the name of the placement where the event occurred
	 */
	public void onPressRemoveAdButton(String placement);

	/**
	 * Called when an ad request failed.
	 * @param placement the name of the placement where the event occurred
	 * @param error specifies the reason for the failure
	 */
	public void onRequestAdFailure(String placement, AdError error);

	/**
	 * Called when an ad request succeeded.
	 * @param placement the name of the placement where the event occurred
	 */
	public void onRequestAdSuccess(String placement);
	
}
