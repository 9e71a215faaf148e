/*
 * Robolectric tests of how open web pages react to connectivity changes. Each test starts a local
 * backend in a temporary folder and launches the main screen through TestSupport. change() then
 * sets the active network and sends the connectivity broadcast before asserting on the last URL
 * each WebView loaded. One test checks that loaded pages get syncNetworkState with a per-type
 * number while an unloaded page is reloaded only when a network appears. The other checks that a
 * page which failed offline hides its failure panel after reloading and loading.
 */
package ald.skb.receiver;

import static app.common.UpdateHelperTest.network;
import static com.evvidor.boxe2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ald.skb.ui.LdH5Activity;
import ald.skb.ui.MainActivity;
import cn.evtavik.frame.TyBaseFragment;

@RunWith(RobolectricTestRunner.class)
public class NetStateTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;

  /**
   * A fresh backend is created for every test and stopped afterwards with no grace delay.
   */
  @Before public void up() throws Exception { server = backend(tmp.getRoot()); }

  @After public void down() { server.stop(0); }

  /** The network changes as the system tells it: the active network, then the connectivity broadcast. */
  private static void change(int type, int subtype) {
    network(type, subtype);
    TycApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Running the main looper lets the receiver's queued work finish before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every open page gets syncNetworkState(type); a page not loaded yet is reloaded once there is a network. */
  @Test public void networkChangeReachesEachPage() throws Exception {
    MainActivity main = startMain(true);
    WebView home = shownWebView(main.getWindow().getDecorView());
    TyBaseFragment.H5Interface homePage = bridge(home);
    String homeUrl = lastLoaded(home);
    homePage.openLdNewWin("{\"url\":\"spe2Home/detail.htm\",\"title\":\"D\"}");
    // The window opened by openLdNewWin is built from the intent the main activity started.
    LdH5Activity win = Robolectric.buildActivity(LdH5Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    WebView second = shownWebView(win.getWindow().getDecorView());
    Object secondPage = bridge(second);
    // The second page's bridge is held as an Object, so closeLdPageLoading is reached by
    // reflection; true marks that page as loaded.
    Method loaded = secondPage.getClass().getMethod("closeLdPageLoading", boolean.class);
    loaded.setAccessible(true);
    loaded.invoke(secondPage, true);
    // The marker shows whether the home page is later reloaded or sent a script: lastLoaded stays
    // about:blank only if nothing new was loaded.
    home.loadUrl("about:blank"); // a mark on the home page, which has not loaded

    change(-1, 0);
    // While home is still not loaded, the change leaves it alone, and only the loaded second page
    // receives syncNetworkState(0).
    assertEquals("about:blank", lastLoaded(home));
    assertEquals("javascript:syncNetworkState(0)", lastLoaded(second));
    change(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
    // The mobile network reloads home with its first URL, while the loaded second page gets the
    // value 2.
    assertEquals(homeUrl, lastLoaded(home));
    assertEquals("javascript:syncNetworkState(2)", lastLoaded(second));
    homePage.closeLdPageLoading(true);
    change(ConnectivityManager.TYPE_WIFI, 0);
    // Once home is marked loaded, it is sent the script like the other page.
    assertEquals("javascript:syncNetworkState(4)", lastLoaded(home));
    assertEquals("javascript:syncNetworkState(4)", lastLoaded(second));
  }

  /** A home page that failed offline and reloads when the network comes back hides its failure panel once loaded. */
  @Test public void pageReloadedAfterFailureHidesItsPanel() throws Exception {
    MainActivity main = startMain(true);
    WebView home = shownWebView(main.getWindow().getDecorView());
    String homeUrl = lastLoaded(home);
    View up = home;
    while (up.findViewById(R.id.myLoadingPage) == null) up = (View) up.getParent();
    View panel = up.findViewById(R.id.myLoadingPage);
    change(-1, 0);
    // A host lookup error on the home URL while offline makes the page show its failure view.
    // runUntil waits up to 2000 ms for that.
    shadowOf(home).getWebViewClient().onReceivedError(home, -2, "host lookup", homeUrl);
    assertTrue(runUntil(() -> panel.findViewById(R.id.myFailView).isShown(), 2000));

    change(ConnectivityManager.TYPE_WIFI, 0);
    assertEquals(homeUrl, lastLoaded(home));
    TyBaseFragment.H5Interface homePage = bridge(home);
    homePage.closeLdPageLoading(true);
    // Two seconds of main looper time let any delayed hiding of the panel run before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, panel.getVisibility());
  }
}
