/*
 * Builds and owns the banner area for one ad: a hidden RelativeLayout added to the activity view.
 * It holds a fallback image, the ad network's view once set, and an optional remove-ad button.
 * With a positive borderHeight the container spans the screen width in a solid color and the
 * button sits at its edge; otherwise the container wraps the banner and the button sits beside it.
 * setVisible shows the container, setAdView swaps in the ad view, and remove-ad presses call
 * AdManager.fireOnPressRemoveAdButton with adId.
 */
package com.hg.framework.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.core.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class manages the ad banner as a border in case of a full width banner
 * or as a view in case of a normal banner.
 */
public class AdBorder {
	
	private RelativeLayout container;
	private ImageView removeButton;
	private String adId;

	private ImageView offlineBanner;
	private View adView;
	private boolean removeButtonAnimating;
	/**
	 * Unscaled copy of the requested size, read by createAdLayoutParams and findOfflineBanner; the
	 * constructor scales the caller's Point to pixels for the container itself.
	 */
	private Point adSize;
	private boolean fullWidth;

	private String clickUrl;

	private int horizontalAlign;
	private int verticalAlign;
	
	// stores all standard banner sizes supported by the
	// offline_banner feature
	private static ArrayList standardBannerSizes;

	public AdBorder(Context context, Point adSize, String alignment, String borderColor, int borderHeight, String borderUrl, String adId, boolean removeAdButton, boolean blockTouches) {
		// Filled once on first construction and shared by all instances.
		if (standardBannerSizes == null) {
			standardBannerSizes = new ArrayList();
			standardBannerSizes.add(new Point(320, 50));
			standardBannerSizes.add(new Point(468, 60));
			standardBannerSizes.add(new Point(728, 90));
		}

		this.adId = adId;
		this.adSize = new Point(adSize);

		DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
		Context activity = FrameworkWrapper.getActivity();

		// Example with density 2 and adSize 320x50: borderHeight 10 makes the container the screen
		// width and (50 + 10) * 2 = 120 px tall, while borderHeight 0 gives 640x100 px.
		if (borderHeight > 0) {
			// keep the full width of the device
			adSize.x = metrics.widthPixels;
			adSize.y = (int) ((adSize.y + borderHeight) * metrics.density);
			
			fullWidth = true;
		} else {
			adSize.x *= metrics.density;
			adSize.y *= metrics.density;

			fullWidth = false;
		}

		// Matched as case-insensitive substrings, so "TopLeft" gives left and top; a string with
		// no word for an axis centers on that axis.
		String lowerAlignment = alignment.toLowerCase(Locale.US);
		if (lowerAlignment.contains("left")) {
			horizontalAlign = RelativeLayout.ALIGN_PARENT_LEFT;
		} else if (lowerAlignment.contains("right")) {
			horizontalAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else {
			horizontalAlign = RelativeLayout.CENTER_HORIZONTAL;
		}
		if (lowerAlignment.contains("top")) {
			verticalAlign = RelativeLayout.ALIGN_PARENT_TOP;
		} else if (lowerAlignment.contains("bottom")) {
			verticalAlign = RelativeLayout.ALIGN_PARENT_BOTTOM;
		} else {
			verticalAlign = RelativeLayout.CENTER_VERTICAL;
		}

		// get amount of padding to use
		int padding = (int) ((fullWidth ? 5.0f : 20.0f) * metrics.density);

		// get size of remove ad button as offset of the ad banners
		Resources resources = activity.getResources();
		Drawable drawable = resources.getDrawable(R.drawable.remove_ad_button);
		int removeAdButtonSize = padding + drawable.getIntrinsicWidth();
		// Unless it is full width, a centered container is widened on both sides by the button size so the banner stays
		// centered; an edge-aligned one is widened on one side only. For example, with a 40 px
		// padding and a 60 px drawable the size is 100 px, so a centered 640 px banner needs 840
		// px.
		int xOffset = fullWidth ? 0 : (horizontalAlign == RelativeLayout.CENTER_HORIZONTAL ? removeAdButtonSize * 2 : removeAdButtonSize);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adSize.x + xOffset, adSize.y);
		layoutParams.addRule(horizontalAlign);
		layoutParams.addRule(verticalAlign);

		this.container = new RelativeLayout(context);
		// add tap handler for ad area if this is a fullWidth ad
		if (borderHeight > 0) {
			// The color is read as hex after dropping "0x" and narrowed to an int ARGB value, so
			// "0xFF000000" is opaque black.
			container.setBackgroundColor((int) Long.parseLong(borderColor.replace("0x", ""), 16));

			// Without blocking, a tap anywhere on the border counts as a remove-ad press; with
			// blocking, all touch and hover events are consumed so nothing behind the border
			// receives them.
			if (!blockTouches) {
				container.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						AdManager.fireOnPressRemoveAdButton(AdBorder.this.adId);
					}
				});
			} else {
				container.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						return true;
					}
				});
				container.setOnHoverListener(new View.OnHoverListener() {
					public boolean onHover(View view, MotionEvent motionEvent) {
						return true;
					}
				});
			}
		}
		container.setLayoutParams(layoutParams);
		container.setVisibility(View.GONE);

		// create remove ad button
		if (removeAdButton) {
			removeButtonAnimating = false;
			this.removeButton = new ImageView(activity);
			removeButton.setImageDrawable(drawable);
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AdManager.fireOnPressRemoveAdButton(AdBorder.this.adId);
				}
			});
		}

		if (fullWidth) {
			// add remove ad button
			if (removeAdButton) {
				RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// In full-width mode the button takes the corner opposite the horizontal
				// alignment, on the top edge unless the banner sits at the bottom.
				if (verticalAlign == RelativeLayout.ALIGN_PARENT_BOTTOM) {
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				
				if (horizontalAlign == RelativeLayout.ALIGN_PARENT_RIGHT) {
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else {
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}

				removeButton.setPadding(padding, padding, padding, padding);
				container.addView(removeButton, buttonLayoutParams);
			}
		}

		if (borderUrl == null) {
			borderUrl = "https://games.example/android";
		}
		this.clickUrl = borderUrl;
		
		offlineBanner = new ImageView(activity);
		offlineBanner.setId(R.id.offline_banner);
		Drawable bannerDrawable = findOfflineBanner();
		// The image is added even when no drawable matches, because the non-full-width button is
		// anchored to its id.
		if (bannerDrawable != null) offlineBanner.setImageDrawable(bannerDrawable);

		// add ad banner
		RelativeLayout.LayoutParams bannerLayoutParams = createAdLayoutParams();
		container.addView(offlineBanner, bannerLayoutParams);

		if (!fullWidth) {
			// add remove ad button
			if (removeAdButton) {
				RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int left = 0;
				int top = 0;
				int right = 0;
				int bottom = 0;
				
				if (verticalAlign == RelativeLayout.ALIGN_PARENT_BOTTOM) {
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					top = padding;
				} else {
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					bottom = padding;
				}

				if (horizontalAlign == RelativeLayout.ALIGN_PARENT_RIGHT) {
					// The button sits to the left of the fallback image for right-aligned banners
					// and to its right otherwise, padded only on the side facing the banner and on
					// the vertical side away from the screen edge.
					buttonLayoutParams.addRule(RelativeLayout.LEFT_OF, offlineBanner.getId());
					left = padding;
				} else {
					buttonLayoutParams.addRule(RelativeLayout.RIGHT_OF, offlineBanner.getId());
					right = padding;
				}

				removeButton.setPadding(left, top, right, bottom);
				container.addView(removeButton, buttonLayoutParams);
			}
		}

		FrameworkWrapper.addView(container);
	}

	/**
	 * Full-width banners wrap their content; otherwise the unscaled size becomes pixels, for
	 * example 320x50 at density 2 becomes 640x100.
	 */
	private RelativeLayout.LayoutParams createAdLayoutParams() {
		int width;
		int height;

		DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();

		if (fullWidth) {
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			width = (int)(adSize.x * metrics.density);
			height = (int)(adSize.y * metrics.density);
		}

		RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(width, height);
		result.addRule(horizontalAlign);
		result.addRule(verticalAlign);
		return result;
	}

	/**
	 * Picks the standard size with the smallest sum of width and height differences and loads
	 * drawable offline_banner_WxH; for 300x250 the sums are 220, 358 and 588, so
	 * offline_banner_320x50 is used.
	 */
	private Drawable findOfflineBanner() {
		Context activity = FrameworkWrapper.getActivity();
		Resources r = activity.getResources();
		Point closestSize = null;
		int closestDiff = 1000000;
		int size = standardBannerSizes.size();
		for (int i = 0; i < size; ++i) {
			Point p = (Point)standardBannerSizes.get(i);
			int currentDiff = Math.abs(p.x - adSize.x) + Math.abs(p.y - adSize.y);
			if (currentDiff < closestDiff) {
				closestDiff = currentDiff;
				closestSize = p;
				
				if (closestDiff == 0) {
					// we are as close as possible, no need to continue
					break;
				}
			}
		}
		
		if (closestSize == null) {
			closestSize = (Point)standardBannerSizes.get(0);
		}
		
		String drawableName = "offline_banner_" + closestSize.x + "x" + closestSize.y;
		int drawableId = r.getIdentifier(drawableName, "drawable", FrameworkWrapper.getPackageName());
		Drawable result;
		// getIdentifier returns 0 if no such resource exists
		if (drawableId != 0) {
			result = r.getDrawable(drawableId);
		} else {
			result = null;
		}
		return result;
	}
	
	public void adFailed() {
		if (offlineBanner != null) {
			offlineBanner.setVisibility(View.VISIBLE);
		}
	}

	public void adReceived() {
		// INVISIBLE rather than GONE keeps the image's space, so a button anchored beside it stays
		// in place.
		if (offlineBanner != null) offlineBanner.setVisibility(View.INVISIBLE);
	}
	
	public boolean isVisible() {
		return container.getVisibility() == View.VISIBLE;
	}

	public void removeFromSuperView() {
		FrameworkWrapper.removeView(container);
	}
	
	public void setAdView(View view) {
		if (this.adView != null) {
			container.removeView(this.adView);
		}
		this.adView = view;
		if (this.adView != null) {
			container.addView(adView, createAdLayoutParams());
			
			if (removeButton != null) {
				// The ad view is added last and would cover the button, so the button is raised
				// again.
				container.bringChildToFront(removeButton);
			}
		}
		
		if (adView == null && offlineBanner != null) offlineBanner.setVisibility(View.VISIBLE);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	public void startRemoveAdButtonAnimation() {
		if (removeButton == null) return;
		if (removeButtonAnimating) return;
		// no animation required if remove ad button is invisible
		if (removeButton.getVisibility() == View.INVISIBLE) return;
		
		// Clicks stay disabled while the button spins; stopRemoveAdButtonAnimation re-enables them
		// only when the button stays visible.
		removeButtonAnimating = true;
		removeButton.setClickable(false);
		
		// change button image to mask
		removeButton.setImageResource(R.drawable.remove_ad_button_mask);

		// get rotation center based on padding
		float scaleX = 0.5f;
		// The pivot is the middle of the image inside the padding: with width 100, left 0 and
		// right 40 it is (100 - 40 + 0) / 200 = 0.3, the center of the 60 px image area.
		int left = removeButton.getPaddingLeft();
		int right = removeButton.getPaddingRight();
		if (left != right) {
			int width = removeButton.getWidth();
			scaleX = (width - right + left) / (2 * (float)width);
		}

		float scaleY = 0.5f;
		int top = removeButton.getPaddingTop();
		int bottom = removeButton.getPaddingBottom();
		if (top != bottom) {
			int height = removeButton.getHeight();
			scaleY = (height - bottom + top) / (2 * (float)height);
		}

		Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, scaleX, Animation.RELATIVE_TO_SELF, scaleY);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setInterpolator(new LinearInterpolator());
		// One turn every 750 ms at constant speed, repeated until clearAnimation.
		rotation.setDuration(750);

		removeButton.startAnimation(rotation);
	}
	
	public void stopRemoveAdButtonAnimation(boolean visible) {
		if (removeButton == null) return;
		if (!removeButtonAnimating) return;
		
		removeButtonAnimating = false;
		removeButton.clearAnimation();

		// restore button image
		removeButton.setImageResource(R.drawable.remove_ad_button);

		if (!visible) {
			removeButton.setVisibility(View.INVISIBLE);
		} else {
			removeButton.setClickable(true);
		}
	}
}
