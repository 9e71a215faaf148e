/*
 * Drives the app's launch under Robolectric with native graphics and prints what happened instead
 * of asserting. The intent that StartActivity starts is used to build MainActivity, and time
 * passes in fixed steps. A showing privacy dialog is agreed to, and then the visible tabs, the URL
 * last loaded into the shown WebView and a PNG of the window are reported. run paces time by
 * advancing the main looper and sleeping in step, and findWebView walks the view tree depth first.
 */
package com.evvidor.boxe2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ald.skb.ui.MainActivity;
import ald.skb.ui.StartActivity;

/**
 * The app's start under Robolectric, its host here (not a test: the README's start command runs it
 * against the backend stand-in at base_url). Starts StartActivity, follows it into MainActivity, lets
 * the welcome, privacy and menu steps run, and prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

  @Test
  public void start() throws Exception {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    // The intent StartActivity started is reused to build MainActivity, so MainActivity receives
    // whatever extras StartActivity put on it.
    Intent next = shadowOf(start).getNextStartedActivity();
    System.out.println("StartActivity opens: " + next.getComponent().getClassName());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    run(3000);
    // Only the latest dialog is checked; if none is showing after the first 3 s, the agree step is
    // skipped and the run goes on.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog shown: " + dialog.getClass().getSimpleName());
      View agree = dialog.findViewById(R.id.privacy_dlg_agree);
      if (agree != null) {
        System.out.println("  tapping agree");
        agree.performClick();
      }
    }
    run(8000);
    int[] tabs = {R.id.menu_text_home, R.id.menu_text_second, R.id.menu_text_third, R.id.menu_text_fourth, R.id.menu_text_fifth};
    for (int id : tabs) {
      TextView text = main.findViewById(id);
      // Visibility is read from the label's parent view, so each tab id must sit directly inside
      // the view that is shown or hidden for its tab.
      View tab = (View) text.getParent();
      if (tab.getVisibility() == View.VISIBLE) {
        System.out.println("Tab: " + text.getText());
      }
    }
    WebView web = findWebView(main.getWindow().getDecorView());
    System.out.println("Open tab's page: " + (web == null ? "none" : shadowOf(web).getLastLoadedUrl()));
    View root = main.getWindow().getDecorView();
    // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a width or height of
    // 0, as a window not yet laid out would give.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      System.out.println("Window saved to target/start.png");
    }
  }

  /** Lets background work and the main looper run for about ms milliseconds. */
  private static void run(long ms) throws InterruptedException {
    // Each step advances the main looper's clock by 100 ms and then sleeps the same real time so
    // background threads progress. For example, run(3000) makes 30 steps, and 250 would round up
    // to 3 steps.
    for (long t = 0; t < ms; t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }

  private static WebView findWebView(View view) {
    // Returns the first match in depth-first, child-order search; isShown needs the view and all
    // its ancestors visible, so hidden pages are passed over.
    if (view instanceof WebView && view.isShown()) {
      return (WebView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
