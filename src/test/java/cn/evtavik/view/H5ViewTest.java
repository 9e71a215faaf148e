/*
 * Tests the loading and failure panels and the pull-down refresh of pages opened in LdH5Activity,
 * using helpers statically imported from LdH5ActivityTest. WebViewClient callbacks are called
 * directly through the shadow to act out a finished, failed or crashed load. Time is idled so that
 * delayed panel changes run. The network type stored in TycApplication decides which failure text
 * appears. Drags reach the H5View as real MotionEvents, and bridge calls stand in for the page's
 * own JavaScript.
 */
package cn.evtavik.view;

import static ald.skb.ui.LdH5ActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import ald.skb.ui.LdH5Activity;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page's loading panel, its failure panel, and the pull-down refresh of the H5View. */
@RunWith(RobolectricTestRunner.class)
public class H5ViewTest {

  @Test public void loadingPanelUntilThePageSaysSoAndFailurePanelByNetworkType() throws Exception {
    LdH5Activity ld = page("spe2Home/a.htm", false);
    WebView web = web(ld);
    View panel = ld.findViewById(R.id.myLoadingPage);
    // onPageFinished alone leaves the loading panel up; only the page's closeLdPageLoading call
    // hides it.
    shadowOf(web).getWebViewClient().onPageFinished(web, base() + "spe2Home/a.htm");
    idle(1000);
    assertEquals(View.VISIBLE, panel.getVisibility());
    js(TestSupport.bridge(web), "closeLdPageLoading", true);
    idle(1000);
    assertEquals(View.GONE, panel.getVisibility());

    // Type 0 shows the slow-network text and type 4 the timeout text.
    for (int type : new int[] {0, 4}) {
      ld = page("spe2Home/a.htm", false);
      // Set after the page opens and before the error, so the failure panel picks it up.
      TycApplication.networkType = type;
      web = web(ld);
      // Error code -2 with a host-lookup message; the view then loads about:blank in place of the
      // failed page.
      shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", base() + "spe2Home/a.htm");
      assertEquals("about:blank", TestSupport.lastLoaded(web));
      // The failure panel appears after a delay, so time is idled past a second first.
      idle(1100);
      assertEquals(View.VISIBLE, ld.findViewById(R.id.myFailView).getVisibility());
      assertEquals(ld.getString(type == 0 ? R.string.net_exception_slow : R.string.net_timeout),
          ((TextView) ld.findViewById(R.id.myFailText)).getText().toString());
      // Reload loads the page URL again and swaps the failure panel for the loading view.
      ld.findViewById(R.id.myReloadBtn).performClick();
      assertEquals(base() + "spe2Home/a.htm", TestSupport.lastLoaded(web));
      assertEquals(View.GONE, ld.findViewById(R.id.myFailView).getVisibility());
      assertEquals(View.VISIBLE, ld.findViewById(R.id.myLoadingView).getVisibility());
      // Each pass closes its activity so the next one starts with a new page.
      ld.finish();
    }
  }

  @Test public void timeoutAfter25Seconds() throws Exception {
    LdH5Activity ld = page("spe2Home/a.htm", false);
    TycApplication.networkType = 4;
    View fail = ld.findViewById(R.id.myFailView);
    idle(1000);
    assertEquals(View.GONE, fail.getVisibility());
    // With no finish signal the failure panel appears on its own by a timer: still hidden after 1
    // s, and the wait allows up to 27 s.
    assertTrue(TestSupport.runUntil(() -> fail.getVisibility() == View.VISIBLE, 27000));
    assertEquals(ld.getString(R.string.net_timeout), ((TextView) ld.findViewById(R.id.myFailText)).getText().toString());
  }

  @Test public void pullGestureRefreshesPastTheThresholdOnly() throws Exception {
    LdH5Activity ld = page("spe2Home/a.htm", true);
    H5View h5 = ld.findViewById(R.id.myH5View);
    WebView web = web(ld);
    Object api = TestSupport.bridge(web);
    js(api, "closeLdPageLoading", true);
    String loaded = TestSupport.lastLoaded(web);
    // the page moves by finger distance / 1.9; a release refreshes once it moved the header's height
    int offset = h5.getOffsetToRefresh();
    assertTrue(offset > 0);
    // With an offset of 100 px, this drag moves the finger 171 px and the page 171 / 1.9 = 90 px,
    // short of 100; the next moves 209 px, or 110 px of page.
    drag(h5, (int) (offset * 1.9 * 0.9));
    assertFalse(h5.isRefreshing());
    assertEquals(loaded, TestSupport.lastLoaded(web));
    drag(h5, (int) (offset * 1.9 * 1.1));
    assertTrue(h5.isRefreshing());
    // A refresh asks the page through syncPageContent and does not reload the URL.
    assertEquals("javascript:syncPageContent('onRefresh')", TestSupport.lastLoaded(web));
    // The page ends the refresh through the bridge.
    js(api, "setLdRefreshing", false);
    idle(1000);
    assertFalse(h5.isRefreshing());

    // With pull-down off, even a drag of four thresholds leaves the marker URL as the last load.
    js(api, "setLdPullDownEnabled", false);
    web.loadUrl("javascript:mark()");
    drag(h5, offset * 4);
    assertFalse(h5.isRefreshing());
    assertEquals("javascript:mark()", TestSupport.lastLoaded(web));
    js(api, "setLdPullDownEnabled", true);
    // Starts the refresh state directly, with no gesture.
    js(api, "setLdRefreshing", true);
    assertTrue(h5.isRefreshing());
  }

  /** A page with the bridge keeps the app's own links and hands other sites to the browser; a dead renderer's WebView
   *  is dropped (the next load makes a new one), recycle drops it for good. Both the view and its older swipe version. */
  @Test public void outsideLinksDeadRendererAndRecycle() throws Exception {
    LdH5Activity ld = page("spe2Home/a.htm", false);
    H5View h5 = ld.findViewById(R.id.myH5View);
    // An H5ViewBak built by hand with a bridge object, so it can go through the same checks as the
    // activity's H5View.
    H5ViewBak bak = new H5ViewBak(ld, null);
    bak.setJsInterface(new Object());
    bak.loadUrl(base() + "spe2Home/a.htm", false);
    for (android.view.ViewGroup view : new android.view.ViewGroup[] {h5, bak}) {
      // The H5View's WebView comes from the helper and the H5ViewBak's is its first child; both
      // are fetched again after a reload.
      java.util.function.Supplier<WebView> shown = () -> view == h5 ? web(ld) : (WebView) bak.getChildAt(0);
      WebView web = shown.get();
      WebViewClient client = shadowOf(web).getWebViewClient();
      // A link under the app's base URL stays in the WebView.
      assertFalse(client.shouldOverrideUrlLoading(web, base() + "spe2Home/b.htm"));
      while (shadowOf(ld).getNextStartedActivity() != null);
      // An outside link is taken over and opened in an activity whose data is that URL; the queue
      // was drained just before, so this is the only one.
      assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/x.htm"));
      assertEquals("https://example.com/x.htm", shadowOf(ld).getNextStartedActivity().getDataString());

      // Acts out a dead renderer: the WebView is removed from its parent and destroyed.
      client.onRenderProcessGone(web, null);
      assertNull(web.getParent());
      assertTrue(shadowOf(web).wasDestroyCalled());
      // A new load builds a fresh WebView in place of the destroyed one.
      if (view == h5) h5.loadUrl(base() + "spe2Home/a.htm", false); else bak.loadUrl(base() + "spe2Home/a.htm", false);
      WebView fresh = shown.get();
      assertNotSame(web, fresh);
      assertEquals(base() + "spe2Home/a.htm", TestSupport.lastLoaded(fresh));

      // recycle destroys the current WebView, and a load after it adds no new one.
      if (view == h5) { h5.recycle(); h5.loadData("<p>late</p>"); } else { bak.recycle(); bak.loadData("<p>late</p>"); }
      assertTrue(shadowOf(fresh).wasDestroyCalled());
      // The H5ViewBak has no header, so it ends with no children.
      assertEquals(view == h5 ? 1 : 0, view.getChildCount()); // the header alone
    }
  }

  /** A finger put down on the page, moved past the touch slop, then dy further down, and lifted. */
  private static void drag(View v, int dy) {
    long t = SystemClock.uptimeMillis();
    // The first move lands one pixel past the touch slop, so the drag counts as a scroll before
    // the finger goes dy further.
    float y = 100 + ViewConfiguration.get(v.getContext()).getScaledTouchSlop() + 1;
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
    // Moves in 10 px steps, then makes a last move to exactly dy.
    for (int d = 10; d < dy; d += 10) {
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + d, MotionEvent.ACTION_MOVE, 100, y + d, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 + dy, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 + dy, MotionEvent.ACTION_UP, 100, y + dy, 0));
    // Lets the release and any following animation run before the caller asserts.
    idle(1000);
  }
}
