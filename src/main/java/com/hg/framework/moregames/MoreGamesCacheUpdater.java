/*
 * Brings the more-games cache up to date in the background: it downloads the zip's md5 (the zip's
 * url with .md5 for .zip) and stops when it equals the cached one; else it downloads the zip,
 * checks it against that md5, replaces the cache folder's files with the zip's entries (only those
 * that stay inside the folder) and stores the md5 beside them. On any failure the old cache stays.
 */
package com.hg.framework.moregames;

import com.hg.framework.FrameworkWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each instance holds one zip url and the folder its contents go to, and all of the work happens
 * once, in run, on this thread.
 */
public class MoreGamesCacheUpdater extends Thread {
    private final String backendName;
    private final boolean debugLogs;
    private final String url;
    private final File cacheDir;

    public MoreGamesCacheUpdater(final String backendName, final boolean debugLogs, final String url, final File cacheDir) {
        this.setPriority(Thread.MIN_PRIORITY); // might take some work, so don't bother the main thread.
        this.backendName = backendName;
        this.debugLogs = debugLogs;
        this.url = url;
        this.cacheDir = cacheDir;
    }

    private void logDebug(final String text) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("MoreGamesCacheUpdater(" + backendName + "): " + text);
        }
    }

    private void logError(final String text, final Exception e) {
        FrameworkWrapper.logError("MoreGamesCacheUpdater(" + backendName + "): " + text + (e != null ? "\n    " + e : ""));
    }

    @Override
    public void run() {
        // The url must end in .zip: its last four characters are cut and .md5 appended, so
        // games.zip fetches games.md5 from the same place.
        logDebug("start downloading " + this.url);
        // load md5 hash first
        byte[] responseData = download(this.url.substring(0, this.url.length() - ".zip".length()) + ".md5");
        if (responseData == null) {
            logError("failed to load moregames md5 hash.", null);
            return;
        }
        // The hash is lowercased with a fixed locale and trimmed, so a trailing newline or
        // upper-case hex still equals the computed digest; the raw bytes are kept for storing.
        final String expectedMD5Hash = new String(responseData).toLowerCase(Locale.US).trim();

        // getCachedHash normalises the md5 file of the last stored cache the same way, so equal
        // strings mean the cache already holds this zip.
        if (expectedMD5Hash.equals(getCachedHash())) {
            logDebug("moregames hash is up to date.");
            return; // we already have the latest version, no need to download it.
        }

        // download cache zip
        byte[] zipData = download(this.url);
        if (zipData == null) {
            logError("failed to load moregames cache.", null);
            return;
        }

        // compare md5 hash
        final String responseDataMD5Hash = computeMd5(zipData).toLowerCase(Locale.US).trim();
        // The zip is held whole in memory and must match the published hash before anything on
        // disk changes.
        if (!expectedMD5Hash.equals(responseDataMD5Hash)) {
            logError("md5 hash failed. Has " + responseDataMD5Hash + ", expected: " + expectedMD5Hash, null);
            return;
        }

        // prepare a temporary folder, so the old cache stays until the new one is complete
        final File unpackDir = new File(cacheDir.getPath() + ".tmp");
        // A .tmp folder left by an earlier failed run is cleared first, so its stale files can't
        // reach the new cache.
        deleteFolder(unpackDir);
        unpackDir.mkdirs();

        // unpack zip
        boolean unpackFailed = false;
        try {
            ZipInputStream zipInStream = new ZipInputStream(new ByteArrayInputStream(zipData));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            int nBytesRead = 0;
            // read on a ZipInputStream stops at the end of the current entry, so each file gets
            // only its own bytes, and closeEntry moves on to the next entry.
            while ((zipEntry = zipInStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    try {
                        // Canonical paths resolve .. parts, so an entry named ../x lands outside
                        // unpackDir and is skipped. The appended separator keeps a sibling such as
                        // cache.tmp2 from passing the prefix test.
                        File out = new File(unpackDir, zipEntry.getName());
                        // only write entries that stay inside the cache directory
                        if (out.getCanonicalPath().startsWith(unpackDir.getCanonicalPath() + File.separator)) {
                            FileOutputStream fos = new FileOutputStream(out);
                            try {
                                while ((nBytesRead = zipInStream.read(buffer)) > 0) {
                                    fos.write(buffer, 0, nBytesRead);
                                }
                            } finally {
                                fos.close();
                            }
                        } else {
                            logError("store moregames zip #" + zipEntry.getName() + ": invalid path", null);
                        }
                    } catch (IllegalArgumentException e) {
                        // A name that can't form a path skips only that entry.
                        logError("store moregames zip #" + zipEntry.getName(), e);
                    } catch (IOException e) {
                        // An I/O error on one entry fails the update, yet the loop still reads the
                        // remaining entries before run returns.
                        logError("store moregames zip #" + zipEntry.getName(), e);
                        unpackFailed = true;
                    }
                }
                zipInStream.closeEntry();
            }
        } catch (IOException e) {
            logError("store moregames zip", e);
            // A broken zip stream ends the update with the old cache untouched; the next run
            // clears the partial .tmp folder.
            return;
        }
        if (unpackFailed) {
            return;
        }

        // store md5
        try {
            // The raw downloaded text is written, and getCachedHash normalises it when reading, so
            // later comparisons still match.
            FileOutputStream outputStream = new FileOutputStream(new File(unpackDir, "md5"));
            try {
                outputStream.write(responseData);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            logError("store moregames md5", e);
            return;
        }

        // clean old cache
        deleteFolder(cacheDir);
        // The old cache was deleted just before, so the finished folder can be renamed into its
        // place.
        if (!unpackDir.renameTo(cacheDir)) {
            logError("replace moregames cache", null);
            return;
        }
        logDebug("stored moregames cache. hash=" + responseDataMD5Hash + ", size=" + zipData.length);
    }

    /**
     * Deletes each entry listed directly in the folder, then the folder itself; an absent folder
     * is left alone.
     */
    private static void deleteFolder(final File folder) {
        if (folder.exists()) {
            for (File f : folder.listFiles()) {
                f.delete();
            }
            folder.delete();
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so the 16-byte digest gives 32 characters; %02x
     * prints a negative byte as its unsigned value, so -1 becomes ff. Without MD5 it logs and
     * returns an empty string.
     */
    private String computeMd5(final byte[] data) {
        String hash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            StringBuilder md5Sb = new StringBuilder();
            for (byte b : md.digest()) {
                md5Sb.append(String.format("%02x", b));
            }
            hash = md5Sb.toString();
        } catch (NoSuchAlgorithmException e) {
            hash = "";
            logError("compute MD5 Hash", e);
        }
        return hash;
    }

    /**
     * Returns the whole response body, or null after logging when opening or reading throws; run
     * treats null as a failed download.
     */
    private byte[] download(final String remoteUrl) {
        byte[] buffer = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            buffer = readFromStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            logError("download " + remoteUrl, e);
        }
        return buffer;
    }

    /**
     * Gathers 1024-byte reads until read returns no more bytes; closing the stream is left to the
     * caller.
     */
    private static byte[] readFromStream(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] bytesRead = new byte[1024];
        int nBytesRead = 0;
        while ((nBytesRead = inputStream.read(bytesRead)) > 0) {
            byteStream.write(bytesRead, 0, nBytesRead);
        }
        byte[] result = byteStream.toByteArray();
        byteStream.close();
        return result;
    }

    /**
     * Returns the stored hash normalised like the downloaded one, or an empty string when the
     * cache folder is missing or its md5 file can't be read.
     */
    private String getCachedHash() {
        if (!cacheDir.exists()) {
            return "";
        }
        try {
            FileInputStream inputStream = new FileInputStream(new File(cacheDir, "md5"));
            byte[] responseData = readFromStream(inputStream);
            inputStream.close();
            return new String(responseData).toLowerCase(Locale.US).trim();
        } catch (IOException e) {
            logError("get cached hash", e);
            return "";
        }
    }
}
