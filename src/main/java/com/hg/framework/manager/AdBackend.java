/*
 * Lists the calls AdManager makes on the banner backend of one placement: setup and release, ad
 * requests, visibility, size in pixels, and the remove-ad button animation.
 */
package com.hg.framework.manager;

public interface AdBackend {
	/**
	 * @return the height of the ad placement area in pixels
	 */
	public int getAdHeight();

	/**
	 * @return the width of the ad placement area in pixels
	 */
	public int getAdWidth();

	/**
	 * Does any additional preparations required for this backend.
	 */
	public void init();

	/**
	 * AdManager checks this before it stops the remove-ad button animation.
	 */
	public boolean isInitialized();
	
	/**
	 * Manually fire the request of a new ad.
	 */
	public void requestAd();
	
	/**
	 * Enable or disable this banner's visibility.
	 */
	public void setAdVisibility(boolean visible);

	/**
	 * Release any resources required by this backend.
	 */
	public void dispose();

	/**
	 * Start the remove ad button animation.
	 * No change will be made to the button if this is not supported.
	 */
	public void startRemoveAdButtonAnimation();
	
	/**
	 * Stop the remove ad button animation.
	 * @param visible sets whether the button will be visible after stopping the animation or not
	 */
	public void stopRemoveAdButtonAnimation(boolean visible);
	
}
