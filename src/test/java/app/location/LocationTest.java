/*
 * Tests how the app finds the device's location by IP, keeps it and sends it to the server. up()
 * wraps the backend's root handler, so every request URI is URL-decoded and recorded in got before
 * BackendStub answers. IpLocator keeps static state for the whole process, so resetLocator clears
 * it before each start and after each test. start() saves a location of a chosen age and starts
 * MainActivity, to check when it is fetched anew and what checkMenus sends. fetch() writes an API
 * list to m.json in the backend folder and calls LocationFetcher.requestLocation directly, testing
 * its answers and failures.
 */
package app.location;

import static com.evvidor.boxe2.TestSupport.*;
import static app.common.UpdateHelperTest.edit;
import static org.junit.Assert.*;

import android.content.Context;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ald.skb.ui.MainActivity;
import app.common.PrefsUtil;
import cn.evtavik.frame.TyBaseFragment;
import server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Server threads add entries while the test thread reads them, hence a copy-on-write list.
   */
  private final List<String> got = new CopyOnWriteArrayList<>();
  private final Context app = TycApplication.getInstance();
  private HttpServer server;

  @Before public void up() throws Exception {
    server = backend(tmp.getRoot());
    BackendStub stub = new BackendStub(tmp.getRoot());
    server.removeContext("/");
    // Replaces the backend's root context, so every path passes through the recorder first.
    server.createContext("/", ex -> { // records each request, decoded
      got.add(URLDecoder.decode(ex.getRequestURI().toString(), "UTF-8"));
      stub.handle(ex);
    });
  }

  @After public void down() throws Exception {
    server.stop(0);
    resetLocator();
  }

  /** IpLocator keeps what it found for the whole process: forget it. */
  private static void resetLocator() throws Exception {
    for (String name : new String[] {"location", "apis", "localIp", "running"}) {
      java.lang.reflect.Field f = IpLocator.class.getDeclaredField(name);
      f.setAccessible(true);
      // "running" goes back to false and the other three fields to null.
      f.set(null, name.equals("running") ? (Object) false : null);
    }
  }

  private String request(String path) throws Exception {
    // Waits up to 5 s for checkMenus, then returns the first recorded request starting with "/" +
    // path, or null if there is none.
    assertTrue(runUntil(() -> got.stream().anyMatch(u -> u.startsWith("/iploc/checkMenus")), 5000));
    return got.stream().filter(u -> u.startsWith("/" + path)).findFirst().orElse(null);
  }

  private MainActivity start(String city, long age) throws Exception {
    LocationInfo loc = new LocationInfo(null);
    loc.setProvince("浙江省");
    loc.setCity(city);
    loc.setCityCode("179");
    // The saved fix is backdated by age milliseconds.
    loc.setTimestamp(System.currentTimeMillis() - age);
    PrefsUtil.saveLocation(app, loc);
    // Clears IpLocator so that no location found earlier in the process is reused.
    resetLocator();
    return startMain(true);
  }

  private static String place(LocationInfo l) { return l.getProvince() + " " + l.getCity() + " " + l.getCityCode(); }

  /** A location older than 24 h is fetched anew (API list, API, callback), saved, sent with checkMenus and app info. */
  @Test public void staleLocationIsRefreshedSavedAndSent() throws Exception {
    // 25 hours old, past the 24-hour limit.
    MainActivity main = start("杭州市", 25 * 3600 * 1000L);
    // checkMenus carries the newly fetched place (广东省, 深圳市, 340), not the saved one.
    assertTrue(request("iploc/checkMenus").endsWith("&province=广东省&city=深圳市&cityCode=340"));
    assertNotNull(request("iploc/locCallback"));
    LocationInfo now = PrefsUtil.loadLocation(app);
    // The new place is saved with a fresh timestamp.
    assertEquals("广东省 深圳市 340", place(now));
    assertTrue(System.currentTimeMillis() - now.getTimestamp() < 60000);
    TyBaseFragment.H5Interface page = bridge(shownWebView(main.getWindow().getDecorView()));
    // getLdAppInfo hands the same place to the page.
    JSONObject info = new JSONObject(page.getLdAppInfo());
    assertEquals("广东省 深圳市 340", info.getString("province") + " " + info.getString("city") + " " + info.getString("cityCode"));
  }

  /** Within 24 h the saved location is sent as it is, without asking for a new one. */
  @Test public void freshLocationIsKept() throws Exception {
    // One hour old, so within the limit.
    start("杭州市", 3600 * 1000L);
    assertTrue(request("iploc/checkMenus").endsWith("&province=浙江省&city=杭州市&cityCode=179"));
    // No locMethods request means no new location was asked for.
    assertNull(request("iploc/locMethods"));
  }

  private LocationInfo fetch(String api) throws Exception {
    resetLocator();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // One API, named baidu, in the JSON list; BASE/ becomes the local server's address.
    Files.write(new File(tmp.getRoot(), "m.json").toPath(), ("{status:true,methods:[{apiName:'baidu'," + api.replace("BASE/", base) + "}]}").getBytes("UTF-8"));
    // result[1] marks that the callback ran, since result[0] may rightly be null.
    LocationInfo[] result = new LocationInfo[2];
    LocationFetcher.requestLocation(base + "m.json", info -> { result[0] = info; result[1] = new LocationInfo(null); });
    assertTrue(runUntil(() -> result[1] != null, 5000));
    return result[0];
  }

  /** The IP API's own answer without a callback ("CN|province|city|..."); failures give null. */
  @Test public void directAnswerAndFailures() throws Exception {
    LocationInfo loc = fetch("url:'BASE/iploc/ipLocation'");
    assertEquals("广东省 深圳市 340", place(loc));
    assertTrue(loc.getTimestamp() > 0);
    LocationInfo[] kept = new LocationInfo[1];
    // With a null URL, the location found earlier is handed to the callback at once.
    LocationFetcher.requestLocation(null, info -> kept[0] = info); // found before: handed over at once
    assertSame(loc, kept[0]);
    edit(tmp.getRoot(), "\"locations\"", "\"none\""); // no place for this address
    assertNull(fetch("url:'BASE/iploc/ipLocation'"));
    // With a callback URL set, a lookup that finds no place still gives null.
    assertNull(fetch("url:'BASE/iploc/ipLocation',callbackUrl:'BASE/iploc/locCallback'"));
    // A URL the server has no answer for also gives null.
    assertNull(fetch("url:'BASE/nothing-here'"));
  }
}
