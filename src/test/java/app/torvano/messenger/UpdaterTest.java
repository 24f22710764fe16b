package app.torvano.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 5 against stubs/update-server, reached through the torvano.updates setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  private static final byte[] APK = new byte[150000];
  private static File served;
  private static String base;
  private static Process server;

  @BeforeClass public static void startUpdateServer() throws Exception {
    File dir = Files.createTempDirectory("updates").toFile();
    new Random(7).nextBytes(APK);
    File apk = new File(dir, "torvano-2.06.0.apk");
    Files.write(apk.toPath(), APK);
    served = new File(dir, "served");
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    server = new ProcessBuilder("stubs/update-server", apk.getPath(), "2.06.0", "Faster sync", "" + port, served.getPath())
      .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    base = "http://127.0.0.1:" + port + "/";
    for (int i = 0; ; i++, Thread.sleep(50)) {
      try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException e) { if (i == 200) throw e; }
    }
  }

  @AfterClass public static void stopUpdateServer() { server.destroy(); }

  /** Serves latest.json (and the APK, when given) under base + folder + "/", and points the app there. */
  private static void serve(String folder, String latest, byte[] apk) throws IOException {
    File dir = new File(served, folder);
    dir.mkdirs();
    if (latest != null) Files.writeString(new File(dir, "latest.json").toPath(), latest);
    if (apk != null) Files.write(new File(dir, "u.apk").toPath(), apk);
    System.setProperty("torvano.updates", base + folder + "/");
  }

  private static String manifest(String version, String file, String sha, long size) {
    return "{\"version\":\"" + version + "\",\"notes\":[\"n\"],\"files\":{\"android\":"
      + "{\"file\":\"" + file + "\",\"sha256\":\"" + sha + "\",\"size\":" + size + "}}}";
  }

  private static Page checked(boolean grant) throws Exception {
    Page page = new Page();
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(grant);
    page.bridge.checkUpdate();
    page.until("onNative(\"check\"");
    return page;
  }

  @Test public void checkShowsTheNewerVersionOrThatThereIsNothingNewer() throws Exception {
    System.setProperty("torvano.updates", base);
    Page page = new Page();
    page.bridge.checkUpdate();
    assertEquals("onNative(\"check\",{\"version\":\"2.06.0\",\"notes\":[\"Faster sync\"],\"size\":150000})",
      Page.last(page.until("onNative(\"check\"")));

    serve("same", manifest("2.05.1", "u.apk", "a".repeat(64), 1), null);
    page.bridge.checkUpdate();
    assertEquals("onNative(\"check\",null)", Page.last(page.until("onNative(\"check\"")));
  }

  @Test public void updateNowDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
    System.setProperty("torvano.updates", base);
    Page page = checked(true);
    page.bridge.updateNow();
    List<String> calls = page.until("\"ok\"");
    assertTrue(calls.get(0), calls.get(0).matches("onNative\\(\"install\",\\{\"t\":\"progress\",\"done\":\\d+,\"total\":150000}\\)"));
    assertEquals("onNative(\"install\",{\"t\":\"installing\"})", calls.get(calls.size() - 2));
    assertEquals("onNative(\"install\",{\"ok\":true,\"how\":\"android\"})", Page.last(calls));
    PackageInstaller installer = page.activity.getPackageManager().getPackageInstaller();
    assertEquals(1, installer.getAllSessions().size());
    Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
  }

  @Test public void withoutTheInstallGrantAndroidIsAskedAndNothingDownloads() throws Exception {
    System.setProperty("torvano.updates", base);
    Page page = checked(false);
    page.bridge.updateNow();
    List<String> calls = page.until("\"ok\"");
    assertEquals(1, calls.size());
    assertTrue(calls.get(0), calls.get(0).contains("\"ok\":false,\"msg\":\"Android needs your OK first"));
    Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
    assertEquals("package:app.torvano.messenger", asked.getDataString());
    assertEquals(0, page.activity.getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test public void downloadsOfTheWrongSizeOrChecksumAreNotInstalled() throws Exception {
    String sum = Bridge.sha256(new File(served, "torvano-2.06.0.apk"));
    String[][] cases = {
      { "big", manifest("2.06.0", "u.apk", sum, 149999), "The download was bigger than expected." },
      { "short", manifest("2.06.0", "u.apk", sum, 150001), "The download stopped part way. Try again." },
      { "sum", manifest("2.06.0", "u.apk", "0" + sum.substring(1), 150000), "The download didn't match the published checksum" },
    };
    for (String[] c : cases) {
      serve(c[0], c[1], APK);
      Page page = checked(true);
      page.bridge.updateNow();
      String result = Page.last(page.until("\"ok\""));
      assertTrue(c[0] + ": " + result, result.startsWith("onNative(\"install\",{\"ok\":false,\"msg\":\"" + c[2]));
      assertFalse(page.calls().toString().contains("installing"));
    }
    assertEquals(0, RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test public void manifestsThatFailAnyTestMeanNoUpdate() throws Exception {
    String sha = "b".repeat(64);
    String[] bad = {
      manifest("2.6", "u.apk", sha, 1), manifest("2.06.0", "../u.apk", sha, 1), manifest("2.06.0", "u.zip", sha, 1),
      manifest("2.06.0", "u.apk", sha.toUpperCase(), 1), manifest("2.06.0", "u.apk", sha.substring(1), 1),
      manifest("2.06.0", "u.apk", sha, 0), "{\"version\":\"2.06.0\",\"files\":{}}", "not json",
      manifest("2.06.0", "u.apk", sha, 1) + " ".repeat(200001), null,
    };
    for (int i = 0; i < bad.length; i++) {
      serve("bad" + i, bad[i], null);
      assertNull(bad[i], Updater.check(RuntimeEnvironment.getApplication()));
    }
  }

  @Test public void versionsCompareNumericallyOnTheFirstThreeSegments() {
    assertTrue(Updater.newer("0.1.10", "0.1.9"));
    assertTrue(Updater.newer("3.0.0", "2.99.99"));
    assertFalse(Updater.newer("2.05.1", "2.05.1"));
    assertFalse(Updater.newer("1.2", "1.2.0"));
    assertFalse(Updater.newer("1.2.3.9", "1.2.3"));
  }
}
