/*
 * Shows a Unity Ads banner inside an AdBorder as one AdManager backend. The constructor reads
 * options, picks a 320x50 or 728x90 size from the current window, computes the scaled pixel size
 * and throws if the ad unit id or size is missing. init starts the SDK, builds the border and
 * BannerAdController, attaches the banner view and registers for activity lifecycle events.
 * requestAd and setAdVisibility create or recreate the view, resume or pause it and load. The
 * banner listener reports results to AdManager only while the border is visible. dispose undoes
 * init, and loadBanner reports failure once the banner is gone.
 */
package com.hg.framework;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import com.hg.framework.manager.AdBackend;
import com.hg.framework.manager.AdBorder;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.HashMap;

/**
 * Acts as the ad backend, the lifecycle listener and the SDK initialization listener all at once.
 */
public class AdBackendUnityAds implements AdBackend, IActivityLifecycleListener, IUnityAdsInitializationListener {
	/**
	 * Sizes are in density-independent units and are multiplied by metrics.density to get pixels.
	 */
	private static final UnityBannerSize BANNER_SIZE = new UnityBannerSize(320, 50);
	private static final UnityBannerSize LEADERBOARD_SIZE = new UnityBannerSize(728, 90);
	
	private BannerAdController banner;
	private boolean initialized = false;
	private AdBorder adBorder;
	private final String instanceName;
	private final boolean debugLogs;
	private final boolean removeAdButtonDisabled;
	private final boolean borderEnabled;
	private final int borderSize;
	private final String anchor;
	private final String borderColor;
	private final int scaledWidth;
	private final int scaledHeight;
	private final String offlineBannerUrl;
	private final boolean borderClickDisabled;
	
	private String gameId;
	private String adUnitId;
	private UnityBannerSize adSize;
	
	public AdBackendUnityAds(final String anInstanceName, final HashMap<String, String> anOptions) {
		instanceName = anInstanceName;
		debugLogs = FrameworkWrapper.getBooleanProperty("unityads.debug.logs", anOptions, false);
		
		gameId = FrameworkWrapper.getStringProperty("unityads.game.id", anOptions, null);
		// An empty id is treated as missing, so it triggers the constructor's error path below.
		String observedAdUnitId = FrameworkWrapper.getStringProperty("unityads.ad.unit.id", anOptions, null);
		// Treat an empty ad unit id as missing.
		if ((observedAdUnitId != null) && observedAdUnitId.isEmpty()) {
			adUnitId = null;
		}
		else {
			adUnitId = observedAdUnitId;
		}
		
		borderEnabled = FrameworkWrapper.getBooleanProperty("unityads.border.enabled", anOptions, false);
		if (borderEnabled) {
			// The border thickness defaults to 16 when enabled and is 0 otherwise. It is added to
			// the ad height below.
			borderSize = FrameworkWrapper.getIntegerProperty("unityads.border.size", anOptions, 16);
		}
		else {
			borderSize = 0;
		}
		int borderOffsetX = 0;
		int borderOffsetY = 0;
		// Offsets are read only when the border is disabled and are scaled by the cocos2d factor.
		// For example, unityads.border.x 20 with factor 2.0 gives 40 pixels removed from the width
		// in chooseBannerSize.
		if (borderEnabled == false) {
			final float cocos2dScaleFactor = FrameworkWrapper.getFloatProperty("admanager.internal.cocos2d.scalefactor", anOptions, 1.0f);
			borderOffsetX = (int)(FrameworkWrapper.getIntegerProperty("unityads.border.x", anOptions, 0) * cocos2dScaleFactor);
			borderOffsetY = (int)(FrameworkWrapper.getIntegerProperty("unityads.border.y", anOptions, 0) * cocos2dScaleFactor);
		}
		
		final DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
		// The size is chosen from the decor view's size at construction time and is not recomputed
		// later.
		adSize = chooseBannerSize(borderOffsetX, borderOffsetY);
		// With a border, the width is the full screen and the height includes the border. For
		// example, at density 2 the height is (50+16)*2 = 132. Without a border a 320x50 banner is
		// 640x100 pixels.
		if (borderEnabled && (borderSize > 0)) {
			scaledWidth = metrics.widthPixels;
			scaledHeight = (int)((adSize.getHeight()+borderSize) * metrics.density);
		}
		else {
			scaledWidth = (int)(adSize.getWidth() * metrics.density);
			scaledHeight = (int)(adSize.getHeight() * metrics.density);
		}
		
		anchor = FrameworkWrapper.getStringProperty("unityads.anchor", anOptions, "top|center");
		borderColor = FrameworkWrapper.getStringProperty("unityads.border.colorARGB", anOptions, "FF000000");
		// By default the remove-ad button is disabled unless the border is enabled.
		removeAdButtonDisabled = FrameworkWrapper.getBooleanProperty("unityads.disable.removead.button", anOptions, !borderEnabled);
		offlineBannerUrl = FrameworkWrapper.getStringProperty("unityads.offlinebanner.url", anOptions, null);
		borderClickDisabled = FrameworkWrapper.getBooleanProperty("unityads.disable.removead.border.click", anOptions, false);
		
		// Construction fails with an IllegalArgumentException after logging which check failed. No
		// SDK calls have happened yet at this point.
		if ((adUnitId == null) ||
			(scaledWidth == 0) || 
			(scaledHeight == 0))
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("AdBackendUnityAds(").append(anInstanceName).append("): ctor()\n");
			sb.append("    ERROR creating the plugin");
			if (adUnitId == null) {
				sb.append("\n").append("    Missing ad identifier")
						.append(" that fits the current screen resolution,");
				sb.append(" use ").append("unityads.ad.unit.id").append(" to set a valid identifier");
			}
			if ((scaledWidth == 0) || (scaledHeight==0)) {
				sb.append("\n").append("    Failed to determine the correct ad size");
			}
			FrameworkWrapper.logError(sb.toString());
			
			throw new IllegalArgumentException("Failed to create AdBackendUnityAds module: " + anInstanceName);
		}
	}
	
	private UnityBannerSize chooseBannerSize(int anBorderOffsetX, int anBorderOffsetY) {
		final DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
		final Activity activity = FrameworkWrapper.getActivity();
		final View decorView = activity.getWindow().getDecorView();
		// Pixels minus the offset, converted to dp. For example, a 1920x1080 decor view at density
		// 2 gives 960x540. 960 >= 728 and 540*0.2 = 108 >= 90, so the leaderboard is chosen. A
		// 1080-pixel-wide portrait view at density 3 is 360 wide and gets the banner.
		final float screenWidth = (decorView.getWidth() - anBorderOffsetX)/metrics.density;
		final float screenHeight = (decorView.getHeight() - anBorderOffsetY)/metrics.density;
		if ((screenWidth >= LEADERBOARD_SIZE.getWidth()) && 
			((screenHeight*0.2f) >= LEADERBOARD_SIZE.getHeight())) {
			return LEADERBOARD_SIZE;
		}
		else {
			return BANNER_SIZE;
		}
	}
	
	private AdError mapErrorCode(final BannerErrorCode anCode) {
		// Every code other than NO_FILL and NATIVE_ERROR maps to AD_ERROR_UNKNOWN.
		AdError result = AdError.AD_ERROR_UNKNOWN;
		
		switch(anCode) {
		case NO_FILL:
			result = AdError.AD_ERROR_NO_FILL;
			break;
		case NATIVE_ERROR:
			result = AdError.AD_ERROR_NETWORK;
			break;
		}
		
		return result;
	}

	private void clearBannerState() {
	}
	
	private void loadBanner() {
		// After dispose has cleared the banner, an invalid-request failure is reported instead of
		// loading.
		if (banner == null) {
			if (adBorder != null) {
				adBorder.adFailed();
			}
			AdManager.fireOnRequestAdFailure(instanceName, AdError.AD_ERROR_INVALID_REQUEST);
			return;
		}

		banner.load();
	}
	
	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#dispose()
	 */
	@Override
	public void dispose() {
		if (debugLogs) {
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): dispose()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Unregistering first stops lifecycle callbacks from reaching the banner while it is being
		// torn down.
		PluginRegistry.unregisterActivityLifecycleListener(this);
		
		if (banner != null) {
			clearBannerState();
			
			banner.destroy();
			banner = null;
		}
		
		if (adBorder != null) {
			adBorder.removeFromSuperView();
			adBorder = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#getAdHeight()
	 */
	@Override
	public int getAdHeight() {
		if (debugLogs) {
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): getAdHeight()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Returns the pixel height fixed in the constructor, including the border when it is
		// enabled.
		return scaledHeight;
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#getAdWidth()
	 */
	@Override
	public int getAdWidth() {
		if (debugLogs) {
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): getAdWidth()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		return scaledWidth;
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#init()
	 */
	@Override
	public void init() {
		// initialized becomes true only in onInitializationComplete, so this guard depends on that
		// SDK callback having run.
		if (!initialized) {
			// Initializes without test mode and with this object as the listener that sets
			// initialized.
			UnityAds.initialize(FrameworkWrapper.getActivity().getApplicationContext(), gameId, false, this);

			// The border receives the unscaled size.
			Point pos = new Point(adSize.getWidth(), adSize.getHeight());
			// The border thickness is passed as 0 when the border is disabled, and the remove-ad
			// flag is inverted to mean the button is shown.
			adBorder = new AdBorder(FrameworkWrapper.getActivity(), pos, anchor, borderColor, borderEnabled ? borderSize : 0, offlineBannerUrl, instanceName, removeAdButtonDisabled == false, this.borderClickDisabled);
			banner = new BannerAdController(adUnitId, adSize);
			banner.setListener(bannerListener);
			// The banner view is placed inside the border. Later recreations of the view must call
			// setAdView again.
			adBorder.setAdView(banner.getView());

			// Registration lets onPause, onResume and onDestroy reach the banner. dispose undoes
			// it.
			PluginRegistry.registerActivityLifecycleListener(this);

			if (debugLogs) {
				FrameworkWrapper.logDebug(new StringBuilder().append("AdBackendUnityAds(").append(instanceName)
						.append("): init()\n").append("    SDK Version: ").append(UnityAds.getVersion()).append("\n")
						.append("    Game Identifier: ").append(gameId).append("\n")
						.append("    Ad Identifier: ").append(adUnitId).append("\n")
						.append("    Ad Size: ").append(adSize.getWidth()).append("x").append(adSize.getHeight())
						.append("\n")
						.append("    Ad Size (scaled): ").append(scaledWidth).append("x").append(scaledHeight).append("\n")
						.append("    Ad alignment: ").append(anchor).append("\n")
						.append("    Border enabled: ").append(borderEnabled ? "true" : "false").append("\n")
						.append("    Border size: ").append(borderSize).append("\n")
						.append("    Border color: ").append(borderColor).append("\n")
						.append("    Offline Banner: ").append(offlineBannerUrl).append("\n")
						.append("    UnityAds.getDebugMode(): ").append(UnityAds.getDebugMode()).append("\n")
						.append("    Thread: ").append(FrameworkWrapper.getThreadInfo())
						.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onCreate()
	 */
	@Override
	public void onCreate() {
		// NOP here
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (banner != null) {
			// The banner is destroyed but the reference is kept. Only dispose sets it to null.
			banner.destroy();
		}
	}
	
	@Override
	public void onInitializationComplete() {
		this.initialized = true;
	}
	
	/**
	 * Failures are logged, and initialized stays false.
	 */
	@Override
	public void onInitializationFailed(final UnityAds.UnityAdsInitializationError error, final String msg) {
		FrameworkWrapper.logError("AdBackendUnityAds(" + instanceName + "): onInitializationFailed()\n    Error: " + error + "\n    Message: " + msg);
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onPause()
	 */
	@Override
	public void onPause() {
		if (banner != null) {
			banner.pause();
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onRestart()
	 */
	@Override
	public void onRestart() {
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onResume()
	 */
	@Override
	public void onResume() {
		if (banner != null) {
			banner.resume();
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onStart()
	 */
	@Override
	public void onStart() {
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.IActivityLifecycleListener#onStop()
	 */
	@Override
	public void onStop() {
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#requestAd()
	 */
	@Override
	public void requestAd() {
		if (debugLogs) {
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): requestAd()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// The view can be missing after the SDK 19 hide path, so it is recreated and reattached
		// before loading.
		if ((banner != null) && (banner.getView() == null)) {
			banner.createView(adUnitId, adSize);
			adBorder.setAdView(banner.getView());
		}

		// The border is made visible before loading because the listener reports to AdManager only
		// while it is visible.
		if (adBorder != null) {
			adBorder.setVisible(true);
		}
		
		loadBanner();
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#setAdVisibility(boolean)
	 */
	@Override
	public void setAdVisibility(boolean anVisible) {
		if (debugLogs) {
			FrameworkWrapper.logDebug(new StringBuilder().append("AdBackendUnityAds(").append(instanceName)
					.append("): setAdVisibility()\n").append("    Visibility: ").append(anVisible ? "true" : "false")
					.append("\n").append("    Thread: ").append(FrameworkWrapper.getThreadInfo())
					.toString());
		}
		
		// Nothing happens if visibility is unchanged or if the border does not exist, which is the
		// case before init and after dispose.
		if ((adBorder != null) && (adBorder.isVisible() != anVisible)) {
			if (anVisible) {
				if (banner != null) {
					if (banner.getView() == null) {
						banner.createView(adUnitId, adSize);
						adBorder.setAdView(banner.getView());
					}
					// The banner is resumed before loading because hiding paused it.
					banner.resume();

					loadBanner();
				}
			} else {
				// hide the banner, if banner != null
				if (banner != null) {
					banner.pause();

					// On SDK 19 hiding destroys and detaches the view. Showing it or requestAd
					// creates it again.
					if (FrameworkWrapper.getSDKVersion() == 19) {
						// On KitKat the banner view is dropped and created again when shown.
						banner.destroyView();
						adBorder.setAdView(null);
					}

					clearBannerState();
				}
			}

			// Visibility is set last. After a hide, later load callbacks see an invisible border
			// and fire no AdManager events.
			adBorder.setVisible(anVisible);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#startRemoveAdButtonAnimation()
	 */
	@Override
	public void startRemoveAdButtonAnimation() {
		if (debugLogs) {
			FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): startRemoveAdButtonAnimation()\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		adBorder.startRemoveAdButtonAnimation();
	}

	/* (non-Javadoc)
	 * @see com.hg.framework.manager.AdBackend#stopRemoveAdButtonAnimation(boolean)
	 */
	@Override
	public void stopRemoveAdButtonAnimation(boolean anReenableButton) {
		if (debugLogs) {
			FrameworkWrapper.logDebug(new StringBuilder().append("AdBackendUnityAds(").append(instanceName)
					.append("): stopRemoveAdButtonAnimation()\n").append("    Reenable Button: ")
					.append(anReenableButton ? "true" : "false").append("\n").append("    Thread: ")
					.append(FrameworkWrapper.getThreadInfo())
					.toString());
		}
		
		adBorder.stopRemoveAdButtonAnimation(anReenableButton);
	}

	/**
	 * Each callback calls the base listener first, then logs when debug logging is on.
	 */
	private BannerView.IListener bannerListener = new BannerView.Listener() {
		@Override
		public void onBannerClick(BannerView bannerAdView) {
			super.onBannerClick(bannerAdView);

			if (debugLogs) {
				FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): onBannerClick()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}
		
		@Override
		public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
			super.onBannerFailedToLoad(bannerAdView, errorInfo);

			if (debugLogs) {
				FrameworkWrapper.logDebug(new StringBuilder().append("AdBackendUnityAds(").append(instanceName)
						.append("): onBannerFailedToLoad()\n").append("    bannerAdView: ").append(bannerAdView.getPlacementId())
						.append("    errorInfo: ").append(errorInfo.errorMessage)
						.append("    Thread: ").append(FrameworkWrapper.getThreadInfo())
						.toString());
			}
			
			// The border always learns of the failure, but AdManager hears about it only while the
			// ad is visible.
			adBorder.adFailed();

			if (adBorder.isVisible()) {
				AdManager.fireOnRequestAdFailure(instanceName, mapErrorCode(errorInfo.errorCode));
			}
		}
		
		@Override
		public void onBannerLeftApplication(BannerView bannerAdView) {
			super.onBannerLeftApplication(bannerAdView);

			if (debugLogs) {
				FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): onBannerLeftApplication()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
		}
		
		@Override
		public void onBannerLoaded(BannerView bannerAdView) {
			super.onBannerLoaded(bannerAdView);

			if (debugLogs) {
				FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): onBannerLoaded()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			
			// The border always learns of the loaded ad. A success event reaches AdManager only
			// while the ad is visible.
			adBorder.adReceived();

			if (adBorder.isVisible()) {
				AdManager.fireOnRequestAdSuccess(instanceName);
			}
		}
		
		@Override
		public void onBannerShown(BannerView bannerAdView) {
			super.onBannerShown(bannerAdView);

			if (debugLogs) {
				FrameworkWrapper.logDebug("AdBackendUnityAds(" + instanceName + "): onBannerShown()\n    Thread: " + FrameworkWrapper.getThreadInfo());
			}

			// A presentation event is fired only while the border is visible.
			if (adBorder.isVisible()) {
				AdManager.fireOnPresentAd(instanceName);
			}
		}
	};
}
