/*
 * Shared constants. Request types and image request types reuse 0 to 2 as separate number spaces,
 * and SocialGamingManager.init reads its debug-log flag under the key below.
 */
package com.hg.android.cocos2dx.hgutil;

public class SocialGamingTypes {
    public static final int REQUEST_TYPE_UNKNOWN = 0;
    public static final int REQUEST_TYPE_GIFT = 1;
    public static final int REQUEST_TYPE_WISH = 2;
    public static final int IMAGE_REQUEST_PLAYER_AVATAR = 0;
    public static final int IMAGE_REQUEST_QUEST_ICON = 1;
    public static final int IMAGE_REQUEST_QUEST_BANNER = 2;

    static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "socialgamingmanager.debug.enable.logs";
}
