/*
 * The launcher activity: a WebView, built in code, showing assets/index.html with a Bridge attached
 * as window.Torvano. The page's console errors go to TorvanoApp.pageError() for the next crash
 * report, and the bridge's Nearby stops with the activity.
 */
package app.torvano.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MainActivity extends Activity {
  private Bridge bridge;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage m) {
        if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
          TorvanoApp.pageError(m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
        return super.onConsoleMessage(m);
      }
    });
    bridge = new Bridge(this, web);
    web.addJavascriptInterface(bridge, "Torvano");
    web.loadUrl("file:///android_asset/index.html");
    setContentView(web);
  }

  /** The installer's answer to Bridge.installApk(): when Android wants the user's OK, ask for it. */
  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION)
      startActivity(i.getParcelableExtra(Intent.EXTRA_INTENT));
  }

  @Override protected void onDestroy() {
    bridge.nearby.stop();
    super.onDestroy();
  }
}
