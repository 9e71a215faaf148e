/*
 * Robolectric tests of LdH5Activity, the window opened from the main screen's web pages. They
 * cover the header title and right button, a double tap on the title that scrolls the page to the
 * top, and the back key order. They also cover local navigation inside the window, outside links
 * with a progress bar and browser history, and closeLdPage running a script in the opener. A final
 * case covers login from the center tab leading to a farm page. Bridge calls go through js(),
 * which finds a method by name and argument count by reflection, as the page's JavaScript would
 * call it.
 */
package ald.skb.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The new window LdH5Activity opened by openLdNewWin. */
@RunWith(RobolectricTestRunner.class)
public class LdH5ActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;

  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  @After public void down() { server.stop(0); }

  @Test public void newWindowHeaderBackLocalAndClose() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView home = web(main);
    js(TestSupport.bridge(home), "closeLdPageLoading", true);
    js(TestSupport.bridge(home), "openLdNewWin", "{\"url\":\"spe2Home/a.htm\",\"title\":\"A\"}");
    LdH5Activity ld = open(shadowOf(main).getNextStartedActivity());
    WebView page = web(ld);
    Object api = TestSupport.bridge(page);
    // A relative URL from openLdNewWin is loaded against the base_url string resource.
    assertEquals(base() + "spe2Home/a.htm", TestSupport.lastLoaded(page));
    assertEquals(View.VISIBLE, ld.findViewById(R.id.my_header).getVisibility());
    assertEquals("A", ((TextView) ld.findViewById(R.id.second_title)).getText().toString());
    // For internal pages the close button's parent container is hidden; the outside-link test
    // expects it visible.
    assertEquals(View.GONE, ((View) ld.findViewById(R.id.btn_close_page).getParent()).getVisibility());
    js(api, "closeLdPageLoading", true);

    TextView right = ld.findViewById(R.id.btn_right);
    js(api, "updateLdHeaderBtn", "{\"name\":\"Share\",\"color\":\"#ff0000\"}");
    js(api, "updateLdHeaderBtn", "{\"name\":\"Share\",\"color\":\"red-ish\"}"); // no colour: kept as it was
    // The unparsable colour leaves the earlier red, 0xffff0000, in place.
    assertEquals(0xffff0000, right.getCurrentTextColor());
    assertEquals(View.VISIBLE, right.getVisibility());
    assertEquals("Share", right.getText().toString());
    right.performClick();
    assertEquals("javascript:syncPageContent('onRightBtnTap')", TestSupport.lastLoaded(page));

    page.scrollTo(0, 400);
    View title = ld.findViewById(R.id.second_title);
    long t = SystemClock.uptimeMillis();
    title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    // Two downs 50 ms apart on the title count as a double tap. The 500 ms idle gives the scroll
    // back to 0 time to finish.
    title.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_DOWN, 5, 5, 0));
    idle(500);
    assertEquals(0, page.getScrollY());

    // back: the keyback dialog function first ("noback." blocks), then the keyback function
    js(api, "setLdKeybackDlFunc", "noback.stay()");
    js(api, "setLdKeybackFunc", "kb()");
    back(ld);
    // "noback." blocks the key, so the last load is still the right button's script.
    assertEquals("javascript:syncPageContent('onRightBtnTap')", TestSupport.lastLoaded(page));
    js(api, "setLdKeybackDlFunc", "dl()");
    back(ld);
    assertEquals("javascript:dl()", TestSupport.lastLoaded(page));
    back(ld);
    assertEquals("javascript:kb()", TestSupport.lastLoaded(page));
    // After its back functions run, the window stays open.
    assertFalse(ld.isFinishing());

    js(api, "openLdLocal", "{\"url\":\"spe2Home/b.htm\",\"title\":\"B\"}");
    // openLdLocal loads in the same window, changes the title, hides the right button and shows
    // the loading panel again.
    assertEquals(base() + "spe2Home/b.htm", TestSupport.lastLoaded(page));
    assertEquals("B", ((TextView) ld.findViewById(R.id.second_title)).getText().toString());
    assertEquals(View.GONE, right.getVisibility());
    assertEquals(View.VISIBLE, ld.findViewById(R.id.myLoadingPage).getVisibility());
    back(ld);
    // The next back press finishes the window.
    assertTrue(ld.isFinishing());
  }

  @Test public void outsideLinkHasProgressBrowserBackAndClose() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    js(TestSupport.bridge(web(main)), "openLdNewWin", "{\"url\":\"" + base() + "out.htm\",\"isOut\":true,\"title\":\"Out\"}");
    LdH5Activity ld = open(shadowOf(main).getNextStartedActivity());
    WebView page = web(ld);
    // An isOut page gets no bridge, no loading panel and a visible close button.
    assertNull(TestSupport.bridge(page));
    assertEquals(base() + "out.htm", TestSupport.lastLoaded(page));
    assertEquals(View.GONE, ld.findViewById(R.id.myLoadingPage).getVisibility());
    assertEquals(View.VISIBLE, ((View) ld.findViewById(R.id.btn_close_page).getParent()).getVisibility());
    // Starting the page load shows the h5 progress bar.
    shadowOf(page).getWebViewClient().onPageStarted(page, base() + "out.htm", null);
    assertEquals(View.VISIBLE, ld.findViewById(R.id.h5PageProgressBar).getVisibility());

    shadowOf(page).pushEntryToHistory(base() + "out.htm");
    shadowOf(page).pushEntryToHistory(base() + "out2.htm");
    back(ld);
    // With two history entries, back calls goBack once instead of finishing.
    assertEquals(1, shadowOf(page).getGoBackInvocations());
    assertFalse(ld.isFinishing());
    ((View) ld.findViewById(R.id.btn_close_page).getParent()).performClick();
    assertTrue(ld.isFinishing());
  }

  @Test public void closeLdPageRunsFuncInOpenerAndLoginFromTabOpensFarm() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView home = web(main);
    js(TestSupport.bridge(home), "closeLdPageLoading", true);
    // An empty prvSign makes the center tab open the login page.
    TycApplication.prvSign = "";
    main.findViewById(R.id.menu_center).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals("home/login.htm", intent.getStringExtra("url"));
    LdH5Activity login = open(intent);
    Object api = TestSupport.bridge(web(login));
    js(api, "loginLd", "tok-42");
    // loginLd stores the token, then closeLdPage finishes the login window.
    js(api, "closeLdPage", "loginSuccessed()");
    assertTrue(login.isFinishing());

    idle(100);
    intent = shadowOf(main).getNextStartedActivity();
    LdH5Activity farm = open(intent);
    WebView page = TestSupport.shownWebView(farm.getWindow().getDecorView());
    // The farm window receives a script through loadDataWithBaseURL. It must store the token in
    // localStorage before it calls openLdLocal.
    String script = shadowOf(page).getLastLoadDataWithBaseURL().data;
    int set = script.indexOf("localStorage.setItem('l7Q10R2ZB8IL6TCQG_USER','tok-42')");
    int local = script.indexOf("window.androidLdApi.openLdLocal(JSON.stringify(");
    assertTrue(script, set >= 0 && local > set);
    // The JSON argument is cut out between "JSON.stringify(" and the last "));", then passed to
    // the bridge as the script would pass it.
    String json = script.substring(local + "window.androidLdApi.openLdLocal(JSON.stringify(".length(), script.lastIndexOf("));"));
    js(TestSupport.bridge(page), "openLdLocal", json);
    assertEquals(base() + "home/farm.htm?pgFlag=3", TestSupport.lastLoaded(page));

    js(TestSupport.bridge(page), "closeLdPage", "farmClosed()");
    idle(100);
    assertTrue(farm.isFinishing());
    // Closing the farm window runs the given function in the opener's home page.
    assertEquals("javascript:farmClosed()", TestSupport.lastLoaded(home));
  }

  /** Calls the bridge method name as the page's JavaScript would. */
  public static Object js(Object api, String name, Object... args) throws Exception {
    // The first public method with a matching name and argument count is called. Overloads with
    // the same count are not told apart, and boxed arguments such as Boolean are unboxed by
    // invoke.
    for (Method m : api.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(api, args);
      }
    }
    throw new AssertionError("no bridge method " + name);
  }

  public static LdH5Activity open(Intent intent) {
    return Robolectric.buildActivity(LdH5Activity.class, intent).setup().get();
  }

  /** The launcher's start (screen metrics, network type), then a page in the new window as openLdNewWin opens it. */
  public static LdH5Activity page(String url, boolean pullDown) {
    // The flag is cleared, then StartActivity is fully set up before the window opens with the url
    // and pullDownEnabled extras.
    TycApplication.isNetworkListening = false;
    Robolectric.buildActivity(StartActivity.class).setup();
    return open(new Intent(TycApplication.getInstance(), LdH5Activity.class).putExtra("url", url).putExtra("pullDownEnabled", pullDown));
  }

  public static WebView web(Activity a) {
    return TestSupport.shownWebView(a.getWindow().getDecorView());
  }

  public static void back(Activity a) {
    // Both down and up are dispatched, so a handler acting on either sees a complete press.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  public static void idle(long ms) {
    // Advances the main looper clock by ms, running every task that becomes due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  public static String base() {
    // Tests compare loaded URLs against this base plus a relative path.
    return TycApplication.getInstance().getString(R.string.base_url);
  }
}
