package app.torvano.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as Android starts it, its bridge as the page sees it, and the calls made on the page. */
final class Page {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  final WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  final ShadowWebView web = shadowOf(view);
  final Bridge bridge = (Bridge) web.getJavascriptInterface("Torvano");

  /** Runs what is due on the main looper and returns the page calls that it made, in order. */
  List<String> calls() {
    List<String> calls = new ArrayList<>();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      String before = web.getLastEvaluatedJavascript();
      main.runOneTask();
      String js = web.getLastEvaluatedJavascript();
      if (js != before) calls.add(js);
    }
    return calls;
  }

  /** Waits up to 10 s for a page call that contains text, for work done on another thread. */
  List<String> until(String text) throws InterruptedException {
    List<String> calls = new ArrayList<>();
    for (int i = 0; i < 2000; i++, Thread.sleep(5)) {
      calls.addAll(calls());
      if (!calls.isEmpty() && calls.get(calls.size() - 1).contains(text)) return calls;
    }
    throw new AssertionError("no page call with " + text + " in " + calls);
  }

  static String last(List<String> calls) { return calls.get(calls.size() - 1); }
}
