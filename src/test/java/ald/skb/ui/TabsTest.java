/*
 * Robolectric tests of MainActivity's footer tabs, their count dots and the header's right button,
 * run against the local backend from TestSupport.backend. Before MainActivity starts, a location
 * is saved so the home screen uses the server's menus. The tests act as the page's JavaScript
 * would, calling the bridge from TestSupport.bridge, then check the URL or javascript: call last
 * loaded into each WebView. page() drains the main looper, finds the WebView now shown and marks
 * it loaded, so it follows each action that may switch tabs. tabs() covers switching by tap, by
 * redirectToLdHome and by a redirect intent, plus the centre button's targets;
 * dotsAndHeaderButton() covers dot visibility and counts and the per-tab header button.
 */
package ald.skb.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.UrlBuilder;
import cn.evtavik.frame.TyBaseFragment;

/** Tabs, tab dots and the header button. Menus of stubs/server-data: funbox, plaza, market, funbag, my. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  /**
   * Folder the backend serves from; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private MainActivity main;

  @Before public void up() throws Exception {
    // Started before MainActivity so its first requests reach this server; down() stops it.
    server = TestSupport.backend(tmp.getRoot());
    MainScreenTest.saveLocation(); // the server's menus before home shows
    main = TestSupport.startMain(true);
  }

  @After public void down() { server.stop(0); }

  /** The shown tab's page, made ready as its JavaScript would (closeLdPageLoading). */
  private WebView page() {
    // Pending main-looper work runs first, so the WebView found belongs to the tab just chosen.
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = TestSupport.shownWebView(main.getWindow().getDecorView());
    // Tells the page its loading is over, as the page's own script would once ready.
    api(web).closeLdPageLoading(true);
    return web;
  }

  /**
   * The Java side of the page's JavaScript interface; tests call its methods as the page would.
   */
  private static TyBaseFragment.H5Interface api(WebView web) {
    return TestSupport.bridge(web);
  }

  @Test public void tabs() throws Exception {
    WebView home = page();
    // a footer tap creates the tab's page once; later taps tell it onTabClick
    main.findViewById(R.id.main_menu_second).performClick();
    // The first tap on the second tab creates a new WebView that loads plaza.htm.
    WebView plaza = page();
    assertNotSame(home, plaza);
    assertEquals(UrlBuilder.getBaseUrl() + "spe2Home/plaza.htm", TestSupport.lastLoaded(plaza));
    // Tapping the tab already shown does not reload the page; it sends onTabClick with true and 0
    // instead.
    main.findViewById(R.id.main_menu_second).performClick();
    assertEquals("javascript:syncPageContent('onTabClick',true,0)", TestSupport.lastLoaded(plaza));
    shadowOf(Looper.getMainLooper()).idle();
    // After the looper drains, the same plaza WebView is still the one shown.
    assertSame(plaza, TestSupport.shownWebView(main.getWindow().getDecorView()));

    // redirectToLdHome {url: code, type}
    api(plaza).redirectToLdHome("{\"url\":\"funbox\",\"type\":2}");
    // Code "funbox" selects the home tab, which receives onTabClick with false and the given type
    // 2.
    assertEquals("javascript:syncPageContent('onTabClick',false,2)", TestSupport.lastLoaded(home));
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(home, TestSupport.shownWebView(main.getWindow().getDecorView()));

    // an intent with isRedirect + code
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
        new Intent(main, MainActivity.class).putExtra("isRedirect", true).putExtra("code", "market"));
    // Code "market" opens home/market.htm; page() drains the looper first, so the tab the intent
    // chose is the one read.
    assertEquals(UrlBuilder.getBaseUrl() + "home/market.htm", TestSupport.lastLoaded(page()));

    // the centre button: the login page when logged out, the farm page when logged in
    main.findViewById(R.id.menu_center).performClick();
    // While logged out, the centre button opens LdH5Activity on the login page with fromTabbar
    // set.
    Intent login = shadowOf(main).getNextStartedActivity();
    assertEquals(LdH5Activity.class.getName(), login.getComponent().getClassName());
    assertEquals("home/login.htm", login.getStringExtra("url"));
    assertTrue(login.getBooleanExtra("fromTabbar", false));
    // The page reports a login with the token "tok-1".
    api(home).loginLd("tok-1");
    main.findViewById(R.id.menu_center).performClick();
    // Once logged in, the centre tap does not start its activity at once, so the test polls for up
    // to 3000 ms.
    assertTrue(TestSupport.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
    assertEquals("home/farm.htm?pgFlag=3", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
  }

  @Test public void dotsAndHeaderButton() throws Exception {
    WebView home = page();
    // Dot views in footer order, home tab first.
    int[] dots = {R.id.menu_dot_home, R.id.menu_dot_second, R.id.menu_dot_third, R.id.menu_dot_fourth, R.id.menu_dot_fifth};
    // funboxNum 1, marketNum 0, funbagNum 150 and myNum 2; no count is given for the second tab.
    api(home).syncLdTabbarDot("{\"funboxNum\":1,\"marketNum\":0,\"funbagNum\":150,\"myNum\":2}");
    shadowOf(Looper.getMainLooper()).idle();
    String shown = "";
    for (int id : dots) shown += main.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
    // "10011": home, fourth and fifth dots show; the second (no count) and third (count 0) stay
    // hidden.
    assertEquals("10011", shown);
    // A count of 150 is shown as "99".
    assertEquals("99", ((TextView) main.findViewById(R.id.menu_dot_fourth)).getText().toString());
    // An empty string hides every dot.
    api(home).syncLdTabbarDot("");
    shadowOf(Looper.getMainLooper()).idle();
    for (int id : dots) assertEquals(View.GONE, main.findViewById(id).getVisibility());

    // the header button of a tab, shown while that tab is; its tap goes to the page
    TextView btn = main.findViewById(R.id.main_header).findViewById(R.id.btn_right);
    // Name and colour for the home tab's button; "#ff0000" parses to opaque red, 0xffff0000.
    api(home).updateLdHeaderBtn("{\"name\":\"编辑\",\"color\":\"#ff0000\"}");
    assertEquals(View.VISIBLE, btn.getVisibility());
    assertEquals("编辑", btn.getText().toString());
    assertEquals(0xffff0000, btn.getCurrentTextColor());
    api(home).updateLdHeaderBtn("{\"name\":\"编辑\",\"color\":\"red-ish\"}"); // no colour: the default one
    assertEquals(main.getResources().getColor(R.color.font_all_black), btn.getCurrentTextColor());
    // The tap is passed to the page as syncPageContent('onRightBtnTap').
    btn.performClick();
    assertEquals("javascript:syncPageContent('onRightBtnTap')", TestSupport.lastLoaded(home));
    // Each tab keeps its own header button: leaving home hides it, and returning to home shows it
    // again.
    main.findViewById(R.id.main_menu_second).performClick();
    assertEquals(View.GONE, btn.getVisibility());
    main.findViewById(R.id.main_menu_home).performClick();
    assertEquals(View.VISIBLE, btn.getVisibility());
  }
}
