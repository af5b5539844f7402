/*
 * Holds the Unity Ads banner view of one ad unit for AdBackendUnityAds: it creates and drops the
 * view, hands it the listener and loads it. While paused it holds loads back; a load asked for
 * meanwhile runs on resume.
 */
package com.hg.framework;

import android.view.View;

import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class BannerAdController {
	private BannerView view;
	private BannerView.IListener listener;
	private boolean paused = false;
	private boolean loadPending = false;

	public BannerAdController(String adUnitId, UnityBannerSize size) {
		createView(adUnitId, size);
	}

	public void createView(String adUnitId, UnityBannerSize size) {
		destroyView();
		view = new BannerView(FrameworkWrapper.getActivity(), adUnitId, size);
		view.setListener(listener);
	}

	public void destroyView() {
		if (view != null) {
			view.destroy();
			view = null;
		}
		loadPending = false;
	}

	public void destroy() {
		destroyView();
	}

	/**
	 * @return the banner view, or null after destroyView until createView
	 */
	public View getView() {
		return view;
	}

	public void setListener(BannerView.IListener listener) {
		this.listener = listener;
		if (view != null) {
			view.setListener(listener);
		}
	}

	public void load() {
		if (view == null) return;
		if (paused) {
			loadPending = true;
			return;
		}
		view.load();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		if (loadPending) {
			loadPending = false;
			load();
		}
	}
}
