package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Common interface to be implemented by concrete backends.
 */
public interface AdBackend {

	/**
	 * Initialize the backend.
	 * 
	 * @param moduleIdentifier String identifying this backend instance.
	 * @param properties Properties driving the functionality of this backend instance.
	 */
	public void init(String moduleIdentifier, HashMap<String, String> properties);

	/**
	 * Dispose this backend. 
	 */
	public void dispose();

	/**
	 * Set the visibility of all backend internal and controlled ads.
	 * @param visible True to show the backend ads, false to hide.
	 */
	public void setAdVisibility(boolean visible);

	/**
	 * Return the current visible height of all controlled banners.
	 * @return The current visible height of all controlled banners.
	 */
	public int getAdHeight();

	/**
	 * Return the current visible width of all controlled banners.
	 * @return The current visible width of all controlled banners.
	 */
	public int getAdWidth();

	/**
	 * Request general Ad.
	 */
	public void requestAd();

	/**
	 * Request offline Ad.
	 */
	public void requestOfflineBanner(boolean force);

	/**
	 * Set visibility of all offline banners controlled by this backend.
	 * @param visible True to show the offline banners, false to hide.
	 */
	public void setOfflineBannerVisibility(boolean visible);
	
	public void startRemoveAdButtonAnimation();

	public void stopRemoveAdButtonAnimation(boolean reset);
}
