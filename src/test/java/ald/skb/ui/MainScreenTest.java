package ald.skb.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import app.common.PrefsUtil;
import app.common.UrlBuilder;
import app.location.LocationInfo;
import server.BackendStub;

/** The main screen and its faults: menu source, cache expiry, icon rules, privacy choice. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Starts open (count 0), so checkMenus is answered at once; a test that must hold the menus
   * swaps in a latch of 1 before launch. It is volatile because the server thread reads it.
   */
  private volatile CountDownLatch menusGate = new CountDownLatch(0);

  /** The backend stand-in; it records each request and holds the answer to checkMenus until menusGate opens. */
  @Before public void up() throws Exception {
    server = TestSupport.backend(tmp.getRoot());
    // The root handler is replaced so that every request is recorded before BackendStub answers
    // it.
    server.removeContext("/");
    server.createContext("/", ex -> {
      // Kept as raw path, "?", raw query. A request with no query is stored as "...?null", so
      // count() still matches it by its "path?" prefix.
      requests.add(ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
      try {
        // The wait is capped at 10 seconds, so a test that never counts down delays the answer but
        // does not hold the server thread forever.
        if (ex.getRequestURI().getPath().equals("/iploc/checkMenus")) menusGate.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
        throw new IOException(e);
      }
      new BackendStub(tmp.getRoot()).handle(ex);
    });
  }

  @After public void down() { server.stop(0); }

  /** Names of the visible footer tabs. */
  static String tabs(MainActivity main) {
    String names = "";
    for (int id : new int[] {R.id.menu_text_home, R.id.menu_text_second, R.id.menu_text_third, R.id.menu_text_fourth, R.id.menu_text_fifth}) {
      TextView t = main.findViewById(id);
      // A tab counts as shown by its parent's visibility, not the text view's own.
      if (((View) t.getParent()).getVisibility() == View.VISIBLE) names += (names.isEmpty() ? "" : ",") + t.getText();
    }
    return names;
  }

  static String pageUrl(MainActivity main) {
    return TestSupport.lastLoaded(TestSupport.shownWebView(main.getWindow().getDecorView())).replace(UrlBuilder.getBaseUrl(), "");
  }

  /** The launcher's start as TestSupport.startMain does it, without its wait (for what shows in the first seconds). */
  static MainActivity launch(boolean agreed) {
    TycApplication.isNetworkListening = false;
    // commit() writes at once, so the choice is stored before StartActivity reads it.
    prefs().edit().putBoolean("agreePrivacy", agreed).commit();
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    // MainActivity is built from the intent StartActivity started, so it gets the launcher's
    // extras.
    return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
  }

  static SharedPreferences prefs() {
    return TycApplication.getInstance().getSharedPreferences("first_pref", Context.MODE_PRIVATE);
  }

  private void config(String key, Object value) throws Exception {
    Path f = tmp.getRoot().toPath().resolve("config.json");
    JSONObject c = new JSONObject(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).put(key, value);
    Files.write(f, c.toString().getBytes(StandardCharsets.UTF_8));
  }

  private long count(String path) {
    // The "?" after the path stops one path from also counting longer paths that start with it.
    return requests.stream().filter(r -> r.startsWith(path + "?")).count();
  }

  /** The privacy dialogs showing now. */
  private static List<Dialog> privacyDialogs() {
    List<Dialog> shown = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && d.findViewById(R.id.privacy_dlg_agree) != null) shown.add(d);
    }
    return shown;
  }

  /** The privacy dialog once it shows (never two at a time), or null. */
  private static Dialog privacyDialog() throws Exception {
    TestSupport.runUntil(() -> !privacyDialogs().isEmpty(), 3000);
    // Fails if two privacy dialogs show at once.
    assertTrue(privacyDialogs().size() < 2);
    return privacyDialogs().isEmpty() ? null : privacyDialogs().get(0);
  }

  /** A fresh saved location: the menus are asked for at once, with no location request. */
  static void saveLocation() {
    LocationInfo loc = new LocationInfo(null);
    loc.setProvince("广东省");
    loc.setCity("深圳市");
    loc.setCityCode("340");
    // A current timestamp is what makes the saved location fresh.
    loc.setTimestamp(System.currentTimeMillis());
    PrefsUtil.saveLocation(TycApplication.getInstance(), loc);
  }

  @Test public void mainScreen() throws Exception {
    saveLocation();
    PrefsUtil.savePrvSign(TycApplication.getInstance(), "tok-1");
    MainActivity main = launch(true);

    // the server's welcome image replaces the built-in one for a few seconds
    ImageView wel = main.findViewById(R.id.img_welcome);
    ImageView welNew = main.findViewById(R.id.img_welcome_new);
    assertEquals(R.drawable.welcome, shadowOf(wel.getDrawable()).getCreatedFromResId());
    assertTrue(TestSupport.runUntil(() -> welNew.getDrawable() instanceof BitmapDrawable, 3000));
    assertEquals(View.GONE, wel.getVisibility());

    // footer menus from iploc/checkMenus, whose query carries version, channel, device, location and token
    assertTrue(TestSupport.runUntil(() -> tabs(main).equals("首页,广场,市场,背包,我的"), 3000));
    // The "x:/" prefix makes the recorded "/path?query" parse as a URI, so getQueryParameter can
    // read it.
    Uri q = Uri.parse("x:/" + requests.stream().filter(r -> r.startsWith("/iploc/checkMenus?")).findFirst().get());
    for (String kv : ("vncode=1,channel=1000,utdid=" + TycApplication.utdid + ",model=robolectric,city=深圳市,cityCode=340,prv_sign=tok-1").split(",")) {
      // Both sides are compared as "key=value", so a failure names the parameter.
      assertEquals(kv, kv.split("=")[0] + "=" + q.getQueryParameter(kv.split("=")[0]));
    }

    // local icons by code (funbox selected), downloaded ones for flag 1 (plaza)
    ImageView home = main.findViewById(R.id.menu_image_home), plaza = main.findViewById(R.id.menu_image_second),
        market = main.findViewById(R.id.menu_image_third);
    assertEquals(R.drawable.menu_funbox1, shadowOf(home.getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.menu_market2, shadowOf(market.getDrawable()).getCreatedFromResId());
    assertNotNull(((BitmapDrawable) plaza.getDrawable()).getBitmap());
    // the first tab's page
    assertEquals("spe2Home/index.htm", pageUrl(main));

    // then home: the welcome images go
    assertTrue(TestSupport.runUntil(() -> main.findViewById(R.id.img_welcome_new) == null, 4000));
    assertNull(main.findViewById(R.id.img_welcome));
  }

  /** The channel asks at once and the server's answer again: one dialog, nothing goes on or is stored until the user agrees. */
  @Test public void privacyAgreeWhenChannelAndServerAsk() throws Exception {
    config("privacyChannels", new JSONArray().put("1000"));
    menusGate = new CountDownLatch(1);
    MainActivity main = launch(false);
    Dialog d = privacyDialog();
    assertNotNull(d);
    menusGate.countDown(); // then the menus arrive, and the server asks for channel 1000 too
    assertTrue(TestSupport.runUntil(() -> tabs(main).equals("首页,广场,市场,背包,我的"), 3000));
    // Until the user agrees, the menus may show, but the choice is not stored and checkVersion is
    // never asked.
    assertFalse(prefs().getBoolean("agreePrivacy", false));
    assertEquals(0, count("/iploc/checkVersion"));
    // The server asking again must not open a second dialog.
    assertEquals(List.of(d), privacyDialogs());
    d.findViewById(R.id.privacy_dlg_agree).performClick();
    assertTrue(prefs().getBoolean("agreePrivacy", false));
    assertTrue(privacyDialogs().isEmpty());
    assertTrue(TestSupport.runUntil(() -> count("/iploc/checkVersion") == 1, 3000));
  }

  /** The server asks (channel 0 does not): refusing exits and stores nothing. */
  @Test public void privacyRefuseWhenServerAsks() throws Exception {
    TycApplication.channelId = "0";
    config("privacyChannels", new JSONArray().put("0"));
    saveLocation(); // the menus are asked for at once, before home shows
    menusGate = new CountDownLatch(1);
    MainActivity main = launch(false);
    assertTrue(TestSupport.runUntil(() -> count("/iploc/checkVersion") == 1, 3000)); // the channel does not ask: on at once
    menusGate.countDown(); // then the server's answer asks
    Dialog d = privacyDialog();
    assertNotNull(d);
    d.findViewById(R.id.privacy_dlg_refuse).performClick();
    assertTrue(main.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    assertFalse(prefs().getBoolean("agreePrivacy", false));
  }

  /** Server down: the cached menus while they have not expired, else the two defaults. */
  @Test public void cachedMenusWhileUnexpired() throws Exception {
    // menuEndTime is in seconds: now + 3600 is one hour ahead, so the cache is still valid.
    MainActivity main = startOffline(System.currentTimeMillis() / 1000 + 3600);
    assertEquals("集市,我的,背包", tabs(main));
    assertEquals("home/market.htm", pageUrl(main));
  }

  @Test public void defaultMenusWhenCacheExpired() throws Exception {
    // One minute in the past, so the cached menus have expired.
    MainActivity main = startOffline(System.currentTimeMillis() / 1000 - 60);
    assertEquals("首页,我的", tabs(main));
    assertEquals("spe2Home/index.htm", pageUrl(main));
  }

  private MainActivity startOffline(long menuEndTime) throws Exception {
    // The server is stopped before launch, so the menus can only come from the cache or the
    // defaults.
    server.stop(0);
    saveLocation(); // no location request either
    prefs().edit().putLong("menuEndTime", menuEndTime).putString("menuItems", "[{code:'market',name:'集市',url:'home/market.htm'},"
        + "{code:'my',name:'我的',url:'spe2Home/my.htm'},{code:'funbag',name:'背包',url:'spe2Home/funbag.htm'}]").commit();
    return TestSupport.startMain(true);
  }

  /** A flag-1 menu without both icon URLs: the two default menus. */
  @Test public void defaultMenusWhenIconUrlsMissing() throws Exception {
    config("menus", new JSONArray("[{code:'market',name:'集市',url:'home/market.htm',flag:0},"
        + "{code:'plaza',name:'广场',url:'spe2Home/plaza.htm',flag:1,icon:'img/menu_plaza1.png'}]"));
    assertEquals("首页,我的", tabs(TestSupport.startMain(true)));
  }
}
