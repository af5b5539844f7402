/*
 * Tests FrameworkWrapper, the static bridge the native game calls for device facts, UI, HTTP,
 * news, notifications, permissions, sharing and insets, on a Robolectric activity. setUp clears
 * FileProvider's cached roots, sets up the activity, drains the main looper and clears
 * NativeCalls, so each test sees only its own calls. Answers reach native code as
 * fireNativeCallback with args [object, method, message, details, data]. callbacks() filters
 * those, and awaitCallback polls for answers sent from worker threads. Work posted to the main
 * looper is run with idle() before assertions. serve starts a local HTTP server whose address is
 * passed to the HTTP and news methods.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hg.android.cocos2dx.Application;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrameworkWrapperTest {
    /**
     * Kept so notification tests can hand the activity a new intent, as a tap would.
     */
    private ActivityController<Application> controller;
    private Application app;
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String requestQuery;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity exists so FileProvider resolves roots under this test's data
        // dir; a stale entry would point the shared image's content URI at another test's cache.
        forgetFileProviderRoots();
        controller = Robolectric.buildActivity(Application.class).setup();
        idle();
        app = controller.get();
        NativeCalls.clear();
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no grace delay for open exchanges.
        if (server != null) server.stop(0);
        NativeCalls.clear();
    }

    /** FileProvider keeps an authority's roots for the whole process, but each test has its own data dir. */
    public static void forgetFileProviderRoots() throws Exception {
        // The cache is a static field, so it is read with a null instance.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The native callbacks so far, as [object, method, message, details, data]. */
    static List<Object[]> callbacks() {
        List<Object[]> out = new ArrayList<>();
        for (NativeCalls.Call c : NativeCalls.all()) {
            // Only callbacks count; nativeLog and other recorded calls are skipped.
            if (c.method.equals("fireNativeCallback")) out.add(c.args);
        }
        return out;
    }

    /** Waits for a callback that comes from a worker thread. */
    static Object[] awaitCallback() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about 5 seconds; on timeout the size check below
        // fails with 0.
        for (int i = 0; i < 500 && callbacks().isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, callbacks().size());
        return callbacks().get(0);
    }

    private String serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Stored for the news test, which checks the query the wrapper built.
            requestQuery = exchange.getRequestURI().getRawQuery();
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The context "/" matches every path, so the "/news" path reaches the same handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
    }

    @Test
    public void deviceAndAppFacts() {
        assertEquals(Build.MODEL, FrameworkWrapper.getDeviceName());
        assertEquals(Build.MANUFACTURER, FrameworkWrapper.getVendorName());
        assertEquals(35, FrameworkWrapper.getSDKVersion());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3221225472 bytes (3 GiB); the shadow reports it as total memory.
        memory.totalMem = 3L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3L << 30, FrameworkWrapper.getMemorySize());
        assertEquals(app.getResources().getDisplayMetrics().densityDpi, FrameworkWrapper.getDisplayDensity());
        assertEquals("com.hg.pacificfrontfree", FrameworkWrapper.getPackageName());
        assertEquals("1.0", FrameworkWrapper.getVersionNumber());
        // The first call stores the id under "UniqueIdent" in the "options" preferences, and the
        // second call returns the same id.
        String id = FrameworkWrapper.getUniqueInstallationID();
        assertEquals(id, app.getSharedPreferences("options", 0).getString("UniqueIdent", null));
        assertEquals(id, FrameworkWrapper.getUniqueInstallationID());
        assertNotEquals(FrameworkWrapper.getRandomUUID(), FrameworkWrapper.getRandomUUID());
        assertNotNull(FrameworkWrapper.getExternalStorageDirectory());
        assertTrue(FrameworkWrapper.getExternalImageDirectory().endsWith("Pictures"));
        assertEquals("en_US", FrameworkWrapper.getCurrentLocale());
        // Tests run on the main thread, which the wrapper reports as "UI Thread".
        assertEquals("UI Thread", FrameworkWrapper.getThreadInfo());
    }

    @Test
    public void currentLocaleUsesNewLanguageCodes() {
        Locale saved = Locale.getDefault();
        try {
            // A locale built from "in" must be reported with language "id".
            Locale.setDefault(new Locale("in", "ID"));
            assertEquals("id_ID", FrameworkWrapper.getCurrentLocale());
            Locale.setDefault(new Locale("de"));
            // With no country, the result still ends with the separator: "de_".
            assertEquals("de_", FrameworkWrapper.getCurrentLocale());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void logLevelsReachNativeLog() {
        FrameworkWrapper.logVerbose("v");
        FrameworkWrapper.logDebug("d");
        FrameworkWrapper.logInfo("i");
        FrameworkWrapper.logWarning("w");
        FrameworkWrapper.logError("e");
        // Levels map to 0 through 4 in order, verbose to error.
        assertEquals("[nativeLog[0, v], nativeLog[1, d], nativeLog[2, i], nativeLog[3, w], nativeLog[4, e]]",
                NativeCalls.all().toString());
    }

    @Test
    public void displayToastShowsText() {
        // A duration of 1 is passed through as the toast length unchanged.
        FrameworkWrapper.displayToast("hello", 1);
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void toastDurationInMillisecondsOver2000IsLong() {
        // 5000 gives LENGTH_LONG and 1000 gives LENGTH_SHORT.
        FrameworkWrapper.displayToast("long", 5000);
        idle();
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        FrameworkWrapper.displayToast("short", 1000);
        idle();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void systemDialogAnswersEachButtonAndCancel() {
        // Three dialogs for object 7, method 2: positive answers "1", negative answers "0".
        FrameworkWrapper.displaySystemDialog(7, 2, "title", "text", "yes", "no");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        FrameworkWrapper.displaySystemDialog(7, 2, "title", "text", "yes", "no");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // With no second button, cancelling the dialog still answers "1", the same as the positive
        // button.
        FrameworkWrapper.displaySystemDialog(7, 2, "title", "text", "ok", null);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        List<Object[]> calls = callbacks();
        assertEquals(3, calls.size());
        for (Object[] c : calls) {
            assertEquals(7, c[0]);
            assertEquals(2, c[1]);
        }
        assertArrayEquals(new String[] {"1"}, (String[]) calls.get(0)[3]);
        assertArrayEquals(new String[] {"0"}, (String[]) calls.get(1)[3]);
        assertArrayEquals(new String[] {"1"}, (String[]) calls.get(2)[3]);
    }

    @Test
    public void openUrlRateMeAndSettingsStartActivities() {
        ShadowActivity sa = shadowOf(app);
        FrameworkWrapper.openURL("http://example.invalid/page");
        idle();
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.invalid/page"), view.getData());

        // A null argument opens the store page for the app's own package.
        FrameworkWrapper.openRateMe(null);
        assertEquals(Uri.parse("market://details?id=com.hg.pacificfrontfree"), sa.getNextStartedActivity().getData());

        // Unlike openURL, these two start their activities at once, with no idle.
        FrameworkWrapper.openAppDetailsSettings();
        Intent settings = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.hg.pacificfrontfree"), settings.getData());
    }

    @Test
    public void openUrlWithoutBrowserShowsWebViewDialog() {
        // With activity checking on, no activity resolves the VIEW intent, so the wrapper falls
        // back to a dialog that loads the URL in a WebView.
        shadowOf(app.getApplication()).checkActivities(true);
        FrameworkWrapper.openURL("http://example.invalid/page");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        assertEquals("http://example.invalid/page", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Searches the view tree depth first and returns the first WebView, or null when none is
     * found.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void httpGetSendsCodeAndBody() throws Exception {
        // The answer comes from a worker thread, so the test polls instead of idling; details hold
        // the status code as text and data holds the raw body bytes.
        FrameworkWrapper.httpGetRequest(4, 1, serve(200, "body"));
        Object[] c = awaitCallback();
        assertEquals(4, c[0]);
        assertEquals(1, c[1]);
        assertArrayEquals(new String[] {"200"}, (String[]) c[3]);
        assertEquals("body", new String((byte[]) c[4], "UTF-8"));
    }

    @Test
    public void httpGetErrorStatusSendsItsCodeAndBody() throws Exception {
        // A 404 still delivers its code and body, with no empty or error answer in their place.
        FrameworkWrapper.httpGetRequest(4, 1, serve(404, "missing"));
        Object[] c = awaitCallback();
        assertArrayEquals(new String[] {"404"}, (String[]) c[3]);
        assertEquals("missing", new String((byte[]) c[4], "UTF-8"));
    }

    @Test
    public void checkNewsItemsSendsParsedCounts() throws Exception {
        // The counts are quoted strings, and the spacing and newline must not break parsing.
        String url = serve(200, "{\"news\": \"3\",\n \"updates\":\"12\"}");
        FrameworkWrapper.checkNewsItems(5, 6, "amazon", url);
        // Runs main-looper work first; the answer itself is awaited from the worker.
        idle();
        Object[] c = awaitCallback();
        assertEquals(5, c[0]);
        assertEquals(6, c[1]);
        assertArrayEquals(new String[] {"3", "12"}, (String[]) c[3]);
        // The query must start "webview&platform=amazon&lang=" and end "&itemCount"; the language
        // between depends on the device.
        assertTrue(requestQuery, requestQuery.startsWith("webview&platform=amazon&lang=") && requestQuery.endsWith("&itemCount"));
    }

    @Test
    public void newsCountParseRules() {
        // The callback is driven directly with five responses, each answering once in order.
        NewsFetchTask task = new NewsFetchTask(null, null, 5, 6);
        NewsCountCallback callback = new NewsCountCallback(task);
        String big = "{\"news\":\"3\",\"updates\":\"1\"}" + " ".repeat(255);
        // An unquoted news number reads as 0 while the quoted updates count is kept: {"0","1"}.
        callback.onRequestFinished(200, "{\"news\":3,\"updates\":\"1\"}".getBytes()); // unquoted news
        // A 500 status zeroes both counts even with a valid body.
        callback.onRequestFinished(500, "{\"news\":\"3\",\"updates\":\"1\"}".getBytes());
        // The same valid JSON padded to 281 characters gives zeros for both counts.
        callback.onRequestFinished(200, big.getBytes());
        // 99999999999 is beyond the int range; news reads 0 while updates stays 1.
        callback.onRequestFinished(200, "{\"news\":\"99999999999\",\"updates\":\"1\"}".getBytes());
        // Status 0 with no body gives zeros without failing.
        callback.onRequestFinished(0, null);
        List<Object[]> calls = callbacks();
        assertArrayEquals(new String[] {"0", "1"}, (String[]) calls.get(0)[3]);
        assertArrayEquals(new String[] {"0", "0"}, (String[]) calls.get(1)[3]);
        assertArrayEquals(new String[] {"0", "0"}, (String[]) calls.get(2)[3]);
        assertArrayEquals(new String[] {"0", "1"}, (String[]) calls.get(3)[3]);
        assertArrayEquals(new String[] {"0", "0"}, (String[]) calls.get(4)[3]);
    }

    @Test
    public void showNewsPageOpensPageAndAnswersOnClose() {
        // The stored "5" must be replaced by the time the page opens, in seconds, within one
        // second of now.
        app.getSharedPreferences("frameworkData", 0).edit().putString("framework.news.lastviewed", "5").commit();
        FrameworkWrapper.showNewsPage(8, 3, "android", "https://news.example/");
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsPageActivity.class.getName(), intent.getComponent().getClassName());
        String since = app.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed", null);
        assertTrue(Math.abs(Long.parseLong(since) - System.currentTimeMillis() / 1000) <= 1);

        // Builds the page from the captured intent, as Android would.
        ActivityController<NewsPageActivity> page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup();
        WebView web = findWebView(page.get().getWindow().getDecorView());
        assertEquals(FrameworkWrapper.getNewsPageUrl("https://news.example/", "android"), shadowOf(web).getLastLoadedUrl());
        // The page URL carries the newly stored time as its since value.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&since=" + since));
        // No answer comes until the page is finished and destroyed; then exactly one comes, for
        // object 8, method 3.
        assertTrue(callbacks().isEmpty());
        page.get().finish();
        page.pause().stop().destroy();
        assertEquals(1, callbacks().size());
        assertEquals(8, callbacks().get(0)[0]);
        assertEquals(3, callbacks().get(0)[1]);
    }

    @Test
    public void formatsDates() {
        Locale savedLocale = Locale.getDefault();
        TimeZone savedZone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // A fixed locale and zone keep the output stable; the timestamp falls at 22:13 UTC,
            // shown as 10:13 on the US 12-hour clock.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("11/14/23", FrameworkWrapper.formatTimestampToLocalizedDate(1700000000000L));
            String longForm = FrameworkWrapper.formatTimestampToLocalizedDateLong(1700000000000L);
            assertTrue(longForm, longForm.startsWith("November 14, 2023") && longForm.contains("10:13"));
        } finally {
            Locale.setDefault(savedLocale);
            TimeZone.setDefault(savedZone);
        }
    }

    @Test
    public void scheduledNotificationIsPostedRemovedAndOpensWithPayload() {
        FrameworkWrapper.scheduleNotification("Title", "Hi", null, null, false, 60, "payload");
        idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Scheduling sets one alarm, and firing it posts the notification.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The channel id is the package name plus ".notificationChannel", and its name comes from
        // the "stringFourth" resource.
        assertEquals("com.hg.pacificfrontfree.notificationChannel", n.getChannelId());
        assertEquals("stringFourth", nm.getNotificationChannel(n.getChannelId()).getName().toString());

        // the tap relaunches the game with the payload
        assertFalse(FrameworkWrapper.hasPendingNotification());
        assertNull(FrameworkWrapper.getNotificationData());
        // Handing the content intent to the activity stands for the tap; before it, no payload is
        // pending.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(FrameworkWrapper.hasPendingNotification());
        assertEquals("payload", FrameworkWrapper.getNotificationData());

        FrameworkWrapper.scheduleNotification("Title", "Later", null, null, false, 60, null);
        idle();
        // The first alarm has already fired, so only the new one is scheduled;
        // removeAllNotifications must clear both posted notifications and alarms.
        assertEquals(1, alarms.getScheduledAlarms().size());
        FrameworkWrapper.removeAllNotifications();
        idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void removeAllCancelsACodeThatEndsAStoredCode() {
        // The stored list already holds code 10, whose text ends in the new code 0; removal must
        // still cancel the alarm for code 0.
        app.getPreferences(0).edit().putString("alarm", "10;").commit();
        FrameworkWrapper.scheduleNotification("Title", null, null, null, false, 60, null); // code 0
        idle();
        FrameworkWrapper.removeAllNotifications();
        idle();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void eachNotificationOpensWithItsOwnPayload() {
        FrameworkWrapper.scheduleNotification("Fleet repaired", "Ready", null, null, false, 60, "repair:carrier");
        FrameworkWrapper.scheduleNotification("Daily reward", "Come back", null, null, false, 60, "reward:day2");
        idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Iterates over a copy, so changes firing makes to the scheduled list cannot break the
        // loop.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        idle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Fleet repaired".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                // Only the first notification is tapped; its own payload must come back, not the
                // later one's.
                controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
            }
        }
        assertEquals("repair:carrier", FrameworkWrapper.getNotificationData());
    }

    @Test
    public void permissionGrantedAndDenied() {
        // A grant answers ["CAMERA","1"]; a later denial with a rationale text but no rationale
        // flag answers ["CAMERA","0"].
        FrameworkWrapper.requestPermission(9, 4, Manifest.permission.CAMERA, null);
        ShadowActivity.PermissionsRequest req = shadowOf(app).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, req.requestedPermissions);
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        FrameworkWrapper.requestPermission(9, 4, Manifest.permission.CAMERA, "because");
        req = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        List<Object[]> calls = callbacks();
        assertEquals(2, calls.size());
        assertEquals(9, calls.get(0)[0]);
        assertEquals(4, calls.get(0)[1]);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, "1"}, (String[]) calls.get(0)[3]);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, "0"}, (String[]) calls.get(1)[3]);
    }

    @Test
    public void permissionRationaleRetriesOrDenies() {
        // With the rationale flag set, a denial shows a dialog with a "stringFirst" positive
        // button instead of answering.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        FrameworkWrapper.requestPermission(9, 4, Manifest.permission.CAMERA, "because");
        ShadowActivity.PermissionsRequest req = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("stringFirst", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(callbacks().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest retry = shadowOf(app).getLastRequestedPermission();
        // The retry uses a new request code, so the two system requests stay apart.
        assertNotEquals(req.requestCode, retry.requestCode);
        app.onRequestPermissionsResult(retry.requestCode, retry.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, callbacks().size());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, "0"}, (String[]) callbacks().get(0)[3]);

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(FrameworkWrapper.checkPermission(Manifest.permission.CAMERA));
        // Once granted, the request answers "1" at once, with no system request.
        FrameworkWrapper.requestPermission(9, 4, Manifest.permission.CAMERA, "because");
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, "1"}, (String[]) callbacks().get(1)[3]);
    }

    @Test
    public void shareCopiesImageAndAnswersWhenChooserReturns() throws Exception {
        File image = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The image is copied into the cache's "hgutil_shared" folder and offered through the
        // package's ".fileprovider" authority.
        FrameworkWrapper.share(2, 9, "subject", "text", image.getPath());
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.hg.pacificfrontfree.fileprovider/hgutil_shared/shot.png", uri.toString());
        File copy = new File(app.getCacheDir(), "hgutil_shared/shot.png");
        assertTrue(copy.exists());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(callbacks().isEmpty());
        // A returned chooser deletes the copy and answers once, for object 2, method 9.
        shadowOf(app).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        assertFalse(copy.exists());
        assertEquals(1, callbacks().size());
        assertEquals(2, callbacks().get(0)[0]);
        assertEquals(9, callbacks().get(0)[1]);

        // With no image the share is plain text, and a cancelled chooser still answers.
        FrameworkWrapper.share(2, 9, null, "only text", null);
        started = shadowOf(app).getNextStartedActivityForResult();
        send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        shadowOf(app).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(2, callbacks().size());
    }

    @Test
    public void galleryVibrationScreenAndViews() {
        FrameworkWrapper.updateDeviceGallery("/sdcard/Pictures/a.png");
        // The scan broadcast is the last one sent, carrying the path as a file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/Pictures/a.png"), scan.getData());

        // Vibration support depends on the VIBRATE permission; 0.25 seconds becomes 250 ms.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        assertTrue(FrameworkWrapper.isVibraSupported());
        FrameworkWrapper.vibrate(0.25f);
        assertEquals(250, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        FrameworkWrapper.setKeepScreenOn(true);
        // Keep-screen-on is posted to the main looper, while addView and removeView take effect at
        // once.
        idle();
        assertTrue(app.getGameLayout().getKeepScreenOn());

        TextView v = new TextView(app);
        FrameworkWrapper.addView(v);
        assertEquals(app.getGameLayout(), v.getParent());
        FrameworkWrapper.removeView(v);
        assertNull(v.getParent());
    }

    @Test
    public void assetsForNativeCode() throws Exception {
        assertEquals(app.getAssets(), FrameworkWrapper.getAssetManager());
        // The bundled silence.wav is 844 bytes; a missing asset gives null rather than an
        // exception.
        AssetFileDescriptor fd = FrameworkWrapper.openAssetFileDescriptor("silence.wav");
        assertEquals(844, fd.getLength());
        fd.close();
        assertNull(FrameworkWrapper.openAssetFileDescriptor("missing.wav"));
    }

    @Test
    public void insetsChangeReachesSafeAreaListener() {
        FrameworkWrapper.addSafeAreaChangeListener(3, 5);
        // A cutout of 30 on the left and 40 on the right must call back once, for object 3, method
        // 5, and set the left and right insets.
        setCutout(new DisplayCutout(Insets.of(30, 0, 40, 0), null, null, null, null));
        assertEquals(1, callbacks().size());
        assertEquals(3, callbacks().get(0)[0]);
        assertEquals(5, callbacks().get(0)[1]);
        assertEquals(30f, FrameworkWrapper.getSafeAreaInset(FrameworkWrapper.SafeAreaInset.LEFT.ordinal()), 0f);
        assertEquals(40f, FrameworkWrapper.getSafeAreaInset(FrameworkWrapper.SafeAreaInset.RIGHT.ordinal()), 0f);
        assertEquals(0f, FrameworkWrapper.getSafeAreaInset(FrameworkWrapper.SafeAreaInset.TOP.ordinal()), 0f);

        FrameworkWrapper.removeSafeAreaChangeListener(3, 5);
        // After removal no callback comes, though the inset getter still tracks the new zero
        // cutout.
        setCutout(DisplayCutout.NO_CUTOUT);
        assertEquals(1, callbacks().size());
        assertEquals(0f, FrameworkWrapper.getSafeAreaInset(FrameworkWrapper.SafeAreaInset.LEFT.ordinal()), 0f);
    }

    /** The window's insets change as the system reports a new display cutout. */
    private void setCutout(DisplayCutout cutout) {
        // Copies the controller's insets state, sets a 320x470 display frame and the cutout, and
        // feeds it back so the view tree dispatches the new insets.
        InsetsController controller = app.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(controller.getState(), true);
        state.setDisplayFrame(new Rect(0, 0, 320, 470));
        state.setDisplayCutout(cutout);
        controller.onStateChanged(state);
        idle();
    }
}
