package com.hg.android.cocos2dx.moregames;

import android.webkit.WebView;

import com.hg.android.cocos2dx.hgext.Main;

/**
 * the listener defines what to do in a normal way
 */
public class MGListener implements MoreGamesActivityListener {

  @Override
  public boolean onCreate( WebView pWebView ) {
    return false;
  }

  @Override
  public boolean onWebviewButton( MoreGamesWebActivity pActivity ) {
    Main.getInstance().setRequestedOrientation( Main.gameOrientation );
    Main.switchActivity( Main.gameActivityClass );
    return true; // event handled
  }

  @Override
  public void dispose() {
    // nothing to clean up, we have allocated no resources
  }
}
