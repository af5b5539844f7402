/*
 * Wraps exactly one ad view, a PublisherAdView when dfpEnabled is true and an AdView otherwise,
 * and forwards load, lifecycle, listener and visibility calls to whichever one exists. Every
 * method null-checks both fields, so after destroy() the calls do nothing, getView() returns null
 * and getVisibility() reports View.GONE.
 */
package com.hg.android.cocos2dx.hgutil;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.hg.android.cocos2dx.Application;

import java.util.Set;

/**
 * Bridge class to use both classes AdView and PublisherAdView. 
 */
public class BannerView {
	private AdView bannerView;
	private PublisherAdView dfpAdView;
	private Set<String> testDevices;
	
	/**
	 * Only one of the two view fields is created here; the other stays null, and that is how every
	 * other method tells which view to forward to. testDevices is stored as given and iterated on
	 * each loadRequest(), so it must not be null.
	 */
	BannerView(boolean dfpEnabled, String adUnit, AdSize adSize, Set<String> testDevices) {
		if (dfpEnabled) {
			dfpAdView = new PublisherAdView(Application.getInstance());
			dfpAdView.setAdUnitId(adUnit);
			dfpAdView.setAdSizes(adSize);
		} else {
			bannerView = new AdView(Application.getInstance());
			bannerView.setAdUnitId(adUnit);
			bannerView.setAdSize(adSize);
		}
		this.testDevices = testDevices;
	}
	
	/**
	 * Each field is nulled after destroy(), so a second call, or any later call to this object,
	 * does nothing.
	 */
	public void destroy() {
		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}
		if (dfpAdView != null) {
			dfpAdView.destroy();
			dfpAdView = null;
		}
	}

	public View getView() {		
		if (bannerView != null) {
			return bannerView;
		} else if (dfpAdView != null){
			return dfpAdView;
		} else {
			return null;
		}
	}
	
	/**
	 * Once destroyed there is no view to ask, so GONE is reported as if the banner were hidden.
	 */
	public int getVisibility() {
		if (bannerView != null) {
			return bannerView.getVisibility();
		} else if (dfpAdView != null) {
			return dfpAdView.getVisibility();
		} else {
			return View.GONE;
		}
	}
	
	/**
	 * Builds a fresh request on every call and registers each stored test device on it; with an
	 * empty set the request carries no test devices.
	 */
	public void loadRequest() {
		if (bannerView != null) {
			AdRequest.Builder builder = new AdRequest.Builder();
			for (String device : testDevices) {
				builder.addTestDevice(device);
			}
			AdRequest request = builder.build();
			bannerView.loadAd(request);
		}
		if (dfpAdView != null) {

			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			for (String device : testDevices) {
				builder.addTestDevice(device);
			}
			PublisherAdRequest request = builder.build();
			dfpAdView.loadAd(request);
		}
	}

	public void pause() {
		if (bannerView != null) {
			bannerView.pause();
		}
		if (dfpAdView != null) {
			dfpAdView.pause();
		}
	}
	
	public void resume() {
		if (bannerView != null) {
			bannerView.resume();
		}
		if (dfpAdView != null) {
			dfpAdView.resume();
		}
	}	
	
	public void setAdListener(AdListener listener) {
		if (bannerView != null) {
			bannerView.setAdListener(listener);
		}
		if (dfpAdView != null) {
			dfpAdView.setAdListener(listener);
		}
	}
	
	public void setVisibility(int visibility) {
		if (bannerView != null) {
			bannerView.setVisibility(visibility);
		}
		if (dfpAdView != null) {
			dfpAdView.setVisibility(visibility);
		}
	}
}
