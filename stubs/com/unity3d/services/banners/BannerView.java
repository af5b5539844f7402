/*
 * Stand-in for the Unity Ads SDK's BannerView (com.unity3d.services.banners): a plain view of the
 * banner's size. load answers on the main thread: it fails with NATIVE_ERROR while Unity Ads is
 * not initialized, else the banner loads (it turns a solid colour) and, if the view is on screen,
 * reports itself shown.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends RelativeLayout {
	public interface IListener {
		void onBannerLoaded(BannerView bannerAdView);

		void onBannerShown(BannerView bannerAdView);

		void onBannerClick(BannerView bannerAdView);

		void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

		void onBannerLeftApplication(BannerView bannerAdView);
	}

	/** Does nothing on each event; subclasses pick the events they want. */
	public static class Listener implements IListener {
		public void onBannerLoaded(BannerView bannerAdView) {
		}

		public void onBannerShown(BannerView bannerAdView) {
		}

		public void onBannerClick(BannerView bannerAdView) {
		}

		public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
		}

		public void onBannerLeftApplication(BannerView bannerAdView) {
		}
	}

	private final String placementId;
	private IListener listener;
	private boolean loading;
	private boolean destroyed;

	public BannerView(Activity activity, String placementId, UnityBannerSize size) {
		super(activity);
		this.placementId = placementId;
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(size.getWidth() * density));
		setMinimumHeight((int)(size.getHeight() * density));
	}

	public String getPlacementId() {
		return placementId;
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	/** A load while one is under way is dropped. */
	public void load() {
		if (loading || destroyed) return;
		loading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loading = false;
				if (destroyed || listener == null) return;
				if (!UnityAds.isInitialized()) {
					listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("Unity Ads is not initialized", BannerErrorCode.NATIVE_ERROR));
					return;
				}
				setBackgroundColor(0xFF3A6FB0);
				listener.onBannerLoaded(BannerView.this);
				if (isShown()) listener.onBannerShown(BannerView.this);
			}
		});
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
