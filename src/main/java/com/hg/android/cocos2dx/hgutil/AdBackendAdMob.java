/*
 * An AdMob banner backend for the ad manager: init reads this module's settings, picks the largest
 * banner size that fits the window and registers for activity lifecycle events. requestAd builds
 * one BannerView in the shared layout and loads it; the AdListener callbacks turn the SDK's events
 * into AdManager events tagged with the module identifier. An offline banner image, an optional
 * full-width border and a remove-ads button sit in the same layout. The border and button are
 * shared by the live ad and the offline banner, so each hides only when the other view is not
 * visible. All view work is posted with runOnUiThread, and init must run first because the other
 * methods rely on the fields it sets.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as the ad backend, as the banner's AdListener and as a lifecycle listener, so a single
 * instance owns the banner view and the views drawn around it.
 */
public class AdBackendAdMob extends AdListener implements AdBackend, IActivityLifecycleListener {
	/**
	 * Suffixes of property keys; each lookup prefixes them with the module identifier and a dot,
	 * so module "main" reads "main.admob.banner.id".
	 */
	public static final String BACKEND_KEY_PHONE_IDENTIFIER = "admob.banner.id";
	public static final String BACKEND_KEY_TABLET_IDENTIFIER = "admob.tablet.id";
	public static final String BACKEND_KEY_LEADERBOARD_IDENTIFIER = "admob.leaderboard.id";
	public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";
	public static final String BACKEND_KEY_TEST_DEVICES = "admob.test.devices";
	public static final String BACKEND_KEY_AD_ANCHOR = "admob.anchor";
	public static final String BACKEND_KEY_AD_MARGIN_LEFT = "admob.margin.left";
	public static final String BACKEND_KEY_AD_MARGIN_RIGHT = "admob.margin.right";
	public static final String BACKEND_KEY_AD_MARGIN_TOP = "admob.margin.top";
	public static final String BACKEND_KEY_AD_MARGIN_BOTTOM = "admob.margin.bottom";
	public static final String BACKEND_KEY_AD_BORDER_X = "admob.border.x";
	public static final String BACKEND_KEY_AD_BORDER_Y = "admob.border.y";
	public static final String BACKEND_KEY_BORDER_ENABLED = "admob.border.enabled";
	public static final String BACKEND_KEY_BORDER_COLOR = "admob.border.colorARGB";
	public static final String BACKEND_KEY_BORDER_SIZE = "admob.border.size";
	
	/**
	 * Read only when an ad size was chosen; it is passed to BannerView together with the
	 * identifier, size and test devices.
	 */
	private boolean useDfp;
	/**
	 * Stays null when no ad size fits the window.
	 */
	private Set<String> testDevices;
	private String moduleIdentifier;
	/**
	 * Null until generateAdData finds a configured identifier whose size fits; a null value here
	 * means no ad can be built.
	 */
	private String adIdentifier;
	/**
	 * Opened by a click on the offline banner.
	 */
	private String offlineBannerUrl;
	/**
	 * getAdHeight and getAdWidth need this set, so they work only after generateAdData has chosen
	 * a size.
	 */
	private AdSize adSize;
	private AdTypes.AdType adType;
	private BannerView adView;
	private ImageView offlineBanner;
	private ImageView adBorder;
	/**
	 * Anchor, margins and border offsets, built once in generateAdData and reused to place the ad
	 * view and the offline banner.
	 */
	private AdManager.PositionData positionData;
	/**
	 * When false, requestOfflineBanner creates neither the border nor the remove-ads button, so
	 * both stay null.
	 */
	private boolean borderEnabled;
	/**
	 * Held in pixels, already multiplied by screen density.
	 */
	private int borderSize;
	/**
	 * ARGB colour used as the border's background.
	 */
	private int borderColor;
	/**
	 * Guards start and stop of the spinner so that repeated calls neither restart nor double-stop
	 * it.
	 */
	private boolean removeAdsButtonIsAnimating;
	private ImageView removeAdButton;
	
	/**
	 * Reads all settings for this module and tries the leaderboard, full-banner and banner sizes
	 * in that order, keeping the first one that has an identifier and fits the window. Test
	 * devices and DFP use are read only when a size was chosen. The border settings are read in
	 * every case.
	 */
	private void generateAdData(HashMap<String, String> properties) {
		String phoneIdentifier = Utility.getStringProperty(moduleIdentifier+"."+BACKEND_KEY_PHONE_IDENTIFIER, properties, true, null);
		String tabletIdentifier = Utility.getStringProperty(moduleIdentifier+"."+BACKEND_KEY_TABLET_IDENTIFIER, properties, true, null);
		String leaderboardIdentifier = Utility.getStringProperty(moduleIdentifier+"."+BACKEND_KEY_LEADERBOARD_IDENTIFIER, properties, true, null);
		offlineBannerUrl = Utility.getStringProperty(moduleIdentifier+".admanager.offlinebanner.url", properties, true, "http://play.google.com/store/apps/developer?id=ExampleStudio");
		
		int left = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_MARGIN_LEFT, properties, true, 0);
		int right = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_MARGIN_RIGHT, properties, true, 0);
		int top = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_MARGIN_TOP, properties, true, 0);
		int bottom = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_MARGIN_BOTTOM, properties, true, 0);
		int anchor = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_ANCHOR, properties, true, Gravity.CENTER);
		int xPos = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_BORDER_X, properties, true, 0);
		int yPos = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_AD_BORDER_Y, properties, true, 0);
		// The border offsets are subtracted from the window size below, so a larger border leaves
		// less room and can push the choice down to a smaller size.
		positionData = new AdManager.PositionData(anchor, left, top, right, bottom, xPos, yPos);
		
		DisplayMetrics metrics = new DisplayMetrics();
		Application.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float densityFactor = metrics.density;
		// Uses the decor view's current size; if it reports 0 because layout has not happened yet,
		// no size fits and adIdentifier stays null.
		float screenWidth = Application.getInstance().getWindow().getDecorView().getWidth() - positionData.borderX;
		float screenHeight = Application.getInstance().getWindow().getDecorView().getHeight() - positionData.borderY;
		
		// The sizes are in dp, so each is scaled by density. Example: at density 2.0 and width
		// 1080, the leaderboard needs 728*2 = 1456 > 1080 and is skipped; the full banner needs
		// 468*2 = 936 ≤ 1080 and, if its 120 px height fits, the tablet type is chosen.
		if ((leaderboardIdentifier != null) && (AdSize.LEADERBOARD.getWidth() * densityFactor <= screenWidth) && (AdSize.LEADERBOARD.getHeight() * densityFactor <= screenHeight)){
			adSize = AdSize.LEADERBOARD;
			adIdentifier = leaderboardIdentifier;
			adType = AdTypes.AdType.AD_TYPE_LEADERBOARD;
		} else if ((tabletIdentifier != null) && (AdSize.FULL_BANNER.getWidth() * densityFactor <= screenWidth) && (AdSize.FULL_BANNER.getHeight() * densityFactor <= screenHeight)){
			adSize = AdSize.FULL_BANNER;
			adIdentifier = tabletIdentifier;
			adType = AdTypes.AdType.AD_TYPE_TABLET;
		} else if ((phoneIdentifier != null) && (AdSize.BANNER.getWidth() * densityFactor <= screenWidth) && (AdSize.BANNER.getHeight() * densityFactor <= screenHeight)){
			adSize = AdSize.BANNER;
			adIdentifier = phoneIdentifier;
			adType = AdTypes.AdType.AD_TYPE_BANNER;
		}
		
		if (AdManager.enableLogs) {
			if (adIdentifier != null) {
				Log.i("AdManager", "Generating Ad data for Module " + moduleIdentifier + " (Type: " + "AdBackendAdMob" + " Identifier: " + adIdentifier + ")");
				Log.i("AdManager", "  ScreenSize: " + screenWidth + "/" + screenHeight + " DensityFactor: " + densityFactor);
				Log.i("AdManager", "  AdSize: " + adSize.getWidth() + "x" + adSize.getHeight() + " Type: " + adType);
			} else {
				Log.i("AdManager", "Generating Ad data for Modue " + moduleIdentifier + " FAILED");
			}
		}
		
		// Without an identifier no ad view is built, so DFP and test-device settings are left
		// unset.
		if (adIdentifier != null) {
			useDfp = Utility.getBooleanProperty(moduleIdentifier+"."+BACKEND_KEY_USE_DFP, properties, true, false);
			
			testDevices = new HashSet<String>();
			// The emulator is always in the list; the user entries are added to it.
			testDevices.add(AdRequest.DEVICE_ID_EMULATOR);
			// add user defined test devices
			String userDefinedTestDevices = Utility.getStringProperty(moduleIdentifier+"."+BACKEND_KEY_TEST_DEVICES, properties, true, null);
			if (userDefinedTestDevices != null) {
				// The entries are separated by semicolons, so "a1;b2" adds two devices; the set
				// drops duplicates.
				String[] tempArray = userDefinedTestDevices.split(";");
				if (tempArray != null) {
					for (int i = 0; i < tempArray.length; i++) {
						testDevices.add(tempArray[i]);
					}
				}
			}
		}
		
		this.borderEnabled = Utility.getBooleanProperty(moduleIdentifier+"."+BACKEND_KEY_BORDER_ENABLED, properties, true, false);
		this.borderSize = Utility.getIntegerProperty(moduleIdentifier+"."+BACKEND_KEY_BORDER_SIZE, properties, true, 16);
		DisplayMetrics dm = new DisplayMetrics();
		Application.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The configured size is in dp. Example: the default 16 at density 1.5 gives 24 px.
		this.borderSize = (int)(this.borderSize * dm.density);
		// Any "0x" is stripped and the rest is parsed as hex. Parsing as long and then casting
		// keeps values such as "FF000000" that exceed the int range, and the cast yields their
		// 32-bit ARGB pattern. A non-hex value throws NumberFormatException.
		this.borderColor = (int)Long.parseLong(Utility.getStringProperty(moduleIdentifier+"."+BACKEND_KEY_BORDER_COLOR, properties, true, "FF000000").replace("0x", ""), 16);
    }
	
	public int getAdHeight() {
		return getAdHeight(true);
	}
	
	/**
	 * Rounds the scaled height up and then adds the border only when asked and when the border is
	 * enabled. Example: banner height 50 at density 1.5 gives 75 px, plus a 24 px border gives 99.
	 */
	public int getAdHeight(boolean includingBorder) {
		int height;
		if (includingBorder && borderEnabled) {
			height = (int)Math.ceil(adSize.getHeight() * Application.getInstance().getScreenDensity()) + borderSize;
		} else {
			height = (int)Math.ceil(adSize.getHeight() * Application.getInstance().getScreenDensity());
		}
		return height;
	}
	
	public int getAdWidth() {
		return getAdWidth(true);
	}
	
	/**
	 * The border spans the whole layout width, so when it counts the width is the layout's width.
	 * Otherwise it is the banner width scaled by density and rounded up.
	 */
	public int getAdWidth(boolean includingBorder) {
		int width;
		if (includingBorder && borderEnabled) {
			RelativeLayout layout = (RelativeLayout)Application.getInstance().findViewById(R.id.layout);
			width = layout.getWidth();
		} else {
			width = (int)Math.ceil(adSize.getWidth() * Application.getInstance().getScreenDensity());
		}
		return width;
	}
	
	/**
	 * The module identifier must be stored before generateAdData, because every property key is
	 * built from it.
	 */
	public void init(String moduleIdentifier, HashMap<String, String> properties) {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdBackendAdMob: init(" + moduleIdentifier + ")");
		}
		
		this.moduleIdentifier = moduleIdentifier;
		
		generateAdData(properties);
		
		// After this call onResume and onPause reach the ad view; dispose removes the
		// registration.
		PluginRegistry.registerActivityLifecycleListener(this);
	}
	
	/**
	 * Unregisters at once, but the views are removed later on the UI thread. Each view is removed
	 * only if it exists and the layout is found, and each reference is cleared so that a later
	 * requestAd can build a new view.
	 */
	public void dispose() {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdBackendAdMob: dispose(" + moduleIdentifier + ")");
		}
		
		PluginRegistry.unregisterActivityLifecycleListener(this);
		
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout layout = (RelativeLayout)Application.getInstance().findViewById(R.id.layout);
				if (adView != null) {
					adView.setAdListener(null); // detach listener before destroying the ad
					if (layout != null) {
						layout.removeView(adView.getView());
					}
					adView.destroy();
					adView = null;
				}
				if (offlineBanner != null) {
					if (layout != null) {
						layout.removeView(offlineBanner);
					}
					
					offlineBanner = null;
				}
				if (adBorder != null) {
					if (layout != null) {
						layout.removeView(adBorder);
					}
					
					adBorder = null;
				}
				if (removeAdButton != null) {
					if (removeAdsButtonIsAnimating) {
						removeAdButton.clearAnimation();
					}
					if (layout != null) {
						layout.removeView(removeAdButton);
					}
					
					removeAdButton = null;
				}
			}
		});
	}
	
	/**
	 * The lifecycle methods with empty bodies exist only to satisfy the interface; only pause and
	 * resume affect the ad view.
	 */
	public void onStart() {
		
	}
	
	/**
	 * Forwards the resume only when an ad view has been created.
	 */
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
	}
	
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
	}
	
	public void onStop() {
		
	}
	
	public void onDestroy() {
		
	}
	
	public void onCreate() {
		
	}
	
	public void onRestart() {
		
	}
	
	/**
	 * The first call builds and attaches the ad view; later calls only load a new request into the
	 * view that already exists.
	 */
	public void requestAd() {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdBackendAdMob: requestAd(" + moduleIdentifier + ")");
		}
		
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (adView == null) {
					adView = new BannerView(useDfp, adIdentifier, adSize, testDevices);
					RelativeLayout layout = (RelativeLayout)Application.getInstance().findViewById(R.id.layout);
					
					// Called before the ad view is added to the layout, and passes true as its
					// flag.
					AdManager.requestOfflineBanner(moduleIdentifier, true);
					
					layout.addView(adView.getView(), AdManager.setLayoutParams(adView.getView(), positionData));
					adView.setAdListener(AdBackendAdMob.this);
				}
				// Results come back through the AdListener callbacks below, because the listener
				// was attached when the view was created.
				adView.loadRequest();
			}
		});
	}
	
	/**
	 * Hiding the ad leaves the border and the remove-ads button in place while the offline banner
	 * is visible, since it still uses them.
	 */
	public void setAdVisibility(final boolean visible) {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdBackendAdMob: setAdVisibility(" + moduleIdentifier + ", " + visible + ")");
		}
		
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					if (visible) {
						adView.setVisibility(View.VISIBLE);
					} else {
						adView.setVisibility(View.GONE);
					}
				}
				
				if (adBorder != null) {
					if (visible) {
						adBorder.setVisibility(View.VISIBLE);
						adBorder.setClickable(true);
					} else {
						if (offlineBanner == null || offlineBanner.getVisibility() != View.VISIBLE) {
							adBorder.setVisibility(View.GONE);
							adBorder.setClickable(false);
						}
					}
				}
				
				if (removeAdButton != null) {
					if (visible) {
						removeAdButton.setVisibility(View.VISIBLE);
						removeAdButton.setClickable(true);
					} else {
						if (offlineBanner == null || offlineBanner.getVisibility() != View.VISIBLE) {
							// Passing false makes the stop hide the button if it is spinning; the
							// next line hides it in any case.
							stopRemoveAdButtonAnimation(false);
							removeAdButton.setVisibility(View.GONE);
							removeAdButton.setClickable(false);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Creates the border, the remove-ads button and the offline banner at most once each, then
	 * shows or hides them. As in setAdVisibility, hiding leaves the shared border and button alone
	 * while the live ad is visible.
	 */
	public void requestOfflineBanner(final boolean visible) {
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				// The border and button are built together, so both exist only when the border is
				// enabled.
				if (adBorder == null && borderEnabled) {
					adBorder = new ImageView(Application.getInstance());
					adBorder.setBackgroundColor(borderColor);
					RelativeLayout layout = (RelativeLayout)Application.getInstance().findViewById(R.id.layout);
					// Full width, and as tall as the bare ad plus the border size, so the ad fits
					// inside it.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAdHeight(false) + borderSize);
					// The border goes to the bottom when bit 0x10 of the anchor is clear and to
					// the top when it is set or when there is no position data.
					if (positionData != null && (positionData.anchor & 0x10) != 0x10) {
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layout.addView(adBorder, params);
					
					adBorder.setSoundEffectsEnabled(false);
					// A tap on the border raises the same remove-ads event as the button, so the
					// whole strip acts as the button.
					adBorder.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AdManager.fireOnRemoveAdButtonPressed(moduleIdentifier);
						}
					});
					
					removeAdsButtonIsAnimating = false;
					removeAdButton = new ImageView(Application.getInstance());
					removeAdButton.setImageResource(R.drawable.remove_ads_button);
					removeAdButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AdManager.fireOnRemoveAdButtonPressed(moduleIdentifier);
						}
					});
					params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (positionData != null && (positionData.anchor & 0x10) != 0x10) {
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					// The button goes to the left edge only when bits 4 and 1 of the anchor are
					// both clear; otherwise, or with no position data, it goes to the right.
					if (positionData != null && (positionData.anchor & 4) != 4 && (positionData.anchor & 1) != 1) {
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
					DisplayMetrics dm = new DisplayMetrics();
					Application.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Padding of 5 dp on each side, for example 10 px at density 2.0.
					int paddingSize = (int)(5.0f * dm.density);
					removeAdButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
					layout.addView(removeAdButton, params);
				}
				// The image follows the chosen ad type; the banner type and any other value fall
				// to the phone image.
				if (offlineBanner == null ){
					int resId;
					switch (adType) {
					case AD_TYPE_LEADERBOARD:
						resId = R.drawable.offline_banner_tablet;
						break;
						
					case AD_TYPE_TABLET:
						resId = R.drawable.offline_banner_fullsize;
						break;
						
					default:
						resId = R.drawable.offline_banner_phone;
						break;
					}
					
					RelativeLayout layout = (RelativeLayout)Application.getInstance().findViewById(R.id.layout);
					offlineBanner = new ImageView(Application.getInstance());
					offlineBanner.setImageResource(resId);
					offlineBanner.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// start external app to show offline banner URL
							Activity activity = (Activity)Application.getContext();
							// Hands the URL to whatever app handles ACTION_VIEW, such as a browser
							// or the store.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offlineBannerUrl)));
						}
					});
					
					layout.addView(offlineBanner, AdManager.setLayoutParams(offlineBanner, positionData));
				}
				if (offlineBanner != null) {
					if (visible) {
						offlineBanner.setVisibility(View.VISIBLE);
						offlineBanner.setClickable(true);
					} else {
						offlineBanner.setVisibility(View.GONE);
						offlineBanner.setClickable(false);
					}
				}
				
				if (adBorder != null) {
					if (visible) {
						adBorder.setVisibility(View.VISIBLE);
						adBorder.setClickable(true);
					} else {
						if (adView == null || adView.getVisibility() != View.VISIBLE) {
							adBorder.setVisibility(View.GONE);
							adBorder.setClickable(false);
						}
					}
				}
				
				if (removeAdButton != null) {
					if (visible) {
						removeAdButton.setVisibility(View.VISIBLE);
						removeAdButton.setClickable(true);
					} else {
						if (adView == null || adView.getVisibility() != View.VISIBLE) {
							removeAdButton.setVisibility(View.GONE);
							removeAdButton.setClickable(false);
							// Stops any spinner on the button when it is hidden.
							removeAdButton.clearAnimation();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Only changes the visibility of views that already exist; it never creates them, so before
	 * requestOfflineBanner has run it does nothing.
	 */
	public void setOfflineBannerVisibility(final boolean visible) {
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (offlineBanner != null) {
					if (visible) {
						offlineBanner.setVisibility(View.VISIBLE);
						offlineBanner.setClickable(true);
					} else {
						offlineBanner.setVisibility(View.GONE);
						offlineBanner.setClickable(false);
					}
				}
				
				if (adBorder != null) {
					if (visible) {
						adBorder.setVisibility(View.VISIBLE);
						adBorder.setClickable(true);
					} else {
						if (adView == null || adView.getVisibility() != View.VISIBLE) {
							adBorder.setVisibility(View.GONE);
							adBorder.setClickable(false);
						}
					}
				}
				
				if (removeAdButton != null) {
					if (visible) {
						removeAdButton.setVisibility(View.VISIBLE);
						removeAdButton.setClickable(true);
					} else {
						if (adView == null || adView.getVisibility() != View.VISIBLE) {
							stopRemoveAdButtonAnimation(false);
							removeAdButton.setVisibility(View.GONE);
							removeAdButton.setClickable(false);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Needs the remove-ads button to exist, which means the border is enabled and
	 * requestOfflineBanner has already run. The button is made unclickable while it spins so that
	 * it cannot be pressed twice.
	 */
	public void startRemoveAdButtonAnimation() {
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (!removeAdsButtonIsAnimating) {
					removeAdsButtonIsAnimating = true;
					
					removeAdButton.setClickable(false);
					removeAdButton.setImageResource(R.drawable.remove_ads_spinner);
					RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.INFINITE);
					anim.setInterpolator(new LinearInterpolator());
					// One full turn every 750 ms around the image centre, linear and repeated
					// without end.
					anim.setDuration(750);
					
					removeAdButton.startAnimation(anim);
				}
			}
		});
	}
	
	/**
	 * Acts only while the spinner is running. It restores the normal image and then either makes
	 * the button clickable again or hides it.
	 */
	public void stopRemoveAdButtonAnimation(final boolean reenableButton) {
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (removeAdsButtonIsAnimating) {
					removeAdButton.clearAnimation();
					removeAdButton.setImageResource(R.drawable.remove_ads_button);
					removeAdsButtonIsAnimating = false;
					if (!reenableButton) {
						removeAdButton.setVisibility(View.GONE);
					} else {
						removeAdButton.setClickable(true);
					}
				}
			}
		});
	}
	
	/* AdListener Callbacks */
	
	public void onAdClosed() {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdListener: onAdClosed()");
		}
		AdManager.fireOnDismissAd(moduleIdentifier);
	}
	
	/**
	 * Maps the SDK error codes to the manager's error types; any other code, such as an internal
	 * error, is reported as unknown.
	 */
	public void onAdFailedToLoad(int errorCode) {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdListener: onAdFailedToLoad() ErrorCode: " + errorCode);
		}
		AdTypes.AdErrors errorType = AdTypes.AdErrors.AD_ERROR_UNKNOWN; 
		if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
			errorType = AdTypes.AdErrors.AD_ERROR_NETWORK;
		} else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
			errorType = AdTypes.AdErrors.AD_ERROR_NO_FILL;
		} else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
			errorType = AdTypes.AdErrors.AD_ERROR_INVALID_REQUEST;
		}
		AdManager.fireOnFailedToReceiveAd(moduleIdentifier, errorType);
	}
	
	public void onAdLeftApplication() {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdListener: onAdLeftApplication()");
		}
		AdManager.fireOnLeaveApplication(moduleIdentifier);
	}
	
	/**
	 * Each callback forwards to the matching AdManager event with this module's identifier, so
	 * listeners can tell which module sent it.
	 */
	public void onAdLoaded() {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdListener: onAdLoaded()");
		}
		AdManager.fireOnReceiveAd(moduleIdentifier);
	}
	
	public void onAdOpened() {
		if (AdManager.enableLogs) {
			Log.i("AdManager", "AdListener: onAdOpened()");
		}
		AdManager.fireOnPresentAd(moduleIdentifier);
	}
}
