package com.hg.android.cocos2dx.moregames;

import android.webkit.WebView;

public interface MoreGamesActivityListener
{
  /**
   * is called when onCreate is called on the given Activity.
   * You have the chance to modify the webview.
   * @return true if you handled the loading, false to load the default page
   */
  boolean onCreate( WebView webView );

  /**
   * is called when the activity is destroyed. This is where you can clean up
   */
  void dispose();
  
  /**
   * the button which is added is clicked. The default will lead you back to the game activity and the normal game flow
   * @param activity
   * @return true if you handled the event, false otherwise
   */
  boolean onWebviewButton( MoreGamesWebActivity activity );
}
