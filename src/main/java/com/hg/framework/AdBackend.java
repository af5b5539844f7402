/*
 * Contract for an ad provider, which AdManager instantiates by reflection and drives, mostly on
 * the UI thread.
 */
package com.hg.framework;

public interface AdBackend {
	
	public void init();
	public void dispose();
	
	public void requestAd();
	public void setAdVisibility(boolean visible);
	
	public int getAdWidth();
	public int getAdHeight();
	
	public void startRemoveAdButtonAnimation();
	public void stopRemoveAdButtonAnimation(boolean reenableTouch);
}
