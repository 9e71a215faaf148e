/*
 * Tests the inner header bar of the market tab, driven through JavaScript bridge calls and helpers
 * statically imported from LdH5ActivityTest. The main screen starts against a temporary backend.
 * The same header request is ignored on the home tab and honoured on the market page. Scrolling,
 * colour switches, badge dots and button taps are then checked in turn. Each bridge call goes
 * through js with a method name and an argument, and view state is read directly from the header
 * found by header.
 */
package cn.evtavik.frame;

import static ald.skb.ui.LdH5ActivityTest.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import ald.skb.ui.MainActivity;
import cn.evtavik.view.H5View;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.sun.net.httpserver.HttpServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market page's inner header (showLdInnerHeader, its fade, colour, dots and taps). */
@RunWith(RobolectricTestRunner.class)
public class TyBaseFragmentTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;

  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  @After public void down() { server.stop(0); }

  @Test public void marketInnerHeader() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView home = web(main);
    // The same call on the home tab's page leaves the header hidden.
    js(TestSupport.bridge(home), "showLdInnerHeader", "{\"color\":\"#ff3300\",\"boundHeight\":100}");
    assertEquals(View.GONE, header(home).getVisibility());

    WebView web = market(main);
    Object api = TestSupport.bridge(web);
    // Closes the page's loading panel before the header is requested.
    js(api, "closeLdPageLoading", true);
    js(api, "showLdInnerHeader", "{\"color\":\"#ff3300\",\"boundHeight\":100,\"pullDown\":true}");
    View outer = header(web);
    View inner = outer.findViewById(R.id.my_headerInner);
    assertEquals(View.VISIBLE, outer.getVisibility());
    // The outer bar takes the requested colour at once.
    assertEquals(Color.parseColor("#ff3300"), ((ColorDrawable) outer.getBackground()).getColor());
    // pullDown true enables the H5View that holds the page.
    assertTrue(((H5View) web.getParent()).isEnabled());

    // boundHeight in pixels, with the density cast to int before multiplying, so at density 1.0
    // the bound is 100 px.
    int bound = 100 * (int) web.getResources().getDisplayMetrics().density;
    web.scrollTo(0, bound / 2);
    // Halfway through the bound the inner bar is white at alpha 255 * 50 / 100 = 127, by integer
    // division.
    assertEquals(Color.argb(255 * (bound / 2) / bound, 255, 255, 255), ((ColorDrawable) inner.getBackground()).getColor());
    web.scrollTo(0, bound * 2);
    // Past the bound the alpha stops at 255, plain white.
    assertEquals(Color.WHITE, ((ColorDrawable) inner.getBackground()).getColor());

    // A switch changes only the outer bar's colour.
    js(api, "switchLdHeaderBgColor", "#00ff00");
    assertEquals(Color.GREEN, ((ColorDrawable) outer.getBackground()).getColor());

    View left = outer.findViewById(R.id.btn_left);
    View right = outer.findViewById(R.id.btn_right);
    // shopNums drives the left badge and offerNums the right one; a zero count hides its badge.
    js(api, "syncLdMarketDot", "{\"shopNums\":2,\"offerNums\":0}");
    assertEquals(View.VISIBLE, left.findViewWithTag("num").getVisibility());
    assertEquals(View.GONE, right.findViewWithTag("num").getVisibility());
    js(api, "syncLdMarketDot", "{\"shopNums\":0,\"offerNums\":5}");
    assertEquals(View.GONE, left.findViewWithTag("num").getVisibility());
    assertEquals(View.VISIBLE, right.findViewWithTag("num").getVisibility());

    // Each tap reports to the page through syncPageContent with the button's event name.
    left.performClick();
    assertEquals("javascript:syncPageContent('onLeftBtnTap')", TestSupport.lastLoaded(web));
    right.performClick();
    assertEquals("javascript:syncPageContent('onRightBtnTap')", TestSupport.lastLoaded(web));
    // The right tap also hides the offer badge it had shown.
    assertEquals(View.GONE, right.findViewWithTag("num").getVisibility());
  }

  /** A colour that is not one: the header starts in the page background, a switch keeps the colour it has. */
  @Test public void innerHeaderColourThatIsNone() throws Exception {
    WebView web = market(TestSupport.startMain(true));
    Object api = TestSupport.bridge(web);
    // "red-ish" does not parse as a colour.
    js(api, "showLdInnerHeader", "{\"color\":\"red-ish\",\"boundHeight\":100}");
    View outer = header(web);
    assertEquals(View.VISIBLE, outer.getVisibility());
    assertEquals(web.getResources().getColor(R.color.main_background), ((ColorDrawable) outer.getBackground()).getColor());
    js(api, "switchLdHeaderBgColor", "#00ff00");
    // An unparseable switch leaves the last valid colour in place.
    js(api, "switchLdHeaderBgColor", "green-ish");
    assertEquals(Color.GREEN, ((ColorDrawable) outer.getBackground()).getColor());
  }

  /** The market tab's page, once it loads. */
  private static WebView market(MainActivity main) throws Exception {
    // Opens the market tab, the third menu entry.
    main.findViewById(R.id.main_menu_third).performClick();
    WebView[] market = new WebView[1];
    // Polls up to 3 s until the tab's WebView exists and has loaded home/market.htm; the
    // assignment inside the lambda keeps the view it found.
    assertTrue(TestSupport.runUntil(() -> (market[0] = web(main)) != null
        && (base() + "home/market.htm").equals(TestSupport.lastLoaded(market[0])), 3000));
    return market[0];
  }

  /** The inner header of the tab page that holds web. */
  private static View header(WebView web) {
    // The WebView sits in the H5View, whose parent is the tab page that holds the header.
    ViewGroup page = (ViewGroup) web.getParent().getParent();
    // The outer bar is the parent of the view with id my_headerInner.
    return (View) page.findViewById(R.id.my_headerInner).getParent();
  }
}
