/*
 * Checks a remote JSON manifest for a newer Android build and, when asked, downloads that APK into
 * the app's cache directory and passes it to the system installer through Bridge. check() reads a
 * size-capped manifest and rejects it unless every field matches a strict pattern and the version
 * beats CURRENT_VERSION. It stores the accepted fields in the static latest. install() depends on
 * that stored record and calls check() itself while it is still null. The download is bounded by
 * the manifest size and must match its SHA-256 before installApk runs.
 */
package app.torvano.messenger;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-app updater (Check for updates / Update now). Fetches the public
 * manifest with a plain GET and no caches, and verifies the downloaded APK's
 * size and SHA-256 against it before it's ever handed to the installer.
 */
final class Updater {
    private static final String VERSIONS_URL = "https://messenger-updates.example/downloads/latest.json";
    private static final String DOWNLOAD_BASE = "https://messenger-updates.example/downloads/";
    private static final String CURRENT_VERSION = "2.05.1";

    /**
     * Shared by check() and install(). It stays null until a manifest passes every test, and a
     * later failed check leaves any earlier value in place.
     */
    private static JSONObject latest; // filled by check()

    /**
     * The system property torvano.updates, read at each call, replaces the downloads base (ending
     * in a slash) under which latest.json and the APK are fetched; unset, url stays as given.
     */
    private static String at(String url, String name) {
        String base = System.getProperty("torvano.updates");
        return base == null ? url : base + name;
    }

    /** newer("0.1.10", "0.1.9") — numeric per segment, so .10 > .9. */
    static boolean newer(String a, String b) {
        // Only the first three segments count, and missing or non-numeric ones become 0, so
        // newer("1.2", "1.2.0") is false.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int xi = i < x.length ? parse(x[i]) : 0, yi = i < y.length ? parse(y[i]) : 0;
            if (xi != yi) return xi > yi;
        }
        return false;
    }

    /**
     * Any parse failure, including a number past int range, yields 0 instead of throwing.
     */
    private static int parse(String s) { try { return Integer.parseInt(s); } catch (Exception t) { return 0; } }

    /** Fetch + validate the manifest. Returns {version, notes, size} or null
     *  if there's nothing newer. Remembers it for install(). */
    static Object check(Context ctx) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(at(VERSIONS_URL, "latest.json")).openConnection();
            c.setUseCaches(false); c.setConnectTimeout(15000); c.setReadTimeout(20000);
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192]; int n;
                // The size test runs after each write, so up to one 8192-byte buffer past the
                // 200000 limit may be held before null is returned.
                while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n); if (bo.size() > 200000) return null; }
            } finally { c.disconnect(); }

            JSONObject m = new JSONObject(bo.toString("UTF-8"));
            String ver = m.optString("version");
            JSONObject android = m.optJSONObject("files") == null ? null : m.getJSONObject("files").optJSONObject("android");
            // The file name may hold only word characters, dots and hyphens, so it can be used
            // directly as a file name and appended to the download base. Any failed test returns
            // null, the same as no update.
            if (!ver.matches("\\d+\\.\\d+\\.\\d+") || android == null
                    || !newer(ver, CURRENT_VERSION)
                    || !android.optString("file").matches("[\\w.-]+\\.apk")
                    || !android.optString("sha256").matches("[a-f0-9]{64}")
                    || android.optLong("size") <= 0) return null;
            latest = new JSONObject()
                    .put("version", ver)
                    .put("file", android.getString("file"))
                    .put("sha256", android.getString("sha256"))
                    .put("size", android.getLong("size"))
                    .put("notes", m.optJSONArray("notes") == null ? new JSONArray() : m.getJSONArray("notes"));
            // The caller gets only version, notes and size; the file name and hash stay in latest.
            return new JSONObject().put("version", ver).put("notes", latest.get("notes"))
                    .put("size", android.getLong("size"));
        } catch (Exception t) { return null; }
    }

    /** Download the APK, verify it by SHA-256 built-in, and hand it to the
     *  system installer. Android needs the unknown-source grant first; without
     *  it we ask for it and stop. */
    static Object install(Bridge b) throws Exception {
        JSONObject out = new JSONObject();
        // A stored result is reused without refetching, so install() acts on whatever manifest
        // check() last accepted.
        if (latest == null) check(b.ctx);
        if (latest == null) { out.put("ok", false); out.put("msg", "There's no newer version right now."); return out; }

        // Without the grant nothing is downloaded, and install() must be called again afterwards.
        if (!b.canInstall()) {
            b.askInstallPermission();
            out.put("ok", false);
            out.put("msg", "Android needs your OK first: turn on \"Allow from this source\" for Torvano Messenger, come back, and tap Update now again.");
            return out;
        }
        File dir = new File(b.ctx.getCacheDir(), "update"); dir.mkdirs();
        File apk = new File(dir, latest.getString("file"));
        long expected = latest.getLong("size");
        HttpURLConnection c = (HttpURLConnection) new URL(at(DOWNLOAD_BASE + latest.getString("file"), latest.getString("file"))).openConnection();
        c.setUseCaches(false); c.setConnectTimeout(20000); c.setReadTimeout(60000);
        if (c.getResponseCode() != 200) { out.put("ok", false); out.put("msg", "The download didn't start (" + c.getResponseCode() + ")."); c.disconnect(); return out; }
        long done = 0; long lastUI = 0;
        try (InputStream in = c.getInputStream(); OutputStream fo = new FileOutputStream(apk)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) {
                // Counting before the write aborts as soon as the total passes size, so at most
                // size bytes reach the file.
                done += n; if (done > expected) throw new Exception("The download was bigger than expected.");
                fo.write(buf, 0, n);
                long now = System.currentTimeMillis();
                // lastUI starts at 0, so the first chunk always reports. After a report at t,
                // chunks at t+50 and t+120 are skipped and one at t+260 reports.
                if (now - lastUI > 200) { lastUI = now; b.updateProgress(done, expected); }
            }
        } finally { c.disconnect(); }
        // A connection that closes early ends the loop normally, so the byte count is checked
        // here, and the partial file is deleted.
        if (done != expected) { apk.delete(); throw new Exception("The download stopped part way. Try again."); }
        // built-in verification before the installer ever sees it
        String got = Bridge.sha256(apk);
        if (!got.equals(latest.getString("sha256"))) {
            apk.delete();
            throw new Exception("The download didn't match the published checksum, so it wasn't installed. Try again later.");
        }
        b.updateInstalling();
        b.installApk(apk); // hand it to the system installer
        // ok true means the APK was verified and passed to installApk.
        out.put("ok", true); out.put("how", "android");
        return out;
    }
}
