/*
 * Bridges a native game layer to Android through static methods. Native code passes integer
 * callback-object and callback-method pairs, and results return through
 * NativeMessageHandler.fireNativeCallback. The methods cover device queries, typed lookups in
 * string maps, leveled logging, HTTP GET on a background task, local notifications scheduled
 * through AlarmManager, runtime permission requests matched by request code, and a three-level
 * consent dialog whose choice is persisted. Most UI work is posted to the activity's UI thread.
 * State lives in static caches and flags, the "frameworkData" preferences and the activity's own
 * preferences. startup is expected first because it seeds the news timestamps and creates the
 * notification channel that scheduleNotification names.
 */
package com.hg.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.InterstitialManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class FrameworkWrapper
{
    /**
     * Turns a permission outcome into a native callback whose argument array is the permission
     * name followed by "1" for granted or "0" for denied.
     */
    public static class PermissionData implements IPermissionCallback
    {
        /**
         * Holds whatever the constructor's first argument was; requestPermission(int, int, String,
         * String) passes the native callback object here, while the Android request code is
         * assigned separately by registerPermissionCallback.
         */
        private int requestCode;
        private int callbackMethod;
        /**
         * Read by onRequestPermissionsResult when a rationale may be shown; null or empty skips
         * the rationale dialog and reports denial at once.
         */
        private String explanation;

        public PermissionData(int reqCode, int method, String explanation) {
            this.requestCode = reqCode;
            this.callbackMethod = method;
            this.explanation = explanation;
        }

        @Override
        public void OnPermissionDenied(String permission) {
            // The second array slot is the only difference from OnPermissionGranted, so native
            // code tells the outcomes apart by index 1.
            NativeMessageHandler.fireNativeCallback(this.requestCode, this.callbackMethod,"",new String[] {permission,"0"});
        }

        @Override
        public void OnPermissionGranted(String permission) {
            NativeMessageHandler.fireNativeCallback(this.requestCode, this.callbackMethod,"",new String[] {permission,"1"});
        }

        @Override
        public String getExplanation() {
            return explanation;
        }
    }

    /**
     * Set on the first isVibraSupported call and never reset, so vibraSupported is computed only
     * once per process.
     */
    private static boolean vibraChecked;
    /**
     * Stays false if VIBRATE was not granted at that first check, even if the permission is
     * granted later.
     */
    private static boolean vibraSupported;
    /**
     * Filled lazily by getPackageName and kept for the process lifetime.
     */
    private static String cachedPackageName;
    /**
     * Filled lazily by getVersionNumber; the "1.0.0" fallback is cached as well, so a failed
     * lookup is not retried.
     */
    private static String cachedVersionNumber;
    /**
     * Maps Android request codes to pending callbacks; onRequestPermissionsResult removes an entry
     * once a non-empty result for its code arrives.
     */
    private static SparseArray<IPermissionCallback> permissionCallbacks = new SparseArray<IPermissionCallback>();
    /**
     * Starts at 0 and is incremented before use, so the first request code handed out is 1.
     */
    private static int permissionRequestCode = 0;
    /**
     * When true, getGDPRConsent reports 3 without looking at memory or preferences.
     */
    private static boolean useOldConsentHandling = false;

    /**
     * In-memory copy of the "GDPRUserConsent" preference: 0 means not loaded yet, and 1 to 3 are
     * the levels computeConsentLevel produces.
     */
    private static int gdprConsent = 0;
    /**
     * Set before the consent dialog is posted and cleared only by its dismiss listener, so at most
     * one such dialog is open at a time.
     */
    private static boolean tripletDialogShowing = false;
    /**
     * When true the consent dialog hides the advertising checkbox, keeps it checked, and cannot be
     * cancelled.
     */
    private static boolean adsRequired = false;
    /**
     * Only selects which of the four consent texts the dialog shows, together with adsRequired.
     */
    private static boolean hasRewarded = false;

    /**
     * When false, consent increases are stored but not forwarded to the ad managers; decreases are
     * always forwarded.
     */
    private static boolean initOnConsent = true;

    /**
     * Keyed by (callbackObject << 16) | callbackMethod, so add and remove must build the same key;
     * the key identifies a pair uniquely only while callbackMethod lies in 0 to 65535.
     */
    static HashMap<Integer, SafeAreaChangeListener> safeAreaChangeListeners = new HashMap<Integer, SafeAreaChangeListener>();

    /**
     * Notifies native code that the insets changed but carries no values; native code reads them
     * back through getSafeAreaInset.
     */
    public static class SafeAreaChangeListener implements ISafeAreaChangeListener {

        private final int callbackObject;
        private final int callbackMethod;

        public SafeAreaChangeListener(int callbackObject, int callbackMethod) {
            this.callbackObject = callbackObject;
            this.callbackMethod = callbackMethod;
        }

        @Override
        public void onInsetsChanged() {
            NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
        }
    }

    public static void addSafeAreaChangeListener(int callbackObject, int callbackMethod) {
        // For example object 3 and method 5 give 3 << 16 = 196608, OR 5 = 196613.
        int key = (callbackObject << 16) | callbackMethod;

        // Registers the instance stored in the map so that removeSafeAreaChangeListener can hand
        // the same object back for unregistering.
        safeAreaChangeListeners.put(key, new SafeAreaChangeListener(callbackObject, callbackMethod));
        PluginRegistry.registerSafeAreaChangeListener(safeAreaChangeListeners.get(key));
    }

    /**
     * Touches the view hierarchy directly without posting, so it needs to be called on the UI
     * thread, as does removeView.
     */
    public static void addView(View v)
    {
        Application app = Application.getInstance();
        app.getGameLayout().addView(v);
    }

    public static void checkNewsItems(final int callbackObject, final int callbackMethod, String platform, String url)
    {
        // The task is only posted, so this returns before any result; the callback pair travels
        // with the task.
        getActivity().runOnUiThread(new NewsFetchTask(url, platform, callbackObject, callbackMethod));
    }

    /**
     * Check if the provided permission was granted for the application
     * @param permission   Permission that needs to be checked
     * @return  true if the provided permission was granted otherwise false is returned
     */
    public static boolean checkPermission(String permission) {
        // No activity yet means the permission is reported as not granted.
        Activity act = getActivity();
        if(act == null)return false;
        if (androidx.core.content.ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Only the consent dialog in this class builds through this method; the other dialogs
     * construct AlertDialog.Builder directly.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    public static void displayGDPRDialog(int callbackObject, int callbackMethod, boolean ads, boolean rewarded)
    {
        Activity act = getActivity();
        // The activity is fetched once and handed to the task, so the dialog is tied to the
        // activity that was current at call time.
        act.runOnUiThread(new PrivacyDialogTask(act, callbackObject, callbackMethod, ads, rewarded));
    }

    public static void displaySystemDialog(int callbackObject, int callbackMethod, String title, String text, String good, String bad)
    {
        // The constructor takes the negative label last, after the callback pair, which differs
        // from this method's parameter order.
        getActivity().runOnUiThread(new ShowAlertDialogTask(title, text, good, callbackObject, callbackMethod, bad));
    }

    public static void displayToast(final String pText, final int pDuration)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int duration;
                // Toast.LENGTH_SHORT and Toast.LENGTH_LONG, the values 0 and 1, pass through
                // unchanged; every other value goes to the default branch.
                switch (pDuration)
                {
                    case Toast.LENGTH_LONG:
                    case Toast.LENGTH_SHORT:
                        duration = pDuration;
                        break;
                    default:
                        duration = pDuration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                }

                // getActivity is called again when the runnable runs, not when it was posted.
                Toast.makeText(getActivity(), pText, duration).show();
            }
        });
    }

    /**
     * Uses the current activity; the overload further down holds the dialog logic.
     */
    public static void displayTripletGDPRDialog()
    {
        displayTripletGDPRDialog(null);
    }

    /**
     * Expects milliseconds since the epoch and formats in the default locale and time zone; the
     * news timestamps stored in seconds would need multiplying by 1000 first.
     */
    public static String formatTimestampToLocalizedDate(long timestamp)
    {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        return format.format(new Date(timestamp));
    }

    public static String formatTimestampToLocalizedDateLong(long timestamp)
    {
        // Combines a LONG date style with a SHORT time style, so the output includes the time of
        // day, unlike formatTimestampToLocalizedDate.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        return format.format(new Date(timestamp));
    }

    /**
     * Maps the two checkboxes to one ordered level: no advertising gives 1 whatever the
     * personal-data box says, advertising alone gives 2, and both give 3. The ordering lets the
     * dialog detect a withdrawal with a plain less-than against the stored level.
     */
    private static int computeConsentLevel(boolean consent_advertising, boolean consent_personal_data) {
        if(consent_advertising)
        {
            if(consent_personal_data) {
                return 3;
            }

            return 2;
        } else {
            return 1;
        }
    }

    /**
     * May return null before an activity exists; checkPermission guards against that, but most
     * methods here dereference it directly.
     */
    public static Activity getActivity()
    {
        return Application.getActivityInstance();
    }

    public static boolean getAdsRequired()
    {
        return adsRequired;
    }

    public static AssetManager getAssetManager()
    {
        return getActivity().getAssets();
    }

    /**
     * Boolean.parseBoolean never throws, so the catch is never reached, and any present value
     * other than a case-insensitive "true" yields false, not def. For example "yes" gives false.
     */
    public static boolean getBooleanProperty(String key, HashMap<String, String> info, boolean def)
    {
        try
        {
            // A null result covers both a missing key and a key mapped to null.
            String value = getStringProperty(key, info, null);
            if (value == null)
            {
                return def;
            }

            return Boolean.parseBoolean(value);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /**
     * Builds language_country, for example "id_ID" for Indonesian in Indonesia; when the locale
     * has no country the result ends in an underscore, such as "de_".
     */
    public static String getCurrentLocale()
    {
        Locale locale = Locale.getDefault();

        String language = locale.getLanguage();

        // Android still reports the legacy ISO 639 codes for these languages, so map them manually.
        if ("in".equals(language))
        {
            language = "id";
        }
        else if ("ji".equals(language))
        {
            language = "yi";
        }
        else if ("iw".equals(language))
        {
            language = "he";
        }

        return language + "_" + locale.getCountry();
    }

    public static String getDeviceName()
    {
        return Build.MODEL;
    }

    /**
     * Taken from the real metrics, so it reflects the physical display.
     */
    public static int getDisplayDensity()
    {
        return getDisplayMetrics().densityDpi;
    }

    @SuppressLint("NewApi")
    public static DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // getRealMetrics measures the whole display, including areas covered by system bars,
        // unlike getMetrics.
        display.getRealMetrics(metrics);

        return metrics;
    }

    /**
     * Points into the app-specific external files area under the Pictures folder, not the shared
     * public Pictures directory.
     */
    public static String getExternalImageDirectory()
    {
        return getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
    }

    /**
     * Returns the root of primary shared storage.
     */
    public static String getExternalStorageDirectory()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * A present but unparsable value such as "abc" falls back to def; "1.5" yields 1.5f.
     */
    public static float getFloatProperty(String key, HashMap<String, String> info, float def)
    {
        try
        {
            String value = getStringProperty(key, info, null);
            if (value == null)
            {
                return def;
            }

            return Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /**
     * Never shows the consent dialog; with nothing stored it reports 1.
     */
    public static int getGDPRConsent()
    {
        return getGDPRConsent(false);
    }

    /**
     * "42" yields 42, while "4.2" or a value beyond the int range makes parseInt throw and returns
     * def.
     */
    public static int getIntegerProperty(String key, HashMap<String, String> info, int def)
    {
        try
        {
            String value = getStringProperty(key, info, null);
            if (value == null)
            {
                return def;
            }
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /**
     * Same scheme as getIntegerProperty with the long range, so "4.2" still returns def.
     */
    public static long getLongProperty(String key, HashMap<String, String> info, long def)
    {
        try
        {
            String value = getStringProperty(key, info, null);
            if (value == null)
            {
                return def;
            }

            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    @SuppressLint("NewApi")
    public static long getMemorySize()
    {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(
                Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // totalMem is the total RAM reported to the kernel, in bytes.
        return mi.totalMem;
    }

    /**
     * Builds the news page address from persisted state. An empty or null url uses the built-in
     * page and an empty or null platform becomes "android". The query always starts with
     * "?webview", so url must not already carry a query string. For example, locale en_US, version
     * 2.1 and a stored timestamp of 1700000000 end the query with "lang=en_US", then app, then
     * "version=2.1", then "since=1700000000".
     */
    public static String getNewsPageUrl(String url, String platform)
    {
        SharedPreferences prefs = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // Seconds since the epoch, written by startup and showNewsPage; "0" appears only if
        // neither has run.
        String timestamp = prefs.getString("framework.news.lastviewed", "0");
        // Defaults to the running version when nothing has been recorded.
        String version = prefs.getString("framework.news.lastviewed.version", getVersionNumber());
        String pageUrl = "";
        if (url != null && url.length() != 0)
        {
            pageUrl = url;
        }
        else
        {
            pageUrl = "https://www.publisher.example/newsletter/";
        }

        String platformStr = "";
        if (platform != null && platform.length() != 0)
        {
            platformStr = platform;
        }
        else
        {
            platformStr = "android";
        }

        return pageUrl + "?webview&platform=" + platformStr + "&lang=" + getCurrentLocale() + "&app=" + getPackageName() + "&version=" + version + "&since=" + timestamp;
    }

    /**
     * Returns the payload only when the launch intent carries the started-from-notification extra;
     * otherwise, or when no payload was attached, it returns null.
     */
    public static String getNotificationData()
    {
        Intent intent = Application.getInstance().getLaunchIntent();

        if (intent != null && intent.getBooleanExtra(
                "com.hg.framework.STARTED_FROM_NOTIFICATION", false))
        {
            return intent.getStringExtra("com.hg.framework.NOTIFICATION_PAYLOAD");
        }

        return null;
    }

    /**
     * getActivity is needed only on the first call; after that the cached name is returned even if
     * no activity exists.
     */
    public static String getPackageName()
    {
        if (cachedPackageName == null)
        {
            cachedPackageName = getActivity().getPackageName();
        }

        return cachedPackageName;
    }

    public static String getRandomUUID()
    {
        return UUID.randomUUID().toString();
    }

    public static int getSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public enum SafeAreaInset {
        TOP,
        LEFT,
        BOTTOM,
        RIGHT
    }

    /**
     * The index follows the SafeAreaInset order: 0 TOP, 1 LEFT, 2 BOTTOM, 3 RIGHT. Only the left
     * and right cutout insets, in pixels, are ever returned. Top, bottom, an index outside 0 to 3,
     * missing cutout data, and API levels below 28 all give 0.
     */
    public static float getSafeAreaInset(int inset) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            DisplayCutout displayCutout = Application.getInstance().getDisplayCutout();

            if(displayCutout == null) {
                return 0.0f;
            }

            switch(inset) {
                case 0:
                    return 0.0f;
                case 1:
                    return displayCutout.getSafeInsetLeft();
                case 2:
                    return 0.0f;
                case 3:
                    return displayCutout.getSafeInsetRight();
            }
        }
        return 0.0f;
    }

    /**
     * info must not be null; a key mapped to null is treated as missing and returns def.
     */
    public static String getStringProperty(String key, HashMap<String, String> info, String def)
    {
        String value = info.get(key);
        if (value == null)
        {
            return def;
        }
        return value;
    }

    /**
     * Off the main thread this yields the thread name, a slash and its numeric id, for example
     * "GLThread 12/345".
     */
    public static String getThreadInfo()
    {
        if (FrameworkWrapper.isRunningOnMainThread())
        {
            return "UI Thread";
        }
        else
        {
            return Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
        }
    }

    /**
     * The ID is generated on first use and kept in the "options" preferences, a different file
     * from "frameworkData", so it lasts until the app's data is cleared. commit writes
     * synchronously, so the value is stored before it is returned.
     */
    public static String getUniqueInstallationID()
    {
        SharedPreferences pref = getActivity().getSharedPreferences("options", Context.MODE_PRIVATE);
        String ident = pref.getString("UniqueIdent", null);

        if (ident == null)
        {
            ident = getRandomUUID();

            SharedPreferences.Editor ed = pref.edit();
            ed.putString("UniqueIdent", ident);
            ed.commit();
        }

        return ident;
    }

    public static String getVendorName()
    {
        return Build.MANUFACTURER;
    }

    /**
     * Returns the version number of the package as specified in the android manifest
     */
    public static String getVersionNumber()
    {
        if (cachedVersionNumber == null)
        {
            try
            {
                // Needs an activity on the first call, because the version is read through the
                // activity's package manager.
                Context context = getActivity();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                cachedVersionNumber = packageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                cachedVersionNumber = "1.0.0";
            }
        }

        return cachedVersionNumber;
    }

    /**
     * Copies in 1 KB chunks and overwrites the destination rather than appending. It returns true
     * only when the whole loop completes. Any IOException, including a missing source, is
     * swallowed and yields false. Both streams are closed in finally whichever way the copy ends.
     */
    private static boolean copyFile(File source, File destination)
    {
        boolean ret = false;

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination, false);

            int numRead;
            byte[] buf = new byte[1024];
            while ((numRead = in.read(buf)) > 0)
            {
                out.write(buf, 0, numRead);
            }
            ret = true;
        }
        catch (IOException ex) { }
        finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ex) {

                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch(IOException ex) {

                }
            }
        }

        return ret;
    }

    /**
     * Reads the extra that scheduleNotification places on its launch intent; nothing in this class
     * clears it, so the answer stays the same for the life of that launch intent.
     */
    public static boolean hasPendingNotification()
    {
        Application app = Application.getInstance();
        Intent intent = app.getLaunchIntent();
        if (intent != null)
        {
            return intent.getBooleanExtra(
                    "com.hg.framework.STARTED_FROM_NOTIFICATION", false);
        }

        return false;
    }

    /**
     * Throws an unchecked RuntimeException carrying the message when the condition is false; the
     * consent dialog uses it to guard the advertising checkbox.
     */
    public static void hgAssert(boolean expression, String error)
    {
        if (!expression)
        {
            throw new RuntimeException(error);
        }
    }

    /**
     * The callback runs on the background worker thread, not the UI thread. A response code of 0
     * with null bytes means the request failed before a response could be read.
     */
    public static void httpGetRequest(final int callbackObject, final int callbackMethod, String urlText)
    {
        HttpRequestCallback callback = new HttpRequestCallback() {
            @Override
            public void onRequestFinished(int responseCode, byte[] bytes) {
                NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "", new String[] { String.valueOf(responseCode) }, bytes);
            }
        };

        executeHttpRequest(callback, urlText);
    }

    /**
     * Runs the whole request on an AsyncTask worker. It normalises the URL, connects with fixed
     * timeouts, and reads the full body into memory. It then calls the callback exactly once, with
     * either the status and body, or 0 and null after a malformed URL or any IOException.
     */
    static void executeHttpRequest(final HttpRequestCallback callback, final String urlText)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                InputStream in = null;
                ByteArrayOutputStream out = null;
                try
                {
                    String urlString;

                    if (!urlText.contains("://"))
                    {
                        urlString = "http://" + urlText;
                    }
                    else
                    {
                        urlString = urlText;
                    }

                    URL url = new URL(urlString);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Waits up to 15 s to connect and 10 s between reads; either timeout surfaces
                    // as an IOException and so reaches the callback as 0.
                    conn.setReadTimeout(10000 /* milliseconds */ );
                    conn.setConnectTimeout(15000 /* milliseconds */ );
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // HttpURLConnection follows redirects only within the same protocol, so a
                    // redirect from HTTP to HTTPS is returned as a 3xx status with its body.
                    conn.setInstanceFollowRedirects(true);

                    // Starts the query
                    conn.connect();
                    // getInputStream throws for status codes of 400 and above, so such responses
                    // are read through getErrorStream and reach the callback with their real code.
                    int response = conn.getResponseCode();
                    in = response >= 400 ? conn.getErrorStream() : conn.getInputStream();

                    // read the whole response body into a byte array
                    byte[] data = null;
                    if (in != null)
                    {
                        out = new ByteArrayOutputStream();
                        byte[] tmp = new byte[4096];
                        int l;
                        while ((l = in.read(tmp, 0, tmp.length)) != -1)
                        {
                            out.write(tmp, 0, l);
                        }

                        out.flush();
                        data = out.toByteArray();
                    }

                    callback.onRequestFinished(response, data);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    callback.onRequestFinished(0, null);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    callback.onRequestFinished(0, null);
                }
                finally
                {
                    // out is created only after in proved non-null, so closing it inside this
                    // branch covers every case where it exists.
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException ex)
                        {
                        }

                        try
                        {
                            out.close();
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }

                return null;
            }
        }.execute();

    }

    /**
     * Codes run 1, 2, 3 and so on for the life of the process; because they only grow,
     * SparseArray.append always adds at the end.
     */
    private static int registerPermissionCallback(IPermissionCallback callback) {
        permissionRequestCode = permissionRequestCode + 1;

        FrameworkWrapper.permissionCallbacks.append(permissionRequestCode, callback);

        return permissionRequestCode;
    }

    /**
     * myLooper is null on threads without a looper, and equals(null) then yields false.
     */
    public static boolean isRunningOnMainThread()
    {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    @SuppressLint("NewApi")
    public static boolean isVibraSupported()
    {
        // The flag is set before checking, so even a failed check is not repeated.
        if (!vibraChecked)
        {
            vibraChecked = true;

            if (checkPermission(Manifest.permission.VIBRATE))
            {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                vibraSupported = v != null && v.hasVibrator();
            }
        }

        return vibraSupported;
    }

    /**
     * The levels passed on are 0 verbose, 1 debug, 2 info, 3 warning and 4 error, matching the
     * five log methods.
     */
    public static void logDebug(final String text)
    {
        FrameworkWrapperPlatform.nativeLog(1, text);
    }

    public static void logError(final String text)
    {
        FrameworkWrapperPlatform.nativeLog(4, text);
    }

    public static void logInfo(final String text)
    {
        FrameworkWrapperPlatform.nativeLog(2, text);
    }

    public static void logVerbose(final String text)
    {
        FrameworkWrapperPlatform.nativeLog(0, text);
    }

    public static void logWarning(final String text)
    {
        FrameworkWrapperPlatform.nativeLog(3, text);
    }

    /**
     * Passes the result of a permission request made by the framework to the callback registered for it.
     * If the permission was denied and a rationale may be shown, the callback's explanation is displayed
     * and the user can ask for the permission again.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Codes not issued by registerPermissionCallback find no callback, and the result is
        // ignored.
        final IPermissionCallback callback = FrameworkWrapper.permissionCallbacks.get(requestCode);

        // An empty permissions or results array, as delivered when a request is interrupted,
        // leaves the callback registered and fires nothing.
        if(callback != null && permissions.length != 0 && grantResults.length != 0)
        {
            // Removed before any outcome fires, so a retry from the rationale dialog registers the
            // callback again under a fresh code.
            FrameworkWrapper.permissionCallbacks.remove(requestCode);

            // Only index 0 is examined, because requestPermission always asks for a single
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.OnPermissionGranted(permissions[0]);
            } else {
                // When no rationale is to be shown, denial is reported immediately without any
                // dialog.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]))
                {
                    callback.OnPermissionDenied(permissions[0]);
                }
                else
                {
                    String explanation = callback.getExplanation();

                    if(explanation == null || explanation.length() == 0) {
                        callback.OnPermissionDenied(permissions[0]);
                    }
                    else {

                        Context ctx = getActivity();
                        AlertDialog.Builder builder = new AlertDialog.Builder(Application.getActivityInstance());

                        builder.setTitle(ctx.getString(R.string.stringThird));
                        builder.setMessage(explanation);
                        builder.setPositiveButton(ctx.getString(R.string.stringFirst),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retries through requestPermission with the same
                                        // callback, which can lead back to this dialog as long as
                                        // a rationale keeps being offered.
                                        FrameworkWrapper.requestPermission(permissions[0], callback);
                                    }
                                });
                        builder.setNegativeButton(ctx.getString(R.string.stringSecond)
                                , new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stringSecond listener and the cancel listener both report
                                // denial, so the callback gets one outcome for each prompt.
                                callback.OnPermissionDenied(permissions[0]);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.OnPermissionDenied(permissions[0]);
                            }
                        });
                        builder.create();

                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Opens the system settings screen for this package, where the user can grant permissions that
     * can no longer be requested.
     */
    public static void openAppDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        getActivity().startActivity(intent);
    }

    /**
     * Returns null instead of throwing when the asset is missing or cannot be opened as a file
     * descriptor, which is the case for assets stored compressed.
     */
    public static AssetFileDescriptor openAssetFileDescriptor(String filename)
    {
        try
        {
            AssetManager assetManager = FrameworkWrapper.getActivity().getAssets();
            return assetManager.openFd(filename);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static void openRateMe(String url)
    {
        // Without a URL it opens the store listing for this package through a market URI.
        if (url == null || url.isEmpty())
            url = "market://details?id=" + getPackageName();

        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Chooses between an external app and the in-app web view dialog. The first attempt requires a
     * default handler. If starting it throws, a plain view intent is tried, unless its resolved
     * handler is a stub. The in-app dialog is used whenever boolSecond is set, the device is an
     * Amazon TV, or both attempts fail.
     */
    public static void openURL(String url)
    {
        final String urlText = url;
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
                    // This flag makes startActivity throw instead of showing a chooser when no
                    // default handler exists, which sends control to the catch block.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT);

                    boolean isAmazon =
                            Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");

                    // flagged devices and Amazon TV devices show the page in the web view dialog instead
                    if (!activity.getResources().getBoolean(R.bool.boolSecond) && !isAmazon)
                    {
                        // Returning here skips the dialog; when the check fails, control falls
                        // through to showUrlDialog without any exception.
                        activity.startActivity(intent);
                        return;
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
                        // resolveActivity returns null when nothing can open the URL; the
                        // resulting NullPointerException on cn is caught below and the dialog is
                        // shown instead.
                        ComponentName cn = browserIntent.resolveActivity(Application.getActivityInstance().getPackageManager());

                        boolean isAmazon =
                                Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");

                        // a 'BrowserStub' handler can't show the page, so fall back to the web view dialog
                        if (!activity.getResources().getBoolean(R.bool.boolSecond)
                                && !cn.toShortString().contains("BrowserStub") && !isAmazon)
                        {
                            activity.startActivity(browserIntent);
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // Kept as the caption if the platform string cannot be loaded.
                String cap = "Ok";
                try
                {
                    Resources resources = activity.getResources();
                    cap = resources.getString(android.R.string.ok);
                }
                catch (Resources.NotFoundException re)
                {
                }

                showUrlDialog(null, urlText.toString(), cap);
            }
        });
    }

    /**
     * Wraps its work in runOnUiThread although openURL already runs on the UI thread;
     * runOnUiThread executes at once when called from that thread.
     */
    private static void showUrlDialog(String title, String url, String cap)
    {
        final Activity activity = getActivity();
        final String urlFinal = url;
        final String titleFinal = title;
        final String capFinal = cap;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (titleFinal != null)
                {
                    builder.setTitle(titleFinal);
                }

                WebView webView = new WebView(activity);
                webView.loadUrl(urlFinal);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView pView, String pUrl)
                    {
                        // Loads every followed link inside the same web view, so navigation never
                        // leaves the dialog.
                        pView.loadUrl(pUrl);
                        return true;
                    }
                });

                builder.setView(webView);

                builder.setNegativeButton(capFinal, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Clears both shown notifications and alarms not yet fired. Each alarm code recorded in the
     * activity's "alarm" preference by scheduleNotification is rebuilt into a broadcast
     * PendingIntent. Because intent matching ignores extras, the rebuilt intent matches the
     * scheduled one when its component and request code agree. Both methods use the activity's own
     * preferences file, so they must run under the same activity class.
     */
    public static void removeAllNotifications()
    {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = Application.getActivityInstance();
                NotificationManager notMan =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notMan.cancelAll();

                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                SharedPreferences pref = Application.getActivityInstance().getPreferences(
                        Context.MODE_PRIVATE);

                String sharedAlarm = pref.getString("alarm", "");

                // For example "123;-45;" splits into "123" and "-45", because split drops trailing
                // empty strings; an empty preference gives one empty entry, which the length check
                // skips.
                String[] alarmIDs = sharedAlarm.split(";");

                for (int i = 0; i < alarmIDs.length; ++i)
                {
                    try
                    {
                        if (alarmIDs[i].length() != 0)
                        {
                            int requestID = Integer.parseInt(alarmIDs[i]);
                            Intent intent = new Intent(activity.getApplicationContext(),
                                    NotificationReceiver.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity,
                                    requestID, intent, PendingIntent.FLAG_IMMUTABLE);
                            // Cancelling the PendingIntent itself and also removing it from
                            // AlarmManager stops the broadcast whichever way the alarm is still
                            // held.
                            pendingIntent.cancel();

                            mgr.cancel(pendingIntent);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // A malformed entry is logged and skipped; the list is still cleared
                        // below.
                        FrameworkWrapper.logError("Error Unscheduling alarm: " + alarmIDs[i]);
                    }
                }

                // The record is cleared even if some entries failed to parse, so they are not
                // retried.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("alarm", "");
                editor.commit();
            }
        });

    }

    /**
     * Rebuilds the same shifted key used by addSafeAreaChangeListener to find the listener to
     * unregister.
     */
    public static void removeSafeAreaChangeListener(int callbackObject, int callbackMethod) {
        PluginRegistry.unregisterSafeAreaChangeListener(safeAreaChangeListeners.remove((callbackObject << 16) | callbackMethod));
    }

    public static void removeView(View v)
    {
        Application app = Application.getInstance();
        app.getGameLayout().removeView(v);
    }

    /**
     * Wraps the native callback pair in a PermissionData; the pair receives the permission name
     * and "1" or "0" once the outcome is known.
     */
    public static void requestPermission(final int callbackObject, final int callbackMethod, String permission, String explanation) {
        requestPermission(permission, new PermissionData(callbackObject,callbackMethod, explanation));
    }

    /**
     * Builds the notification immediately but delivers it later. An alarm wakes
     * NotificationReceiver with the notification and its identifier as extras. timeInSeconds is
     * the delay from now. sound and iconName are resource names, and payload comes back through
     * getNotificationData when the user opens the app from it.
     */
    public static void scheduleNotification(final String title, final String message,
                                            final String sound, final String iconName, boolean showWhenActive, final int timeInSeconds, final String payload)
    {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // timeInSeconds times the long SECOND_IN_MILLIS is computed in long arithmetic, so
                // large delays do not overflow int; for example 3600 adds 3,600,000 ms.
                long time = (System.currentTimeMillis()) + timeInSeconds
                        * DateUtils.SECOND_IN_MILLIS;
                int hash = 0;

                if (message != null)
                {
                    // The hash becomes the alarm request code, for example the hash of
                    // "Hi1700000000000". With a null message it stays 0, so all such notifications
                    // share request code 0 and replace one another's pending alarm.
                    hash = (message + time).hashCode();
                }

                Context context = Application.getActivityInstance();

                // The current activity's component is flattened and restored below, so a tap
                // relaunches this same activity.
                String proc = Application.getActivityInstance().getComponentName().flattenToString();

                int icon = 0;
                if (iconName != null)
                {
                    // Looks up a drawable by name; an unknown name yields 0, which the next check
                    // replaces with the application icon.
                    icon = context.getResources().getIdentifier(iconName, "drawable",
                            context.getPackageName());
                }

                if (icon == 0)
                {
                    icon = context.getApplicationInfo().icon;
                }

                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setComponent(ComponentName.unflattenFromString(proc));
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.putExtra(
                        "com.hg.framework.STARTED_FROM_NOTIFICATION", true);
                if (payload != null)
                {
                    launchIntent.putExtra("com.hg.framework.NOTIFICATION_PAYLOAD", payload);
                }

                // Each notification's launch PendingIntent uses the alarm's request code, so each
                // keeps its own payload.
                PendingIntent launchActivity = PendingIntent
                .getActivity(context, hash, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Has to match the channel id created in startup; on Android 8 and later a
                // notification posted to a channel that does not exist is not shown.
                String CHANNEL_ID = getPackageName() + ".notificationChannel";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title).setContentText(message).setSmallIcon(icon)
                        .setAutoCancel(true).setContentIntent(launchActivity);
                // A null or empty sound name keeps the default sound; otherwise sound names a raw
                // resource without extension, addressed through an android.resource URI.
                if (sound == null || sound.equals(""))
                {
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                }
                else
                {
                    builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                }

                builder.setWhen(time);

                Notification notification = builder.build();

                Intent notificationIntent = new Intent(context.getApplicationContext(),
                        NotificationReceiver.class);
                notificationIntent.putExtra("com.hg.framework.NOTIFICATION_IDENTIFIER", hash);
                notificationIntent.putExtra("com.hg.framework.NOTIFICATION_DATA", notification);
                // FLAG_UPDATE_CURRENT with the same hash replaces the extras of an existing alarm
                // intent rather than adding a second one.
                PendingIntent intent = PendingIntent.getBroadcast(context, hash,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Elapsed realtime is unaffected by wall-clock changes, which suits
                // ELAPSED_REALTIME_WAKEUP; AlarmManager.set may deliver somewhat late on recent
                // Android versions.
                long futureInMillis = SystemClock.elapsedRealtime() + timeInSeconds
                        * DateUtils.SECOND_IN_MILLIS;
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, intent);

                // Codes are kept as a ';'-terminated list so that removeAllNotifications can
                // cancel them later.
                String request = hash + ";";

                SharedPreferences pref = Application.getActivityInstance().getPreferences(
                        Context.MODE_PRIVATE);

                String sharedAlarm = pref.getString("alarm", "");
                // Skips appending when "hash;" already occurs as a whole entry, so scheduling the
                // same code twice keeps one entry.
                if (!(";" + sharedAlarm).contains(";" + request))
                {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("alarm", sharedAlarm + request);
                    editor.commit();
                }
            }
        });
    }

    public static void setAdsRequired(boolean adsRequired)
    {
        FrameworkWrapper.adsRequired = adsRequired;
    }

    /**
     * Stores the new level and reacts to the signed difference. For example 0 to 1 counts as no
     * change, 0 to 3 gives +3, 1 to 3 gives +2, and 3 to 2 gives -1. A negative difference
     * notifies both ad managers and then ends the process.
     */
    public static void setGDPRConsent(int consent)
    {
        int diff = consent - gdprConsent;

        // the first choice of the minimal consent level is not reported as a change
        if (gdprConsent == 0 && consent == 1)
        {
            diff = 0;
        }

        gdprConsent = consent;
        // Persisted with a synchronous commit before any notification or exit, so a lowered level
        // survives the process ending a few lines below.
        getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE).edit().putInt("GDPRUserConsent", gdprConsent).commit();

        if(diff != 0)
        {
            // Increases reach the managers only while initOnConsent is true; decreases always do.
            if (initOnConsent || diff < 0)
            {
                InterstitialManager.onConsentChanged(diff);

                AdManager.onConsentChanged(diff);
            }

            // quit the game if the consent has been retracted
            if (diff < 0)
            {
                // Closes every activity in the task and then stops the JVM, so nothing after this
                // line runs.
                getActivity().finishAffinity();
                System.exit(0);
            }
        }
    }

    /**
     * Has no effect beyond changing the text the next consent dialog shows.
     */
    public static void setHasRewarded(boolean hasRewarded)
    {
        if (FrameworkWrapper.hasRewarded != hasRewarded)
        {
            FrameworkWrapper.hasRewarded = hasRewarded;
        }
    }

    /**
     * Controls whether later consent increases are forwarded to the ad managers by setGDPRConsent.
     */
    public static void setInitOnConsent(boolean current) {
        initOnConsent = current;
    }

    /**
     * Applied to the game layout on the UI thread, so it lasts only while that view is attached.
     */
    public static void setKeepScreenOn(final boolean pKeepOn)
    {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Application app = Application.getInstance();

                app.getGameLayout().setKeepScreenOn(pKeepOn);
            }
        });
    }

    public static void setUseOldConsentHandling(boolean old)
    {
        useOldConsentHandling = old;
    }

    /**
     * Shares text, an image, or both through the system chooser. An image is first copied into a
     * private cache folder and exposed through FileProvider, so the receiving app can read it with
     * a granted URI. The copy is handed to ShareActivityCallback together with the callback pair.
     */
    public static void share(int callbackObject, int callbackMethod, String subject, String text
                             , String path)
    {
        // Nothing to share, so no chooser is shown and no callback is fired.
        if (subject == null && text == null && path == null)
        {
            return;
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        File copiedImage = null;

        if (path != null)
        {
            final Context context = FrameworkWrapper.getActivity();

            // Normalising separators lets Windows-style paths work, for example "a\b\c.png" yields
            // the item name "c.png".
            path = path.replace("\\", "/");

            // The cache subdirectory has to be covered by the provider's path configuration, or
            // getUriForFile throws IllegalArgumentException.
            File directory = new File(context.getCacheDir(), "hgutil_shared");
            if (!directory.exists())
            {
                directory.mkdirs();
            }

            String item = path.substring(path.lastIndexOf("/") + 1);

            File orig = new File(path);
            File dest = new File(directory, item);

            if (!copyFile(orig, dest))
            {
                return;
            }

            // The provider authority is read from the string resource stringTwelfth.
            Uri uri = FileProvider.getUriForFile(context, context.getResources().getString(
                    R.string.stringTwelfth), dest);

            // setFlags replaces any earlier flags; the read grant lets the chosen app open the
            // content URI.
            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            copiedImage = dest;
        }
        else
        {
            sharingIntent.setType("text/plain");
        }

        if (subject != null)
        {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (text != null)
        {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        ShareActivityCallback shareCallback = new ShareActivityCallback(callbackObject, callbackMethod, copiedImage);
        shareCallback.startActivity(Intent.createChooser(sharingIntent, null));
    }

    /**
     * Opens NewsPageActivity with the callback pair, platform and url as extras. It then records
     * the current time in seconds and the running version as the last view, so the next
     * getNewsPageUrl carries this moment as its since value.
     */
    public static void showNewsPage(int callbackObject, int callbackMethod, String platform, String url)
    {
        final String platformFinal = platform;
        final String urlFinal = url;

        final int objectFinal = callbackObject;
        final int methodFinal = callbackMethod;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(FrameworkWrapper.getActivity(), NewsPageActivity.class);

                intent.putExtra("com.hg.news.extra.callbackObject", objectFinal);
                intent.putExtra("com.hg.news.extra.callbackMethod", methodFinal);
                intent.putExtra("com.hg.news.extra.platform", platformFinal);
                intent.putExtra("com.hg.news.extra.url", urlFinal);

                FrameworkWrapper.getActivity().startActivity(intent);

                // Stored in seconds, matching what startup writes and what getNewsPageUrl sends.
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

                SharedPreferences prefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("framework.news.lastviewed", timestamp);
                editor.putString("framework.news.lastviewed.version", FrameworkWrapper.getVersionNumber());
                editor.commit();
            }
        });
    }

    /**
     * Runs the platform startup first, then seeds the news preferences and the notification
     * channel. A missing timestamp, marked by the "-1" default, becomes the current time, so a
     * fresh install does not send since=0. A missing version becomes the running version.
     */
    public static void startup()
    {
        FrameworkWrapperPlatform.startup();


        // check - if we have a timestamp
        SharedPreferences prefs = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        String timestamp = prefs.getString("framework.news.lastviewed", "-1");

        // Only the first launch writes here; later launches keep the stored value.
        if (timestamp.equals("-1"))
        {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("framework.news.lastviewed", timestamp);
            editor.commit();
        }

        String version = prefs.getString("framework.news.lastviewed.version", null);
        if (version == null)
        {
            String apkVer = getVersionNumber();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("framework.news.lastviewed.version", apkVer);
            editor.commit();
        }

        // Notification channels exist only from Android 8; creating one that already exists does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create the android notification channel
            NotificationManager notManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Must equal the channel id used in scheduleNotification.
            String CHANNEL_ID = getPackageName() + ".notificationChannel";
            CharSequence name = getActivity().getResources().getString(R.string.stringFourth);

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);

            notManager.createNotificationChannel(channel);
        }
    }

	/**
	 * Asks the media scanner to index the file at path, so the gallery shows it without waiting
	 * for a full scan.
	 */
	public static void updateDeviceGallery(String path)
    {
        File f = new File(path);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Takes seconds: 0.25 becomes 250 ms, and values below one millisecond truncate to 0.
     */
    public static void vibrate(float duration)
    {
        if (!vibraChecked)
        {
            isVibraSupported();
        }

        if (vibraSupported)
        {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            // Reached only when vibraSupported is true, which requires the VIBRATE permission at
            // the first check and a device with a vibrator.
            v.vibrate((long) (duration * 1000.0f));
        }
    }

    /**
     * Shows the consent dialog and handles the choice. Checkboxes start from the current level.
     * Each change compares the selected level with the stored one and shows a notice when it would
     * drop. Accept stores the level through setGDPRConsent, which ends the process on a drop. The
     * showing flag stops duplicate dialogs until dismissal.
     */
    public static void displayTripletGDPRDialog(Activity sender) {
        // The flag is set on the calling thread before posting, so a second call made before the
        // runnable runs is already ignored.
        if(tripletDialogShowing)
            return;

        tripletDialogShowing = true;

        // A null sender uses the current activity.
        final Activity a = sender == null ? getActivity() : sender;

        a.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View view = a.getLayoutInflater().inflate(R.layout.layoutSecond, null);

                final int defaultTextColor = Color.rgb(250, 250, 250);
                final int defaultBackgroundColor = Color.rgb(64, 64, 64);
                final int defaultButtonBackgroundColor = Color.rgb(96, 96, 96);

                view.setBackgroundColor(defaultBackgroundColor);

                AlertDialog.Builder builder = createAlertDialogBuilder(a);
                builder.setView(view);

                TextView infotedt = (TextView) view.findViewById(R.id.idSeventh);
                infotedt.setTextColor(defaultTextColor);

                // The four combinations of adsRequired and hasRewarded each select a different
                // text resource.
                if(adsRequired) {
                    if(hasRewarded) {
                        infotedt.setText(R.string.stringTenth);
                    } else {
                        infotedt.setText(R.string.stringEighth);
                    }
                } else {
                    if(hasRewarded) {
                        infotedt.setText(R.string.stringNinth);
                    } else {
                        infotedt.setText(R.string.stringSeventh);
                    }
                }

                Button button_privacy = (Button) view.findViewById(R.id.idEighth);
                button_privacy.setTextColor(defaultTextColor);
                button_privacy.setBackgroundColor(defaultButtonBackgroundColor);

                Button button_terms = (Button) view.findViewById(R.id.idEleventh);
                button_terms.setTextColor(defaultTextColor);
                button_terms.setBackgroundColor(defaultButtonBackgroundColor);

                final Button button_accept = (Button) view.findViewById(R.id.idThird);
                button_accept.setTextColor(defaultTextColor);
                button_accept.setBackgroundColor(defaultButtonBackgroundColor);
                final String acceptedText = a.getString(R.string.stringFifth);
                button_accept.setText(acceptedText);
                final String errorText = a.getString(R.string.stringSixth);

                final TextView forcedEdt = (TextView)view.findViewById(R.id.idSixth);
                forcedEdt.setTextColor(defaultTextColor);
                forcedEdt.setEnabled(false);
                forcedEdt.setVisibility(View.INVISIBLE);

                final CheckBox ch_advertising = (CheckBox) view.findViewById(R.id.idSecond);
                ch_advertising.setTextColor(defaultTextColor);
                final CheckBox ch_personaldata = (CheckBox) view.findViewById(R.id.idFifth);
                ch_personaldata.setTextColor(defaultTextColor);

                // With nothing stored the level reads as 1, so both boxes start unchecked and the
                // personal-data box disabled.
                if(getGDPRConsent() >= 3) {
                    ch_advertising.setChecked(true);
                    ch_personaldata.setChecked(true);
                    ch_personaldata.setEnabled(true);
                } else if(getGDPRConsent() >= 2) {
                    ch_advertising.setChecked(true);
                    ch_personaldata.setChecked(false);
                    ch_personaldata.setEnabled(true);
                } else {
                    ch_advertising.setChecked(false);
                    ch_personaldata.setChecked(false);
                    ch_personaldata.setEnabled(false);
                }

                // The dialog object is created here so that the accept and dismiss listeners below
                // can refer to it.
                final AlertDialog diag = builder.create();

                button_privacy.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openURL("http://play.publisher.example/privacy/agb.html");
                    }
                });

                button_terms.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openURL("http://play.publisher.example/privacy/" +
                                "?app=" + getPackageName() +
                                "&lng=" + getCurrentLocale().toString());
                    }
                });

                // With ads required, the advertising box is hidden but stays checked, so any
                // selection yields at least level 2, and the dialog cannot be dismissed except
                // through accept.
                if(adsRequired)
                {

                    ch_advertising.setEnabled(false);
                    ch_advertising.setChecked(true);
                    ch_advertising.setVisibility(View.GONE);
                    ch_personaldata.setEnabled(true);
                    diag.setCancelable(false);
                    diag.setCanceledOnTouchOutside(false);

                }

                final CheckBox secondBox = ch_personaldata;
                final CheckBox firstBox = ch_advertising;

                firstBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Unchecking advertising also unchecks and disables personal data;
                        // hgAssert throws if this happens while ads are required.
                        if (!isChecked)
                        {
                            hgAssert(!adsRequired, "Opting out of ads is forbidden and should be impossible in this app!");
                            // This setChecked triggers secondBox's own listener, which runs its
                            // comparison before this one continues.
                            secondBox.setChecked(false);
                            secondBox.setEnabled(false);
                        }
                        else
                        {
                            secondBox.setEnabled(true);
                        }
                        // The selection is compared with the stored level; a lower value shows the
                        // notice and switches the accept label to errorText.
                        if (computeConsentLevel(firstBox.isChecked(), secondBox.isChecked()) < getGDPRConsent())
                        {
                            forcedEdt.setEnabled(true);
                            forcedEdt.setVisibility(View.VISIBLE);
                            button_accept.setText(errorText);
                        }
                        else
                        {
                            forcedEdt.setEnabled(false);
                            forcedEdt.setVisibility(View.INVISIBLE);
                            button_accept.setText(acceptedText);
                        }
                    }
                });
                secondBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (computeConsentLevel(firstBox.isChecked(),secondBox.isChecked()) < getGDPRConsent())
                        {
                            forcedEdt.setEnabled(true);
                            forcedEdt.setVisibility(View.VISIBLE);
                            button_accept.setText(errorText);
                        }
                        else
                        {
                            // Raising from 2 to 3 also shows the notice, but the accept label
                            // stays acceptedText.
                            if((computeConsentLevel(firstBox.isChecked(),secondBox.isChecked())==3)
                                    &&(getGDPRConsent() == 2)){

                                forcedEdt.setEnabled(true);
                                forcedEdt.setVisibility(View.VISIBLE);
                                button_accept.setText(acceptedText);
                            }
                            else
                            {
                                forcedEdt.setEnabled(false);
                                forcedEdt.setVisibility(View.INVISIBLE);
                                button_accept.setText(acceptedText);
                            }
                        }

                    }

                });

                button_accept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int select = computeConsentLevel(firstBox.isChecked(),secondBox.isChecked());
                        // Computed before setGDPRConsent, because that call overwrites the stored
                        // level this comparison needs.
                        final boolean forcedClose = select < getGDPRConsent() ? true : false;
                        // When the level drops, setGDPRConsent already ends the process, so the
                        // exit below is a second path to the same result.
                        setGDPRConsent(select);

                        if (forcedClose)
                        {
                            getActivity().finishAffinity();
                            System.exit(0);
                        }

                        diag.dismiss();
                    }
                });

                diag.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the flag on dismissal allows displayTripletGDPRDialog to open a
                        // new dialog.
                        tripletDialogShowing = false;
                    }
                });

                diag.show();
            }

        });
    }

    /**
     * Loads the level lazily. A stored value of 1 to 3 is cached and returned. Otherwise 1 is
     * returned without caching, and the dialog is optionally shown, so later calls read the
     * preference again until a choice is stored.
     */
    public static int getGDPRConsent(boolean displayIfNotExists) {
        // Legacy mode bypasses both memory and preferences and always reports full consent.
        if(useOldConsentHandling)
            return 3;

        if(gdprConsent == 0)
        {
            int stored = getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE).getInt("GDPRUserConsent", -1);

            // Only 1 to 3 count as a real choice; the -1 default or any other number is treated as
            // missing.
            if (stored > 0 && stored <= 3)
            {
                gdprConsent = stored;
                return gdprConsent;
            }

            // A dialog already open makes this call return at once because of
            // tripletDialogShowing.
            if(displayIfNotExists)
                displayTripletGDPRDialog();
            return 1;
        }

        return gdprConsent;
    }

    public static void requestPermission(String permission,IPermissionCallback callback) {
        // An existing grant reports success immediately on the calling thread, and no request code
        // is used.
        if(checkPermission(permission)) {
            callback.OnPermissionGranted(permission);
            return;
        }

        // The outcome arrives only when onRequestPermissionsResult is called with the code
        // returned by registerPermissionCallback.
        ActivityCompat.requestPermissions(
                FrameworkWrapper.getActivity(),
                new String[] { permission },
                FrameworkWrapper.registerPermissionCallback(callback));
    }

}
