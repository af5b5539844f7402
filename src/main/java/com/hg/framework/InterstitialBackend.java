package com.hg.framework;

public interface InterstitialBackend {
	
	/**
	 * Initializes the interstitial backend.
	 */
	public void init();
	
	
	/**
	 * Disposes the interstitial backend.
	 */
	public void dispose();
	
	
	/**
	 * Instructs backend to execute an interstitial request
	 * This usually means loading an interstitial into a buffer.
	 */
	public void requestInterstitial();
	
	
	/**
	 * Show next interstitial immediately.
	 * Interstitial must be loaded previously.
	 */
	public void showInterstitial();
	
	
	/**
	 * Signals availability of interstitials.
	 * If this method returns true showInterstitial() may be called in
	 * order the show interstitials.
	 */
	public boolean isInterstitialReady();
}
