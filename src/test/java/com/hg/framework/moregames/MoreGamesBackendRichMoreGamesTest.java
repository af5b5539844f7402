/*
 * Tests the rich more-games backend against a local HTTP server that serves android.zip and
 * android.md5 from the served map. startWithBackend builds the game activity, then creates and
 * inits the backend through MoreGamesManager with that server as the cache URL. display asks for
 * the page and returns the activity started for a result, or null. The tests check the callback,
 * the page loaded from the cache through a content URI, and that a bad md5, an unwritable entry or
 * a path out of the cache leaves the cache as it was. Cache-updater threads are joined before any
 * cached file is read.
 */
package com.hg.framework.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;
import com.hg.framework.manager.MoreGamesManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesBackendRichMoreGamesTest {
    /**
     * Also the name that comes back in each callback, as in "0 moregames".
     */
    private static final String BACKEND = "moregames";
    /**
     * callbacks() asserts this id as the first argument of every fireNativeCallback.
     */
    private static final int CALLBACK_ID = 5;

    /**
     * A concurrent map, because the server's handler thread reads it while serve replaces the
     * entries on the test thread.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private File cacheDir;

    @After
    public void tearDown() throws Exception {
        // Waits for the updaters first, so no thread still writes into the cache while the backend
        // is disposed and the files are deleted.
        joinUpdaters();
        MoreGamesManager.dispose(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) {
            server.stop(0);
        }
        if (cacheDir != null && cacheDir.exists()) {
            // Deletes only the files directly in the cache folder; the folder itself stays.
            for (File f : cacheDir.listFiles()) {
                f.delete();
            }
        }
        NativeCalls.clear();
    }

    /** Serves the zip as /android.zip and the md5 as /android.md5 (the zip's own md5 when null). */
    private void serve(byte[] zip, String md5) throws Exception {
        served.put("/android.zip", zip);
        // Without an md5 argument the zip's own digest is served, so it verifies; a fixed string
        // such as the one in the second test makes the check fail.
        served.put("/android.md5", (md5 != null ? md5 : md5(zip)).getBytes(StandardCharsets.US_ASCII));
        // The server starts once per test; a later serve only swaps the map's entries, so the URL
        // already in the backend's config stays valid.
        if (server == null) {
            // Port 0 lets the system pick a free port, which startWithBackend reads back through
            // getAddress().getPort().
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = served.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpServer that the 404 has no body.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The arguments alternate entry name and text; an odd count throws when i + 1 runs
            // past the end.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // Names go into the zip as given, so "../outside.html" stays a path that leaves
                // the folder it is unpacked into.
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // Each digest byte becomes two lowercase hex digits (byte 10 gives "0a", byte -1 gives
            // "ff"), making 32 characters for an MD5.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void joinUpdaters() throws InterruptedException {
        // Scans the live threads once and waits for each updater; an updater started after this
        // scan is not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MoreGamesCacheUpdater) {
                t.join();
            }
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the game with the backend created and initialised as the native game does, the zip from this machine. */
    private Application startWithBackend() throws Exception {
        com.hg.framework.FrameworkWrapperTest.forgetFileProviderRoots();
        Application app = Robolectric.buildActivity(Application.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The folder the backend is expected to unpack into; the tests read it and tearDown
        // empties it.
        cacheDir = new File(app.getCacheDir().getCanonicalPath(), "moregames");
        // Forgets the calls made while the activity started, so callbacks() sees only the
        // manager's calls.
        NativeCalls.clear();
        HashMap<String, String> config = new HashMap<>();
        config.put("moregames.platform", "android");
        // Needs serve to have run first; with no server the port lookup throws.
        config.put("moregames.cache.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MoreGamesManager.configure(CALLBACK_ID);
        assertTrue(MoreGamesManager.create(BACKEND, MoreGamesBackendRichMoreGames.class.getName(), config));
        MoreGamesManager.init(BACKEND);
        // Runs what init posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The callbacks the engine got: method ordinal and name. */
    private static List<String> callbacks() {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            if (call.method.equals("fireNativeCallback")) {
                assertEquals(CALLBACK_ID, call.args[0]);
                out.add(call.args[1] + " " + call.args[2]);
            }
        }
        // Clearing here makes each callbacks() check see only the calls made since the previous
        // one.
        NativeCalls.clear();
        return out;
    }

    private static ShadowActivity.IntentForResult display(Application app) {
        MoreGamesManager.displayMoreGames(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the manager started no activity, as when nothing is cached yet.
        return shadowOf(app).getNextStartedActivityForResult();
    }

    @Test
    public void pageOpensFromTheCacheAndThePlayButtonAnswers() throws Exception {
        serve(zip("index.html", "<html>games</html>", "back.gif", "GIF89a"), null);
        Application app = startWithBackend();

        // no cache yet: answered at once while the cache is fetched
        assertNull(display(app));
        // Ordinal 0 with the backend's name is the answer given at once.
        assertEquals(List.of("0 moregames"), callbacks());
        joinUpdaters();
        assertEquals("<html>games</html>", read(new File(cacheDir, "index.html")));

        ShadowActivity.IntentForResult page = display(app);
        assertEquals(MoreGamesActivity.class.getName(), page.intent.getComponent().getClassName());
        MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class, page.intent).setup().get();
        // The base URL the page's HTML was loaded with.
        String base = shadowOf((WebView) activity.findViewById(R.id.more_games_web_view)).getLastLoadDataWithBaseURL().baseUrl;
        assertEquals("content://com.hg.pacificfrontfree.fileprovider/moregames/", base);
        // Reading through the content resolver shows that the URI maps back to the file in the
        // cache.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(base + "index.html"))) {
            assertEquals("<html>games</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Opening the page sends no callback; the answer comes only once its result is received.
        assertEquals(List.of(), callbacks());

        activity.findViewById(R.id.more_games_button).performClick();
        assertTrue(activity.isFinishing());
        // Robolectric does not return the finished activity's result by itself, so the test hands
        // it back.
        shadowOf(app).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("0 moregames"), callbacks());
    }

    @Test
    public void onlyAVerifiedZipReplacesTheCacheAndOnlyInsideIt() throws Exception {
        serve(zip("index.html", "v1", "../outside.html", "x"), null);
        Application app = startWithBackend();
        display(app);
        joinUpdaters();
        assertEquals("v1", read(new File(cacheDir, "index.html")));
        // The "../" entry would have landed in the cache folder's parent.
        assertFalse(new File(cacheDir.getParentFile(), "outside.html").exists());

        // a new zip whose md5 doesn't match: fetched when the page closes, and refused
        serve(zip("index.html", "v2"), "0123456789abcdef0123456789abcdef");
        ShadowActivity.IntentForResult page = display(app);
        // Receiving the page's result is what starts the new fetch.
        shadowOf(app).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        joinUpdaters();
        assertEquals("v1", read(new File(cacheDir, "index.html")));

        // a verified zip with an entry that can't be written leaves the old cache as it was
        serve(zip("index.html", "v3", "missing/page.html", "x"), null);
        page = display(app);
        shadowOf(app).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        joinUpdaters();
        assertEquals("v1", read(new File(cacheDir, "index.html")));
    }
}
