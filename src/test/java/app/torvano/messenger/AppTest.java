package app.torvano.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: the start, the crash report and the page's errors. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void startOpensThePageWithTheBridge() throws Exception {
    Page page = new Page();
    assertTrue(RuntimeEnvironment.getApplication() instanceof TorvanoApp);
    assertEquals("Torvano Messenger", page.activity.getString(R.string.app_name));
    assertTrue(page.view.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", page.web.getLastLoadedUrl());
    assertTrue(page.bridge != null);
    try (InputStream in = page.activity.getAssets().open("index.html")) {
      String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html.contains("function onNative(channel, o)"));
      assertTrue(html.contains("Torvano.takeCrash()"));
    }
  }

  @Test public void crashInAThreadIsSavedPassedOnAndShownOnceAtTheNextStart() throws Exception {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> passedOn = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    IllegalStateException boom = new IllegalStateException("boom");
    try {
      RuntimeEnvironment.getApplication().onCreate();
      Thread t = new Thread(() -> { throw boom; }, "sync");
      t.start();
      t.join();
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    assertEquals(List.of(boom), passedOn);
    Page next = new Page();
    String report = next.bridge.takeCrash();
    assertTrue(report, report.startsWith("Torvano Messenger 2.05.1 on " + Bridge.deviceLabel() + ", Android "));
    assertTrue(report, report.contains("\nCrash in thread sync\njava.lang.IllegalStateException: boom\n"));
    assertNull(next.bridge.takeCrash());
  }

  @Test public void pageConsoleErrorsAppearInTheNextCrashReport() {
    Page page = new Page();
    page.web.getWebChromeClient().onConsoleMessage(
      new ConsoleMessage("Uncaught TypeError: o is null", "file:///android_asset/index.html", 61, MessageLevel.ERROR));
    page.web.getWebChromeClient().onConsoleMessage(
      new ConsoleMessage("only a log", "file:///android_asset/index.html", 9, MessageLevel.LOG));
    TorvanoApp.save(page.activity, "Crash in thread main", new RuntimeException());
    String report = page.bridge.takeCrash();
    assertTrue(report, report.contains("\nRecent page errors:\n"));
    assertTrue(report, report.contains("\n- Uncaught TypeError: o is null (file:///android_asset/index.html:61)\n"));
    assertFalse(report, report.contains("only a log"));
  }

  @Test public void reportKeepsTheLast12PageErrorsEachCutTo400Characters() {
    Application app = RuntimeEnvironment.getApplication();
    assertNull(TorvanoApp.takeSaved(app));
    for (int i = 0; i < 14; i++) TorvanoApp.pageError("e" + (char) ('a' + i) + "x".repeat(500));
    TorvanoApp.save(app, "title", null);
    String report = TorvanoApp.takeSaved(app);
    String errors = report.substring(report.indexOf("Recent page errors:\n") + 20);
    String[] lines = errors.split("\n");
    assertEquals(12, lines.length);
    assertEquals("- ec" + "x".repeat(398), lines[0]);
    assertEquals("- en" + "x".repeat(398), lines[11]);
  }
}
