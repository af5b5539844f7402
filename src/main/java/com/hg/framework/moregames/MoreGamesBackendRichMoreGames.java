/*
 * More-games backend that opens MoreGamesActivity for result, either on a remote page or on
 * content cached in a local directory. The constructor picks the mode from moregames.platform: an
 * http or https value is used as is, and anything else becomes a zip URL for the cache. init must
 * run first, because it registers for activity results and stores the request code used when
 * launching. In cache mode, displayMoreGames starts a cache update and fires the play-button
 * callback instead of showing anything until index.html exists. After the activity returns, the
 * cache is updated again and the same callback fires.
 */
package com.hg.framework.moregames;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityResultListener;
import com.hg.framework.PluginRegistry;
import com.hg.framework.manager.MoreGamesBackend;
import com.hg.framework.manager.MoreGamesManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MoreGamesBackendRichMoreGames implements MoreGamesBackend, IActivityResultListener {

    private final boolean debugLogs;
    protected final String backendName;
    private final String url;
    /**
     * True for remote-page mode, false for the zip-and-cache mode.
     */
    private final boolean loadWithUrl;
    /**
     * Stays 0 until init registers this listener.
     */
    private int requestCode;

    public MoreGamesBackendRichMoreGames(final String name, final HashMap<String, String> data) {
        this.backendName = name;

        debugLogs = FrameworkWrapper.getBooleanProperty("moregames.debug.logs", data, false);
        String platformUrl = FrameworkWrapper.getStringProperty("moregames.platform", data, "android");
        if (platformUrl.startsWith("http://") || platformUrl.startsWith("https://")) {
            loadWithUrl = true;
        } else {
            platformUrl = FrameworkWrapper.getStringProperty("moregames.cache.url", data, "https://cache.example/") + platformUrl + ".zip";
            loadWithUrl = false;
        }

        this.url = platformUrl;

        if (url == null) {
            StringBuffer errorMessage = new StringBuffer();
            errorMessage.append("MoreGamesBackendRichMoreGames(").append(name).append("): ctor()").append('\n');
            errorMessage.append("    ERROR creating the plugin");
            if (url == null) {
                errorMessage.append('\n');
                errorMessage.append("    Missing moregames url, use ");
                errorMessage.append("moregames.platform");
                errorMessage.append(" to set the url");
            }
            FrameworkWrapper.logError(errorMessage.toString());
            throw new IllegalArgumentException("Failed to create MoreGamesBackend-RichMoreGames module: " + name);
        }
    }

    /**
     * Resolves to the canonical app cache directory plus "moregames", without creating it. Returns
     * null when the app has no cache directory or the canonical path fails.
     */
    private static File getMoreGamesCacheDir() {
        Activity activity = FrameworkWrapper.getActivity();
        File cacheDir = activity.getCacheDir();
        if (cacheDir != null) {
            try {
                cacheDir = new File(cacheDir.getCanonicalPath(), "moregames");
                return cacheDir;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The cache counts as ready only when both the directory and its index.html exist.
     */
    private static boolean isCacheReady() {
        File cacheDir = getMoreGamesCacheDir();
        if ((cacheDir != null) && cacheDir.exists()) {
            File index = new File(cacheDir, "index.html");
            if (!index.exists()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Protected hooks let subclasses change the launched activity or how it is started.
     */
    protected Intent createMoreGamesIntent() {
        Intent intent = new Intent(FrameworkWrapper.getActivity(), MoreGamesActivity.class);

        return intent;
    }

    protected void startMoreGamesActivity(Intent intent) {
        Activity currentActivity = FrameworkWrapper.getActivity();
        currentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void displayMoreGames() {
        if (debugLogs) {
            StringBuffer debugLogBuffer = new StringBuffer();
            debugLogBuffer.append("MoreGamesBackendRichMoreGames(").append(backendName).append("): displayMoreGames()").append('\n');
            debugLogBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(debugLogBuffer.toString());
        }

        // In cache mode, if the cache is not ready, a download starts and the callback fires right
        // away without showing anything. A later call shows the page once the cache is ready.
        if (!loadWithUrl && !isCacheReady()) {
            updateCache();
            MoreGamesManager.fireOnPlayButtonClicked(backendName);
            return;
        }

        String finalUrl = url;
        if (!loadWithUrl) {
            // A directory path with a trailing slash, to which MoreGamesActivity appends
            // "index.html".
            finalUrl = getMoreGamesCacheDir() + "/";
        }

        DisplayMetrics displayMetrics = FrameworkWrapper.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Intent intent = createMoreGamesIntent();
        // These extra keys must match those read in MoreGamesActivity.readIntentExtras and
        // onCreate.
        intent.putExtra("com.hg.moregames.extra.loadwithUrl", loadWithUrl);
        intent.putExtra("com.hg.moregames.extra.url", finalUrl);
        intent.putExtra("com.hg.moregames.extra.view.width", width);
        intent.putExtra("com.hg.moregames.extra.view.height", height);
        startMoreGamesActivity(intent);
    }

    @Override
    public void dispose() {
        if (debugLogs) {
            StringBuffer debugLogBuffer = new StringBuffer();
            debugLogBuffer.append("MoreGamesBackendRichMoreGames(").append(backendName).append("): dispose()").append('\n');
            debugLogBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(debugLogBuffer.toString());
        }
    }

    /**
     * Does nothing in URL mode or when no cache directory can be resolved. Otherwise it starts a
     * MoreGamesCacheUpdater with the zip URL and the cache directory.
     */
    protected void updateCache() {
        if (!loadWithUrl) {
            if (debugLogs) {
                StringBuffer debugLogBuffer = new StringBuffer();
                debugLogBuffer.append("MoreGamesBackendRichMoreGames(): updateMoreGamesCache()").append('\n');
                debugLogBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(debugLogBuffer.toString());
            }

            File cacheDir = getMoreGamesCacheDir();
            if (cacheDir != null) {
                (new MoreGamesCacheUpdater(backendName, debugLogs, url, cacheDir)).start();
            }

        }
    }

    @Override
    public void init() {
        // The returned code filters onActivityResult; each call registers this listener again.
        requestCode = PluginRegistry.registerActivityResultListener(this);

        if (debugLogs) {
            StringBuffer debugLogBuffer = new StringBuffer();
            debugLogBuffer.append("MoreGamesBackendRichMoreGames(").append(backendName).append("): init()").append('\n');
            debugLogBuffer.append("    URL: ").append(url).append('\n');
            debugLogBuffer.append("    Load URL: ").append(loadWithUrl ? "true" : "false").append('\n');
            debugLogBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(debugLogBuffer.toString());
        }
    }

    @Override
    public void onActivityResult(int resultRequestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (resultRequestCode != requestCode) {
            return;
        }

        if (debugLogs) {
            StringBuffer debugLogBuffer = new StringBuffer();
            debugLogBuffer.append("MoreGamesBackendRichMoreGames(): onActivityResult()").append('\n');
            debugLogBuffer.append("    Request Code: ").append(resultRequestCode).append('\n');
            debugLogBuffer.append("    Result Code: ").append(resultCode).append('\n');
            debugLogBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(debugLogBuffer.toString());
        }

        // Runs on every return from the activity, whatever the result code, so the cache is
        // refreshed after each viewing.
        updateCache();
        MoreGamesManager.fireOnPlayButtonClicked(backendName);
    }
}
