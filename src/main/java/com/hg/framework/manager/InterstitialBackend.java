/*
 * Interstitial backend contract; the manager calls isInterstitialReady directly and routes the
 * rest through the UI thread.
 */
package com.hg.framework.manager;

public interface InterstitialBackend {

	void dispose();
	
	void init();
	
	boolean isInterstitialReady();
	
	void requestInterstitial();
		
	void showInterstitial();
	
}
