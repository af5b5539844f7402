/*
 * Wraps one interstitial ad so callers use a single API for it. Depending on useDFP, the ad is
 * either a publisher (doubleclick) interstitial or a plain interstitial. The constructor sets
 * exactly one of the two ad fields. Every method checks both fields for null and acts on whichever
 * one exists.
 */
package com.hg.framework;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Set;

public class InterstitialAdWrapper {
	private InterstitialAd interstitialAd;
	private PublisherInterstitialAd dfpInterstitialAd;
	/**
	 * These device ids are added as test devices to every load request. They are iterated on each
	 * loadAd, so the set must not be null.
	 */
	private Set<String> testDevices;

	public InterstitialAdWrapper(boolean useDFP, String adIdentifier, Set<String> testDevices) {
		if (useDFP) {
			this.dfpInterstitialAd = new PublisherInterstitialAd(FrameworkWrapper.getActivity());
			this.dfpInterstitialAd.setAdUnitId(adIdentifier);
		} else {
			this.interstitialAd = new InterstitialAd(FrameworkWrapper.getActivity());
			this.interstitialAd.setAdUnitId(adIdentifier);
		}
		this.testDevices = testDevices;
	}

	public void setAdListener(AdListener listener) {
		if (this.interstitialAd != null) {
			this.interstitialAd.setAdListener(listener);
		}
		if (this.dfpInterstitialAd != null) {
			this.dfpInterstitialAd.setAdListener(listener);
		}
	}
	
	public void loadAd() {
		if (this.interstitialAd != null) {
			AdRequest.Builder requestBuilder = new AdRequest.Builder();
			for (String testDevice : this.testDevices) {
				requestBuilder.addTestDevice(testDevice);
			}
			AdRequest request = requestBuilder.build();
			this.interstitialAd.loadAd(request);
		}
		if (this.dfpInterstitialAd != null) {
			PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
			for (String testDevice : this.testDevices) {
				requestBuilder.addTestDevice(testDevice);
			}
			PublisherAdRequest request = requestBuilder.build();
			this.dfpInterstitialAd.loadAd(request);
		}
	}

	public boolean isLoaded() {
		// Returns the plain ad's state if that ad exists, otherwise the publisher ad's state, and
		// false if neither exists.
		return this.interstitialAd != null ? this.interstitialAd.isLoaded() : (this.dfpInterstitialAd != null ? this.dfpInterstitialAd.isLoaded() : false);
	}
	
	public void show() {
		if (this.interstitialAd != null) {
			this.interstitialAd.show();
		}
		if (this.dfpInterstitialAd != null) {
			this.dfpInterstitialAd.show();
		}
	}

}
