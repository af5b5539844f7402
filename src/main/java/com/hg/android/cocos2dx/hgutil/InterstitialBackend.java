/*
 * Defines what an interstitial backend offers: setup from a module id and string config, a
 * readiness check, and request, show and teardown calls.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public interface InterstitialBackend {
    void init(String moduleIdentifier, HashMap<String, String> config);
    void dispose();

    boolean isInterstitialReady();
    void requestInterstitial();
    void showInterstitial();
    
    void postInit();
}
