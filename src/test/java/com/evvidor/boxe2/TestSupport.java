package com.evvidor.boxe2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ald.skb.ui.MainActivity;
import ald.skb.ui.StartActivity;
import server.BackendStub;

/**
 * What the tests share: the backend stand-in at base_url, the app's start as the launcher runs it, the
 * looper, and the page side of the JavaScript bridge.
 */
public final class TestSupport {

  private TestSupport() {
  }

  /**
   * Starts the backend stand-in on the port of the base_url setting with a copy of stubs/server-data (config.json there
   * may be changed by the test); stop it with stop(0) in @After.
   */
  public static HttpServer backend(File dataDir) throws Exception {
    // Relative to the working directory, so tests must run from the project root. The copy goes
    // into a fresh folder so a test that changes config.json leaves the source intact.
    Path src = new File("stubs/server-data").toPath();
    try (java.util.stream.Stream<Path> files = Files.walk(src)) {
      // Files.walk lists a directory before its entries, so each folder exists before files are
      // copied into it. The source root itself maps to dataDir.
      for (Path p : (Iterable<Path>) files::iterator) {
        Path to = dataDir.toPath().resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(to);
        } else {
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // base_url must name its port; Uri.getPort gives -1 otherwise.
    int port = android.net.Uri.parse(TycApplication.getInstance().getString(R.string.base_url)).getPort();
    return BackendStub.start(port, dataDir);
  }

  /**
   * Starts the app from the launcher (privacy already agreed unless agreed is false), follows
   * StartActivity into MainActivity and lets the welcome and menu steps run until home shows.
   */
  public static MainActivity startMain(boolean agreed) throws Exception {
    TycApplication.isNetworkListening = false;
    Context app = TycApplication.getInstance();
    // commit writes synchronously, so the value is stored before StartActivity starts.
    app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("agreePrivacy", agreed).commit();
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    Intent next = shadowOf(start).getNextStartedActivity();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    run(3000);
    // the server's welcome picture, when its menus answer came early, shows until 3.5 s after the start
    runUntil(() -> main.findViewById(R.id.img_welcome_new) == null
        || ((ImageView) main.findViewById(R.id.img_welcome_new)).getDrawable() == null, 2000);
    return main;
  }

  /** Lets background threads and the main looper run for about ms milliseconds. */
  public static void run(long ms) throws InterruptedException {
    // Steps are 50 ms: run(100) is 2 steps and run(3000) is 60.
    for (long t = 0; t < ms; t += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  /** Runs the looper until the condition holds, at most ms milliseconds; returns the condition. */
  public static boolean runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
    // The condition is checked before each step, so this returns at once when it already holds. ms
    // 5000 allows at most 100 steps.
    for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    // Runs the tasks already due so that the final check sees what the last step posted.
    shadowOf(Looper.getMainLooper()).idle();
    return condition.getAsBoolean();
  }

  /** The first shown WebView under view (the open page), or null. */
  public static WebView shownWebView(View view) {
    if (view instanceof WebView && view.isShown()) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = shownWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The bridge object the app registered on the page as androidLdApi; call its methods as the page would. */
  @SuppressWarnings("unchecked")
  public static <T> T bridge(WebView web) {
    // Gives null when nothing is registered under that name. A wrong type fails at the caller's
    // assignment, not here.
    return (T) shadowOf(web).getJavascriptInterface("androidLdApi");
  }

  /** The last URL the app loaded into the page (a javascript:syncPageContent(...) call or a page URL). */
  public static String lastLoaded(WebView web) {
    return shadowOf(web).getLastLoadedUrl();
  }
}
