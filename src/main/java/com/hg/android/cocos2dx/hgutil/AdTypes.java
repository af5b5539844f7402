package com.hg.android.cocos2dx.hgutil;

/**
 * Collects all static values needed to call from within the Cocos2d-x engine itself.
 */
public class AdTypes {

    /**
     * Error codes hurled in the failed to receive ad callback.
     */
    public enum AdErrors {
        AD_ERROR_NO_ERROR,
        AD_ERROR_NO_IDENTIFIER,
        AD_ERROR_NETWORK,
        AD_ERROR_NO_FILL,
        AD_ERROR_INVALID_REQUEST,
        AD_ERROR_UNKNOWN
    }

    /**
     * Different types of ads you can define.
     */
    public enum AdType {
        AD_TYPE_BANNER,
        AD_TYPE_TABLET,
        AD_TYPE_LEADERBOARD
    }

    /**
     * The following six properties define the anchor for the frame.
     */
    public static final int ANCHOR_HCENTER = 1;
    public static final int ANCHOR_VCENTER = 2;
    public static final int ANCHOR_LEFT = 4; // vertical center of left edge
    public static final int ANCHOR_RIGHT = 8; // vertical center of right edge
    public static final int ANCHOR_TOP = 16;
    public static final int ANCHOR_BOTTOM = 32;

    /**
     * Key to read the scalefactor from.
     */
    public static final String BACKEND_KEY_COCOS_SCALE_FACTOR = "admanager.internal.cocos2d.scalefactor";

    /**
     * Logs of the backend are logged if set to true.
     */
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "admanager.debug.logs";

    /**
     * Key to read the URL for the offline banner from.
     */
    public static final String BACKEND_KEY_OFFLINE_BANNER_URL = "admanager.offlinebanner.url";

}
