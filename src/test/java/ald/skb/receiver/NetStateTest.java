package ald.skb.receiver;

import static app.common.UpdateHelperTest.network;
import static com.evvidor.boxe2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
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

  @Before public void up() throws Exception { server = backend(tmp.getRoot()); }

  @After public void down() { server.stop(0); }

  /** The network changes as the system tells it: the active network, then the connectivity broadcast. */
  private static void change(int type, int subtype) {
    network(type, subtype);
    TycApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every open page gets syncNetworkState(type); a page not loaded yet is reloaded once there is a network. */
  @Test public void networkChangeReachesEachPage() throws Exception {
    MainActivity main = startMain(true);
    WebView home = shownWebView(main.getWindow().getDecorView());
    TyBaseFragment.H5Interface homePage = bridge(home);
    String homeUrl = lastLoaded(home);
    homePage.openLdNewWin("{\"url\":\"spe2Home/detail.htm\",\"title\":\"D\"}");
    LdH5Activity win = Robolectric.buildActivity(LdH5Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    WebView second = shownWebView(win.getWindow().getDecorView());
    Object secondPage = bridge(second);
    Method loaded = secondPage.getClass().getMethod("closeLdPageLoading", boolean.class);
    loaded.setAccessible(true);
    loaded.invoke(secondPage, true);
    home.loadUrl("about:blank"); // a mark on the home page, which has not loaded

    change(-1, 0);
    assertEquals("about:blank", lastLoaded(home));
    assertEquals("javascript:syncNetworkState(0)", lastLoaded(second));
    change(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
    assertEquals(homeUrl, lastLoaded(home));
    assertEquals("javascript:syncNetworkState(2)", lastLoaded(second));
    homePage.closeLdPageLoading(true);
    change(ConnectivityManager.TYPE_WIFI, 0);
    assertEquals("javascript:syncNetworkState(4)", lastLoaded(home));
    assertEquals("javascript:syncNetworkState(4)", lastLoaded(second));
  }
}
