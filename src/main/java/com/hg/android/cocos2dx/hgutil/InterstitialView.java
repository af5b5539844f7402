/*
 * Wraps one Google Mobile Ads interstitial, either a plain InterstitialAd or a DoubleClick
 * PublisherInterstitialAd, behind a single load, readiness, listener and show interface. The
 * constructor builds exactly one of the two, so every method null-checks both fields and acts on
 * whichever exists. The stored test device IDs are applied on each load.
 */
package com.hg.android.cocos2dx.hgutil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.hg.android.cocos2dx.Application;

import java.util.Set;

public class InterstitialView {
	private InterstitialAd		interstitialAd;
	private PublisherInterstitialAd		dfpInterstitialAd;
	private Set<String>	testDevices;

	/**
	 * isDFP picks which ad type is built for the app's Application instance; the other field stays
	 * null for this object's lifetime.
	 */
	public InterstitialView(boolean isDFP, String adUnitId, Set<String> testDevices) {
		if (isDFP) {
			dfpInterstitialAd = new PublisherInterstitialAd(Application.getInstance());
			dfpInterstitialAd.setAdUnitId(adUnitId);
		} else {
			interstitialAd = new InterstitialAd(Application.getInstance());
			interstitialAd.setAdUnitId(adUnitId);
		}
		this.testDevices = testDevices;
	}
	
	/**
	 * Reports the loaded flag of whichever ad was built.
	 */
	public boolean isReady() {
		boolean isReady = false;
		if (interstitialAd != null) {
			isReady = interstitialAd.isLoaded();
		} else if (dfpInterstitialAd != null) {
			isReady = dfpInterstitialAd.isLoaded();
		}
		
		return isReady;
	}
	
	public void loadRequest() {
		if (interstitialAd != null) {
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			
			AdRequest adRequest;
			// testDevices must not be null, because it is iterated directly; an empty set simply
			// adds no test devices.
			for (String deviceId : testDevices) {
				adBuilder.addTestDevice(deviceId);  
			}
			adRequest = adBuilder.build();
			interstitialAd.loadAd(adRequest);
		}
		
		
		if (dfpInterstitialAd != null) {
			PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
			for (String deviceId : testDevices) {
				adBuilder.addTestDevice(deviceId);  
			}
			PublisherAdRequest adRequest = adBuilder.build();
			dfpInterstitialAd.loadAd(adRequest);
		}
	}
	
	/**
	 * The listener is attached to whichever ad was built.
	 */
	public void setAdListener(AdListener listener) {
		if (interstitialAd != null) {
			interstitialAd.setAdListener(listener);
		}
		
		if (dfpInterstitialAd != null) {
			dfpInterstitialAd.setAdListener(listener);
		}
	}
	
	public void show() {
		if (interstitialAd != null) {
			interstitialAd.show();
		}
		if (dfpInterstitialAd != null) {
			dfpInterstitialAd.show();
		}
	}
}
