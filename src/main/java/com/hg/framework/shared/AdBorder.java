/*
 * Builds and manages a banner ad container: a RelativeLayout holding an offline placeholder image,
 * an optional remove-ads button and, once supplied, the live ad view, all anchored to an edge or
 * the center of the screen. The constructor works out the container size from the requested banner
 * size, optional border and display density, picks alignment rules from the anchor string, adds
 * the child views and hands the container to FrameworkWrapper, hidden. Callers then attach the
 * network view with setAdView and report results with adReceived or adFailed, which hide or show
 * the placeholder. Between start and stop calls the remove-ads button shows a spinning image;
 * button and border taps go to AdManager with the module identifier.
 */
package com.hg.framework.shared;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.framework.AdManager;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.R;

import java.util.ArrayList;
import java.util.Locale;

public class AdBorder
{
   /**
    * Parsed as hex ARGB, so this default is opaque black.
    */
   public static final String DEFAULT_BORDER_COLOR      = "FF000000";
   public static final int DEFAULT_BORDER_SIZE   = 16;
   public static final String DEFAULT_ANCHOR   = "top|center";
   public static final String DEFAULT_OFFLINE_BANNER_URL = "http://www.game-studio.example";

   /**
    * Candidate placeholder sizes in dp, filled once by the first constructor and shared by every
    * instance.
    */
   private static ArrayList< Point > sBannerDimensions = null;

   private String mOfflineBannerUrl;

   private RelativeLayout mRootLayout;
   private View mAdView;
   private ImageView mOfflineBanner;
   private ImageView mRemoveAdButton;
   /**
    * Unscaled copy of the requested banner size, taken before the constructor overwrites the
    * caller's size with pixel values.
    */
   private Point mBannerSize;
   private int mHorizontalAlignment;
   private int mVerticalAlignment;
   private boolean mBorderEnabled;
   private boolean mRemoveAdsButtonIsAnimating;
   private String mModuleIdentifier;

   public AdBorder( Context context, Point size, String borderAnchor, String borderColor, int borderSize, String offlineBannerURL, String moduleIdentifier, boolean useRemoveAdButton )
   {
      // Order matters: getOfflineBannerImage falls back to element 0, and on equal distance it
      // keeps the earlier entry.
      if( sBannerDimensions == null )
      {
         // create list of possible banner dimensions -> the first, smallest element is the fallback banner image
         sBannerDimensions = new ArrayList< Point >();
         sBannerDimensions.add( new Point( 320, 50 ) );
         sBannerDimensions.add( new Point( 468, 60 ) );
         sBannerDimensions.add( new Point( 728, 90 ) );
      }

      mModuleIdentifier = moduleIdentifier;
      mBannerSize = new Point(size);

      DisplayMetrics d = FrameworkWrapper.getDisplayMetrics();
      Activity activity = FrameworkWrapper.getActivity();
      // With a border the container spans the full screen width and the border height is added to
      // the banner height before scaling; for example size 320x50, border 16 and density 2 give
      // widthPixels x 132, while without a border the same size gives 640x100.
      if(borderSize > 0)
      {
         size.x = d.widthPixels;
         size.y = (int) ((size.y + borderSize) * d.density);

         mBorderEnabled = true;
      }
      else
      {
         size.x = (int) (size.x * d.density);
         size.y = (int) (size.y * d.density);

         mBorderEnabled = false;
      }

      // Matching is by substring, so "top|center" yields top vertically and center horizontally,
      // and "left" wins over "right" if both appear.
      borderAnchor  = borderAnchor.toLowerCase(Locale.US);
      if(borderAnchor.contains("left"))
      {
         mHorizontalAlignment = RelativeLayout.ALIGN_PARENT_LEFT;
      }
      else if(borderAnchor.contains("right"))
      {
         mHorizontalAlignment = RelativeLayout.ALIGN_PARENT_RIGHT;
      }
      else
      {
         mHorizontalAlignment = RelativeLayout.CENTER_HORIZONTAL;
      }

      if(borderAnchor.contains("top"))
      {
         mVerticalAlignment = RelativeLayout.ALIGN_PARENT_TOP;
      }
      else if(borderAnchor.contains("bottom"))
      {
         mVerticalAlignment = RelativeLayout.ALIGN_PARENT_BOTTOM;
      }
      else
      {
         mVerticalAlignment = RelativeLayout.CENTER_VERTICAL;
      }

      // Density 2 gives a 10 px pad with a border and 40 px without.
      int buttonPadding;
      if( mBorderEnabled )
      {
         buttonPadding = (int) (5 * d.density);
      }
      else
      {
         buttonPadding = (int) (20 * d.density);
      }
      Drawable removeAdButtonImage = activity.getResources().getDrawable( R.drawable.remove_ads_button );
      int removeAdsButtonWidth = removeAdButtonImage.getIntrinsicWidth() + buttonPadding;

      // A centered container grows by the button width on both sides, so the centered banner stays
      // in the middle and the button placed to its right still fits.
      if( mHorizontalAlignment == RelativeLayout.CENTER_HORIZONTAL )
      {
         removeAdsButtonWidth *= 2;
      }

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( size.x + removeAdsButtonWidth, size.y );
      layoutParams.addRule( mHorizontalAlignment );
      layoutParams.addRule( mVerticalAlignment );

      mRootLayout = new RelativeLayout( context );
      if( borderSize > 0 )
      {
         // An optional "0x" prefix is stripped; parsing as long lets values above 7FFFFFFF parse,
         // and the int cast keeps the ARGB bits, e.g. FF000000 becomes -16777216.
         mRootLayout.setBackgroundColor((int) Long.parseLong(borderColor.replace("0x", ""), 16));
         // With a border, a tap anywhere on the border counts as a remove-ads press, the same as
         // the button.
         mRootLayout.setOnClickListener( new View.OnClickListener()
         {
            @Override
            public void onClick( View v )
            {
               AdManager.fireOnPressRemoveAdButton(mModuleIdentifier);
            }
         } );
      }
      mRootLayout.setLayoutParams( layoutParams );
      // The container starts hidden until setVisible(true) is called.
      mRootLayout.setVisibility( View.GONE );

      if( useRemoveAdButton )
      {
         mRemoveAdsButtonIsAnimating = false;
         mRemoveAdButton = new ImageView( activity );
         mRemoveAdButton.setImageDrawable( removeAdButtonImage );
         mRemoveAdButton.setOnClickListener( new View.OnClickListener()
         {
            @Override
            public void onClick( View v )
            {
               AdManager.fireOnPressRemoveAdButton(mModuleIdentifier);
            }
         } );
      }

      // In border mode the button sits in the container corner opposite the horizontal anchor
      // (left for a right anchor, otherwise right) and on the anchored vertical edge; it is added
      // before the placeholder, and setAdView later brings it to the front.
      if( mBorderEnabled && useRemoveAdButton)
      {
         layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
         if( mVerticalAlignment == RelativeLayout.ALIGN_PARENT_BOTTOM )
         {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
         }
         else
         {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
         }
         if( mHorizontalAlignment == RelativeLayout.ALIGN_PARENT_RIGHT )
         {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
         }
         else
         {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
         }
         mRemoveAdButton.setPadding( buttonPadding, buttonPadding, buttonPadding, buttonPadding );
         mRootLayout.addView( mRemoveAdButton, layoutParams );
      }

      // A null URL falls back to the default link opened on tap.
      mOfflineBannerUrl = offlineBannerURL != null ? offlineBannerURL : DEFAULT_OFFLINE_BANNER_URL;
      mOfflineBanner = new ImageView( activity );
      mOfflineBanner.setId( R.id.adlayout ); // the remove ad button is positioned relative to this id
      Drawable offlineBannerDrawable = getOfflineBannerImage();
      // When no drawable matches, the placeholder stays as an empty but still clickable view.
      if( offlineBannerDrawable != null )
      {
         mOfflineBanner.setImageDrawable( offlineBannerDrawable );
      }
      mOfflineBanner.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View v )
         {
            FrameworkWrapper.openURL( mOfflineBannerUrl );
         }
      } );
      mRootLayout.addView( mOfflineBanner, getBannerPosition() );
      
      // Without a border the button is laid out beside the placeholder by its id, which is why it
      // must be added after the placeholder; padding goes only on the side facing away from the
      // anchored vertical edge and on the outer horizontal side.
      if( !mBorderEnabled && useRemoveAdButton)
      {
         int t = 0, b = 0, l = 0, r = 0;
         layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
         if( mVerticalAlignment == RelativeLayout.ALIGN_PARENT_BOTTOM )
         {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            t = buttonPadding;
         }
         else
         {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            b = buttonPadding;
         }
         if( mHorizontalAlignment == RelativeLayout.ALIGN_PARENT_RIGHT )
         {
            layoutParams.addRule( RelativeLayout.LEFT_OF, mOfflineBanner.getId() );
            l = buttonPadding;
         }
         else
         {
            layoutParams.addRule( RelativeLayout.RIGHT_OF, mOfflineBanner.getId() );
            r = buttonPadding;
         }
         mRemoveAdButton.setPadding( l, t, r, b );
         mRootLayout.addView( mRemoveAdButton, layoutParams );
      }
      
      FrameworkWrapper.addView( mRootLayout );
   }

   public void setVisible( boolean visible )
   {
      if( visible )
      {
         mRootLayout.setVisibility( View.VISIBLE );
      }
      else
      {
         mRootLayout.setVisibility( View.GONE );
      }
   }

   public boolean isVisible()
   {
      return mRootLayout.getVisibility() == View.VISIBLE;
   }

   /**
    * Replaces any previous ad view, adds the new one at the same position as the placeholder, and
    * re-raises the button so the ad does not cover it; passing null just removes the current view.
    */
   public void setAdView( View adView )
   {
      if( mAdView != null )
      {
         mRootLayout.removeView( mAdView );
      }

      mAdView = adView;

      if( mAdView != null )
      {
         mRootLayout.addView( mAdView, getBannerPosition() );
         if( mRemoveAdButton != null )
         {
            mRootLayout.bringChildToFront( mRemoveAdButton );
         }
      }
   }

   /**
    * INVISIBLE rather than GONE keeps the placeholder's layout space, so a button positioned
    * beside it by id stays in place.
    */
   public void adReceived()
   {
      if( mOfflineBanner != null )
      {
         mOfflineBanner.setVisibility( View.INVISIBLE );
      }
   }

   public void adFailed()
   {
      if( mOfflineBanner != null )
      {
         mOfflineBanner.setVisibility( View.VISIBLE );
      }
   }

   public void startRemoveAdButtonAnimation()
   {
      // Does nothing if there is no button, it is already spinning, or it was hidden by
      // stopRemoveAdButtonAnimation(false).
      if( mRemoveAdButton != null && !mRemoveAdsButtonIsAnimating && mRemoveAdButton.getVisibility() != View.INVISIBLE )
      {
         mRemoveAdsButtonIsAnimating = true;
         // Taps are disabled while spinning and re-enabled only by
         // stopRemoveAdButtonAnimation(true).
         mRemoveAdButton.setClickable( false );
         mRemoveAdButton.setImageResource( R.drawable.remove_ads_spinner );
         float px = 0.5f;
         float py = 0.5f;
         int pl = mRemoveAdButton.getPaddingLeft();
         int pr = mRemoveAdButton.getPaddingRight();
         // Uneven padding moves the pivot to the center of the image area; for example width 100
         // with left pad 40 and right pad 0 gives (100 + 40) / 200 = 0.7, the middle of the
         // 40..100 content span.
         if( pl != pr )
         {
            int w = mRemoveAdButton.getWidth();
            px = (float)(w - pr + pl) / (w * 2.f);
         }
         int pt = mRemoveAdButton.getPaddingTop();
         int pb = mRemoveAdButton.getPaddingBottom();
         if( pt != pb )
         {
            int h = mRemoveAdButton.getHeight();
            py = (float)(h - pb + pt) / (h * 2.f);
         }
         // One full turn every 750 ms at constant speed, repeating until cleared.
         RotateAnimation rotation = new RotateAnimation( 0.f, 360.f, RotateAnimation.RELATIVE_TO_SELF, px, RotateAnimation.RELATIVE_TO_SELF, py );
         rotation.setRepeatCount( Animation.INFINITE );
         rotation.setRepeatMode( Animation.RESTART );
         rotation.setInterpolator( new LinearInterpolator() );
         rotation.setDuration( 750 );
         mRemoveAdButton.startAnimation( rotation );
      }
   }

   public void stopRemoveAdButtonAnimation( boolean clickable )
   {
      if( mRemoveAdButton != null && mRemoveAdsButtonIsAnimating )
      {
         mRemoveAdsButtonIsAnimating = false;
         mRemoveAdButton.clearAnimation();
         mRemoveAdButton.setImageResource( R.drawable.remove_ads_button );
         // false hides the button but keeps its space; true makes it tappable again.
         if( !clickable )
         {
            mRemoveAdButton.setVisibility( View.INVISIBLE );
         }
         else
         {
            mRemoveAdButton.setClickable( true );
         }
      }
   }

   public void removeFromSuperView()
   {
      FrameworkWrapper.removeView( mRootLayout );
   }

   /**
    * With a border the banner wraps its content; otherwise it gets the original dp size scaled by
    * density, and in both cases it uses the container's alignment rules.
    */
   private RelativeLayout.LayoutParams getBannerPosition()
   {
      DisplayMetrics d = FrameworkWrapper.getDisplayMetrics();
      final int w, h;
      if( mBorderEnabled )
      {
         w = RelativeLayout.LayoutParams.WRAP_CONTENT;
         h = RelativeLayout.LayoutParams.WRAP_CONTENT;
      }
      else
      {
         w = (int) (mBannerSize.x * d.density);
         h = (int) (mBannerSize.y * d.density);
      }
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( w, h );
      layoutParams.addRule( mHorizontalAlignment );
      layoutParams.addRule( mVerticalAlignment );
      return layoutParams;
   }

   /**
    * Picks the listed size with the smallest summed width and height distance from the requested
    * size; for 300x250 the distances are 220, 358 and 588, so 320x50 is chosen and
    * "offline_banner_320x50" is looked up.
    */
   private Drawable getOfflineBannerImage()
   {
      Resources resources = FrameworkWrapper.getActivity().getResources();

      // search for matching dimensions
      Point foundDims = null;
      // Any listed size beats this start value unless its distance reaches a million dp, in which
      // case the first entry is used below.
      int lowestImpact = 1000000; // ensure we will use any banner image, so use a very big value initially
      int count = sBannerDimensions.size();
      for( int i = 0; i < count; ++i )
      {
         Point d = sBannerDimensions.get( i );
         int dim = Math.abs( d.x - mBannerSize.x ) + Math.abs( d.y - mBannerSize.y ); // compute "diff to original dims"
         if( dim < lowestImpact )
         {
            foundDims = d;
            lowestImpact = dim;
            // An exact match cannot be beaten, so the search stops early.
            if( dim == 0 )
            {
               break;
            }
         }
      }

      if( foundDims == null )
      {
         foundDims = sBannerDimensions.get(0);
      }

      // if matching image exists return it
      String bannerId = "offline_banner_" + foundDims.x + "x" + foundDims.y;

      String packageName = FrameworkWrapper.getPackageName();
      int bannerImage = resources.getIdentifier( bannerId, "drawable", packageName );
      // getIdentifier returns 0 when no drawable of that name exists in the package.
      if( bannerImage <= 0 )
      { // resource not found -> nothing to return, sorry
         return null;
      }
      else
      { // found a matching banner
         return resources.getDrawable( bannerImage );
      }
   }
}
