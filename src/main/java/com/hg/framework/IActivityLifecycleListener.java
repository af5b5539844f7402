/*
 * Listener for the activity's lifecycle, called by PluginRegistry as the activity passes each step.
 */
package com.hg.framework;

public interface IActivityLifecycleListener
{
    void onCreate();
    void onStart();
    void onRestart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
}
