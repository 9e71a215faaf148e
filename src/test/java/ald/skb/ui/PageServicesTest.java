/*
 * Exercises the bridge that the home page's web view exposes, against a local backend served from
 * a temporary folder. Each test first calls home(), which starts the main activity, finds its
 * shown web view and takes the bridge from it, so main, web and api are set only after that call.
 * The iploc/reportDevice handler records each query and then passes the exchange to the stub, so
 * tests can wait for device reports. Results are read from preferences, started intents and
 * services, shown dialogs, the clipboard and the latest toast.
 */
package ald.skb.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ald.skb.service.LdOutterService;
import app.common.PrefsUtil;
import app.location.LocationInfo;
import cn.evtavik.frame.TyBaseFragment;
import server.BackendStub;

/** What the home page asks of the app through androidLdApi. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageServicesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  /**
   * The app's base URL from string resources; the clipboard share link, the share images and the
   * apk URL are all built on it.
   */
  private String base;
  /** Queries of the device reports (iploc/reportDevice) the backend got. */
  private final List<String> reports = new CopyOnWriteArrayList<>();
  private Application app;
  private SharedPreferences prefs;

  @Before public void up() throws Exception {
    server = TestSupport.backend(tmp.getRoot());
    BackendStub stub = new BackendStub(tmp.getRoot());
    // HttpServer routes each request to the longest matching context path, so report requests land
    // here rather than in a broader context; String.valueOf turns a missing query into the text
    // "null" instead of throwing.
    server.createContext("/iploc/reportDevice", ex -> {
      reports.add(String.valueOf(ex.getRequestURI().getQuery()));
      stub.handle(ex);
    });
    base = TycApplication.getInstance().getString(R.string.base_url);
    app = RuntimeEnvironment.getApplication();
    // The same preferences file the tests read the login token from and write the first-run flag
    // and effect id into.
    prefs = app.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
  }

  @After public void down() { server.stop(0); }

  private MainActivity main;
  private WebView web;
  private TyBaseFragment.H5Interface api;

  private void home() throws Exception {
    main = TestSupport.startMain(true);
    web = TestSupport.shownWebView(main.getWindow().getDecorView());
    api = TestSupport.bridge(web);
  }

  /**
   * Reads the view tagged "text" inside the latest toast's own view, so it works only for toasts
   * built with that layout; it returns null when no toast has shown yet.
   */
  private static String toastText() {
    Toast t = ShadowToast.getLatestToast();
    return t == null ? null : ((TextView) t.getView().findViewWithTag("text")).getText().toString();
  }

  /**
   * Copies the w×h region starting at (x, y) into an ARGB array and decodes it with ZXing, which
   * throws and fails the test when no code is found; for example, sharePicture decodes the 120×120
   * square at (150, 250) of the 300-wide poster.
   */
  private static String decodeQr(Bitmap bmp, int x, int y, int w, int h) throws Exception {
    int[] px = new int[w * h];
    bmp.getPixels(px, 0, w, x, y, w, h);
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
  }

  /** getLdAppInfo gives device ids, model, channel, version and the location; getLdEffectId the stored id. */
  @Test public void appInfo() throws Exception {
    // Robolectric keeps this secure setting, and getLdAppInfo must report it as androidID.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    LocationInfo saved = new LocationInfo(null);
    saved.setProvince("浙江省");
    saved.setCity("杭州市");
    saved.setCityCode("179");
    saved.setTimestamp(System.currentTimeMillis());
    PrefsUtil.saveLocation(app, saved);
    // The effect id is stored under a key ending in the current channel id, and getLdEffectId must
    // return it.
    prefs.edit().putBoolean("isFirstIn", false).putString("effectId_" + TycApplication.channelId, "eff-7").commit();
    home();
    JSONObject info = new JSONObject(api.getLdAppInfo());
    assertEquals("a1b2c3", info.getString("androidID"));
    assertEquals(Build.MODEL, info.getString("model"));
    assertEquals(TycApplication.channelId, info.getString("channel"));
    // Guards the channel check above, which would also pass if both sides were empty.
    assertFalse(TycApplication.channelId.isEmpty());
    assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, info.getInt("vncode"));
    assertEquals("浙江省", info.getString("province"));
    assertEquals("杭州市", info.getString("city"));
    assertEquals("179", info.getString("cityCode"));
    assertEquals("eff-7", api.getLdEffectId());
  }

  /** loginLd keeps the token (report, later pages' localStorage); logoutLd clears it and the tab dots. */
  @Test public void loginState() throws Exception {
    home();
    // The token must be stored as prv_sign and must also start a device report whose query ends
    // with it.
    api.loginLd("tok-9");
    assertEquals("tok-9", prefs.getString("prv_sign", null));
    assertTrue(TestSupport.runUntil(() -> reports.stream().anyMatch(q -> q.endsWith("&prv_sign=tok-9")), 5000));

    // With syncLogin true, the new window's loaded data must contain the token in quotes.
    api.openLdNewWin("{\"url\":\"home/farm.htm\",\"syncLogin\":true}");
    TestSupport.run(100);
    Intent next = shadowOf(main).getNextStartedActivity();
    // Builds the new window from the started intent, as the system would.
    LdH5Activity page = Robolectric.buildActivity(LdH5Activity.class, next).setup().get();
    WebView pageWeb = TestSupport.shownWebView(page.getWindow().getDecorView());
    assertTrue(shadowOf(pageWeb).getLastLoadDataWithBaseURL().data.contains("'tok-9'"));

    // A funboxNum of 3 makes the home tab's dot visible, so logoutLd has a dot to clear.
    api.syncLdTabbarDot("{\"funboxNum\":3}");
    TestSupport.run(100);
    View dot = main.findViewById(R.id.menu_dot_home);
    assertEquals(View.VISIBLE, dot.getVisibility());
    // The report count is taken before logout, so the wait below only passes once a new report
    // arrives.
    int before = reports.size();
    api.logoutLd();
    TestSupport.run(100);
    assertEquals(View.GONE, dot.getVisibility());
    // Logout leaves an empty string rather than removing the key; a removed key would read as the
    // null default.
    assertEquals("", prefs.getString("prv_sign", null));
    assertTrue(TestSupport.runUntil(() -> reports.size() > before, 5000));
    // The newest report is the logout one, and it must carry no token.
    assertFalse(reports.get(reports.size() - 1).contains("prv_sign"));
  }

  /** Clipboard, SMS, another app by package or package/class (or a warning), and the clipboard share link at home. */
  @Test public void clipboardSmsOtherApp() throws Exception {
    ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    // Set before home() so the link is on the clipboard at start-up; a link on the base URL opens
    // an LdH5Activity with that url and then empties the clipboard.
    cm.setPrimaryClip(ClipData.newPlainText("", base + "spe2Home/share.htm?id=5"));
    home();
    // This start comes through the application, not the activity, so it is read from
    // shadowOf(app).
    Intent shared = shadowOf(app).getNextStartedActivity();
    assertEquals(LdH5Activity.class.getName(), shared.getComponent().getClassName());
    assertEquals(base + "spe2Home/share.htm?id=5", shared.getStringExtra("url"));
    assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());

    api.copyToLdClipboard("code-123");
    assertEquals("code-123", cm.getPrimaryClip().getItemAt(0).getText().toString());

    // The SMS intent must use ACTION_SENDTO with an smsto: URI for the number.
    api.sendLdSms("10086");
    Intent sms = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:10086", sms.getDataString());

    // Registers a fake activity with a MAIN/LAUNCHER filter so that a bare package name resolves
    // to it.
    ComponentName launcher = new ComponentName("com.other.app", "com.other.app.Launch");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    api.openLdOtherApp("com.other.app");
    assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    // In the package/.Class form, the leading dot is filled in with the package name, as the
    // expected component shows.
    api.openLdOtherApp("com.other.app/.Pay");
    assertEquals(new ComponentName("com.other.app", "com.other.app.Pay"), shadowOf(main).getNextStartedActivity().getComponent());
    // Nothing resolves for this package, so no activity starts and the not-installed toast shows.
    api.openLdOtherApp("com.none.app");
    assertNull(shadowOf(main).getNextStartedActivity());
    assertEquals(app.getString(R.string.act_app_not_installed), toastText());
  }

  /** showQrcode shows a dialog whose picture is a QR code of the text. */
  @Test public void qrCode() throws Exception {
    home();
    api.showQrcode("https://example.test/q?id=42");
    TestSupport.run(100);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.code_img)).getDrawable()).getBitmap();
    // The bitmap is decoded back so the encoded text is compared exactly.
    assertEquals("https://example.test/q?id=42", decodeQr(qr, 0, 0, qr.getWidth(), qr.getHeight()));
  }

  /** The share picture is downloaded, drawn as a poster, shown with the page's button and saved; a failed download warns. */
  @Test public void sharePicture() throws Exception {
    home();
    // This image is expected to fail to download, which must end in the failure toast.
    api.showLdSharePic("{\"img\":\"" + base + "img/missing.png\"}");
    assertTrue(TestSupport.runUntil(() -> "图片生成失败".equals(toastText()), 5000));

    // One qrcode item placed at x 150, y 250 and 120 wide; the poster is later checked to be 300
    // wide with a readable code in that square.
    api.showLdSharePic("{\"img\":\"" + base + "img/share_poster.png\",\"loading\":\"making\",\"btnTitle\":\"Keep it\","
        + "\"btnBgColor\":\"#00ff00\",\"btnFontColor\":\"#0000ff\",\"modelParam\":[{\"type\":\"qrcode\",\"text\":\"poster-qr\","
        + "\"x\":150,\"y\":250,\"width\":120}]}");
    // The loading dialog shows at once with the given loading text, before the download ends.
    Dialog loading = ShadowDialog.getLatestDialog();
    assertEquals("making", ((TextView) loading.findViewById(R.id.loading_dlg_text)).getText().toString());
    // Waits until the share dialog, recognised by its save button, has become the latest dialog.
    assertTrue(TestSupport.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_save) != null, 5000));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertFalse(loading.isShowing());
    ImageView shown = dialog.findViewById(R.id.share_img);
    assertTrue(shown.getLayoutParams().width > 0 && shown.getLayoutParams().height > 0);
    Bitmap poster = ((BitmapDrawable) shown.getDrawable()).getBitmap();
    assertEquals(300, poster.getWidth());
    assertEquals("poster-qr", decodeQr(poster, 150, 250, 120, 120));
    TextView save = dialog.findViewById(R.id.btn_save);
    assertEquals("Keep it", save.getText().toString());
    // btnFontColor #0000ff parses to opaque blue, 0xff0000ff.
    assertEquals(0xff0000ff, save.getCurrentTextColor());
    save.performClick();
    assertTrue(TestSupport.runUntil(() -> "图片保存成功".equals(toastText()), 5000));
    assertFalse(dialog.isShowing());

    // An unparsable colour must fall back to white text.
    new app.dialog.SharePicDialog(main).show(poster, new JSONObject("{\"btnFontColor\":\"blue-ish\"}")); // no colour: the default
    assertEquals(0xffffffff, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_save)).getCurrentTextColor());
  }

  /** doMyDlsometh downloads through LdOutterService to the install step; onekeyLdLogin opens the login page. */
  @Test public void downloadAndLogin() throws Exception {
    home();
    // The bridge only starts LdOutterService; the test then runs the service by hand with start id
    // 1.
    api.doMyDlsometh("{\"url\":\"" + base + "apk/app-update.apk\",\"name\":\"Upd\"}");
    TestSupport.run(100);
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(LdOutterService.class.getName(), service.getComponent().getClassName());
    Robolectric.buildService(LdOutterService.class, service).create().startCommand(0, 1);
    assertEquals("Upd 开始下载", ShadowToast.getTextOfLatestToast());
    // The download ends by starting PermissionActivity with the saved file's path, and that file's
    // bytes must match the served apk.
    assertTrue(TestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionActivity.class.getName(), install.getComponent().getClassName());
    File apk = new File(install.getStringExtra("apkFilePath"));
    assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "apk/app-update.apk").toPath()), Files.readAllBytes(apk.toPath()));

    // onekeyLdLogin must open an LdH5Activity that loads home/login.htm on the base URL.
    api.onekeyLdLogin();
    TestSupport.run(100);
    Intent login = shadowOf(main).getNextStartedActivity();
    LdH5Activity page = Robolectric.buildActivity(LdH5Activity.class, login).setup().get();
    WebView pageWeb = TestSupport.shownWebView(page.getWindow().getDecorView());
    assertEquals(base + "home/login.htm", TestSupport.lastLoaded(pageWeb));
  }
}
