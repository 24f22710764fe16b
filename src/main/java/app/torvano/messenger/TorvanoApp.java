/*
 * Saves a crash report to a file in app storage when any thread throws an uncaught exception, then
 * passes the exception on to the previously installed handler. pageError() keeps the last 12 page
 * errors, each cut to 400 characters, and save() appends them to the report. Both use the class
 * monitor. takeSaved() returns the saved report once, then deletes the file.
 */
package app.torvano.messenger;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/* Process-wide safety net: on an uncaught exception, save a short report in
   app-private storage. takeSaved() hands it out once and deletes it. */
public class TorvanoApp extends Application {
  static final String CRASH_FILE = "last-problem.txt";
  // The last few page errors, appended to the crash report.
  private static final ArrayDeque<String> recent = new ArrayDeque<>();

  @Override public void onCreate() {
    super.onCreate();
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    Context app = getApplicationContext();
    // Runs on the crashing thread. save() failures are swallowed so the previous handler still
    // runs; with no previous handler the process is killed outright.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try { save(app, "Crash in thread " + t.getName(), e); } catch (Throwable ignored) {}
      if (old != null) old.uncaughtException(t, e);
      else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
    });
  }

  /**
   * Keeps a ring of at most 12 entries, dropping the oldest first.
   */
  static synchronized void pageError(String s) {
    if (s == null) return;
    if (s.length() > 400) s = s.substring(0, 400);
    recent.addLast(s);
    while (recent.size() > 12) recent.removeFirst();
  }

  /**
   * The stack trace is cut to 6000 characters. Write errors are swallowed, so a failed save leaves
   * any older report in place.
   */
  static void save(Context c, String title, Throwable e) {
    StringBuilder sb = new StringBuilder();
    sb.append("Torvano Messenger 2.05.1 on ").append(Bridge.deviceLabel())
      .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
      .append(title).append('\n');
    if (e != null) {
      StringWriter w = new StringWriter();
      e.printStackTrace(new PrintWriter(w));
      String s = w.toString();
      sb.append(s.length() > 6000 ? s.substring(0, 6000) : s);
    }
    // Same monitor as pageError(), so the list cannot change while it is copied.
    synchronized (TorvanoApp.class) {
      if (!recent.isEmpty()) {
        sb.append("\nRecent page errors:\n");
        for (String s : recent) sb.append("- ").append(s).append('\n');
      }
    }
    try (FileOutputStream f = new FileOutputStream(new File(c.getFilesDir(), CRASH_FILE))) {
      f.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
  }

  /**
   * Reads with a single read into a buffer capped at 20000 bytes, so a longer report comes back
   * truncated. The file is deleted in finally, even when reading fails, so each report is handed
   * out at most once.
   */
  static String takeSaved(Context c) {
    File f = new File(c.getFilesDir(), CRASH_FILE);
    if (!f.exists()) return null;
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] b = new byte[(int) Math.min(f.length(), 20000L)];
      int n = in.read(b);
      return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : null;
    } catch (Exception ignored) {
      return null;
    } finally {
      f.delete();
    }
  }
}
