package com.hg.android.cocos2dx.hgutil;

import android.view.View;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

/**
 * This class is used to manage ad-backends and integrates them with your game.
 * <br/>
 * Backends are created by class name and registered under an identifier. Calls made with that
 * identifier are forwarded to the backend, and the backend's callbacks are passed on to the native
 * side.
 */
public class AdManager {

    /**
     * Enable logs in this backend.
     */
    public static boolean enableLogs = false;

    /**
     * Container for all instances according to their identifier <b>String</b> . Objects of type
     * <b>AdBackend</b>.
     */
    private static HashMap<String, AdBackend> backends = new HashMap<String, AdBackend>();

    /**
     * The currently used Cocos2D-x scalefactor.
     */
    private static float cocos2dScaleFactor = 1.0f;

    public static final String TAG = "AdManager";

    /**
     * Creates the instance of the backend class we want to use.
     * 
     * @param name
     *            full classname of the backend
     * @return instance of the backend or null if instantiation didn't work
     */
    private static AdBackend createBackend ( String name )
    {
        AdBackend backend = null;
        Class< ? > classObject = null;
        try
        {
            classObject = Class.forName( name );
            backend = (AdBackend) classObject.newInstance();
        }
        catch ( InstantiationException e )
        {
            e.printStackTrace();
        }
        catch ( IllegalAccessException e )
        {
            e.printStackTrace();
        }
        catch ( ClassNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( ClassCastException e )
        {
            e.printStackTrace();
        }
        return backend;
    }

    /**
     * Disposes an AdManager instance and unloads the Ad.
     * 
     * @param identifier
     *            the identifier of the instance to dispose
     */
    public static void dispose ( String identifier )
    {
        AdBackend backend = backends.remove( identifier );
        if (backend != null)
        {
            backend.dispose();
        }
    }

    /**
     * Notifies of call of user-defined dismiss-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    public static void fireOnDismissAd ( String identifier )
    {
        jniFireOnDismissAd( identifier );
    }

    /**
     * Notifies of call of user-defined failed-to-receive-ad callback.
     * 
     * @param identifier
     *            string define in project data
     * @param error
     *            describes the error with one of the AD_ERROR_* types.
     */
    public static void fireOnFailedToReceiveAd ( String identifier, AdTypes.AdErrors error )
    {
        jniFireOnFailedToReceiveAd( identifier, error.ordinal() );
    }

    /**
     * Notifies of call of user-defined leave-application callback.
     * 
     * @param identifier
     *            string define in project data
     */
    public static void fireOnLeaveApplication ( String identifier )
    {
        jniFireOnLeaveApplication( identifier );
    }

    /**
     * Notifies of call of user-defined present-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    public static void fireOnPresentAd ( String identifier )
    {
        jniFireOnPresentAd( identifier );
    }

    /**
     * Notifies of call of user-defined receive-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    public static void fireOnReceiveAd ( String identifier )
    {
        jniFireOnReceiveAd( identifier );
    }

    /**
     * Notifies of call of user-defined remove-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    public static void fireOnRemoveAdButtonPressed ( String identifier )
    {
        jniFireOnRemoveAdButtonPressed( identifier );
    }

    /**
     * Returns the height of the loaded ad-banner.
     * 
     * @param identifier
     *            string defined in project data
     * @return height of ad, zero if not loaded
     */
    public static int getAdHeight ( String identifier )
    {
        int height = 0;
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            height = (int) Math.ceil( backend.getAdHeight() * Application.getInstance()
                    .getFixedSizeScale() );
        }
        return height;
    }

    /**
     * Returns the width of the loaded ad-banner.
     * 
     * @param identifier
     *            string defined in project data
     * @return width of ad, zero if not loaded
     */
    public static int getAdWidth ( String identifier )
    {
        int width = 0;
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            width = (int) Math.ceil( backend.getAdWidth() * Application.getInstance()
                    .getFixedSizeScale() );
        }
        return width;
    }

    /**
     * Returns the currently used cocos2d screen scalefactor.
     * 
     * @return the scale factor read from the backend data, 1.0 by default
     */
    public static float getCocos2DScreenScale ()
    {
        return cocos2dScaleFactor;
    }

    /**
     * Creates a new instance.
     * 
     * @param name
     *            full classname of the backend
     * @param identifier
     *            identifier
     * @param data
     *            data dictionary for the backend to initialize from
     */
    public static void init ( String name, String identifier, HashMap<String, String> data )
    {
        cocos2dScaleFactor = Utility.getFloatProperty(
                AdTypes.BACKEND_KEY_COCOS_SCALE_FACTOR, data, false, 1.0f );
        enableLogs = Utility.getBooleanProperty( AdTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, data, true,
                false );

        AdBackend backend = createBackend( name );
        if (backend != null)
        {
            backends.put( identifier, backend );
            backend.init( identifier, data );
        }
    }

    /**
     * Notifies of call of user-defined dismiss-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    private static native void jniFireOnDismissAd ( String identifier );

    /**
     * Notifies of call of user-defined failed-to-receive-ad callback.
     * 
     * @param identifier
     *            string define in project data
     * @param error
     *            describes the error with one of the AD_ERROR_* types.
     */
    private static native void jniFireOnFailedToReceiveAd ( String identifier, int error );

    /**
     * Notifies of call of user-defined leave-application callback.
     * 
     * @param identifier
     *            string define in project data
     */
    private static native void jniFireOnLeaveApplication ( String identifier );

    /**
     * Notifies of call of user-defined present-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    private static native void jniFireOnPresentAd ( String identifier );

    /**
     * Notifies of call of user-defined receive-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    private static native void jniFireOnReceiveAd ( String identifier );

    /**
     * Notifies of call of user-defined remove-ad callback.
     * 
     * @param identifier
     *            string define in project data
     */
    private static native void jniFireOnRemoveAdButtonPressed ( String identifier );

    /**
     * Requests an ad to load.
     * 
     * @param identifier
     *            string defined in project data
     */
    public static void requestAd ( String identifier )
    {
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            backend.requestAd();
        }
    }

    /**
     * Requests an offline banner.
     * 
     * @param identifier
     *            string defined in project data
     * @param scale
     *            if banner should be scaled for high pixel-density displays
     */
    public static void requestOfflineBanner ( String identifier, boolean scale )
    {
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            backend.requestOfflineBanner( scale );
        }
    }

    /**
     * Shows or hides the ad banner of the given backend.
     * 
     * @param identifier
     *            the managed identifier for the view
     * @param visible
     *            whether the ad should be visible
     */
    public static void setAdVisibility ( String identifier, boolean visible )
    {
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            backend.setAdVisibility( visible );
        }
    }

    /**
     * Create a new {@link RelativeLayout.LayoutParams} general parameters for a view by the
     * frame-data provided.
     * 
     * @param view
     *            which receives the margins as padding
     * @param position
     *            data describing how the frames rect gets interpreted
     * @return the layout params
     */
    public static RelativeLayout.LayoutParams setLayoutParams ( View view, PositionData position )
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

        if (position == null)
        {
            // use a "top," "center" rule by default.
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );

            return layoutParams;
        }

        if ((position.anchor & AdTypes.ANCHOR_LEFT) == AdTypes.ANCHOR_LEFT)
        {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
        }
        else if ((position.anchor & AdTypes.ANCHOR_RIGHT) == AdTypes.ANCHOR_RIGHT)
        {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        }
        else
        {
            // default behavior is centered.
            layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
        }

        if ((position.anchor & AdTypes.ANCHOR_TOP) == AdTypes.ANCHOR_TOP)
        {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
        }
        else if ((position.anchor & AdTypes.ANCHOR_BOTTOM) == AdTypes.ANCHOR_BOTTOM)
        {
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        }
        else
        {
            // default behavior is centered.
            layoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
        }

        view.setPadding( position.marginLeft, position.marginTop, position.marginRight,
                position.marginBottom );

        return layoutParams;
    }

    /**
     * Sets offline banner visible.
     * 
     * @param identifier
     *            string defined in project data
     * @param visible
     *            whether the offline banner should be visible
     */
    public static void setOfflineBannerVisibility ( String identifier, boolean visible )
    {
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            backend.setOfflineBannerVisibility( visible );
        }
    }

    /**
     * Starts the remove-ad-button animation.
     * 
     * @param identifier
     *            string defined in project data
     */
    public static void startRemoveAdButtonAnimation ( String identifier )
    {
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            backend.startRemoveAdButtonAnimation();
        }
    }

    /**
     * Stops the remove-ad-button animation.
     * 
     * @param identifier
     *            string defined in project data
     * @param animated
     *            if the hiding of the remove button icon should be animated.
     */
    public static void stopRemoveAdButtonAnimation ( String identifier, boolean animated )
    {
        AdBackend backend = backends.get( identifier );
        if (backend != null)
        {
            backend.stopRemoveAdButtonAnimation( animated );
        }
    }

    /**
     * Convenient class to pack all position-related data into one entity.
     */
    public static class PositionData
    {
        /**
         * Value representing the anchor position where the frame was taken.
         */
        public int anchor;

        /**
         * Positive bottom margin of the ad.
         */
        public int marginBottom;

        /**
         * Positive left margin of the ad.
         */
        public int marginLeft;

        /**
         * Positive right margin of the ad.
         */
        public int marginRight;

        /**
         * Positive top margin of the ad.
         */
        public int marginTop;

        /**
         * Positive x border.
         */
        public int borderX;

        /**
         * Positive y border.
         */
        public int borderY;

        /**
         * Creates a new instance; all margins and borders are multiplied by the scale factor.
         */
        public PositionData( int anchor, int left, int top, int right, int bottom, int borderX,
                int borderY )
        {
            this.anchor = anchor;
            marginLeft = (int) ( left * cocos2dScaleFactor );
            marginTop = (int) ( top * cocos2dScaleFactor );
            marginRight = (int) ( right * cocos2dScaleFactor );
            marginBottom = (int) ( bottom * cocos2dScaleFactor );

            this.borderX = (int) ( borderX * cocos2dScaleFactor );
            this.borderY = (int) ( borderY * cocos2dScaleFactor );
        }

        @Override
        public String toString ()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append( "Anchor: " ).append( anchor );
            buffer.append( " Margin L/R" ).append( marginLeft ).append( "/" ).append( marginRight );
            buffer.append( " Margin T/B" ).append( marginTop ).append( "/" ).append( marginBottom );
            buffer.append( " Border X/Y" ).append( borderX ).append( "/" ).append( borderY );
            return buffer.toString();
        }
    }
}
