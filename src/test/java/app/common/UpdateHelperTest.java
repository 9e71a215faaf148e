/*
 * Robolectric tests of the in-app update flow against the local backend. The tests rewrite the
 * backend's config.json with edit() to change the offered version, forced mode and button text.
 * shown() finds the update dialog's views by tag and returns null once that dialog has closed, so
 * a null means dismissed. The first test follows an update from the start-up dialog through the
 * LdOutterService download and PermissionActivity to the install intent. The second covers
 * skipping, the saved notice time, a silent Wi-Fi download and forced mode. The third covers a
 * manual check when already newest and when no version comes back.
 */
package app.common;

import static com.evvidor.boxe2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import ald.skb.service.LdOutterService;
import ald.skb.ui.MainActivity;
import ald.skb.ui.PermissionActivity;
import cn.evtavik.frame.TyBaseFragment;

/**
 * up() gives each test a fresh backend in its own temporary folder, and down() stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private final Context app = TycApplication.getInstance();

  @Before public void up() throws Exception { server = backend(tmp.getRoot()); }

  @After public void down() { server.stop(0); }

  /** Edits the backend's config.json in dir. */
  public static void edit(File dir, String from, String to) throws Exception {
    File file = new File(dir, "config.json");
    // Replaces every occurrence of from as plain text, reading and writing UTF-8; if from is
    // absent, the file is rewritten unchanged.
    Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
  }

  /** The update dialog's view with that tag, when the dialog shows. */
  private static TextView shown(String tag) {
    Dialog d = ShadowDialog.getLatestDialog();
    // The latest dialog may be one already closed; checking isShowing makes a closed dialog count
    // as none.
    return d != null && d.isShowing() ? d.getWindow().getDecorView().findViewWithTag(tag) : null;
  }

  public static String toastText() {
    View view = ShadowToast.getLatestToast().getView();
    // A toast with a custom view has its text in the child tagged "text"; otherwise the toast's
    // plain text is used.
    return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewWithTag("text")).getText().toString();
  }

  private static TyBaseFragment.H5Interface page(MainActivity main) {
    return bridge(shownWebView(main.getWindow().getDecorView()));
  }

  public static void network(int type, int subtype) {
    ConnectivityManager cm = (ConnectivityManager) TycApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A negative type clears the active network; any other type sets a connected network of that
    // type and subtype.
    shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        type, subtype, true, NetworkInfo.State.CONNECTED));
  }

  /** The check at start shows the dialog; update → download service → install permission → install. */
  @Test public void updateDownloadsAndInstalls() throws Exception {
    MainActivity main = startMain(true);
    // The check at start is not immediate, so the test polls up to 3 s for the dialog.
    assertTrue(runUntil(() -> shown("btn_right") != null, 3000));
    assertEquals("发现新版本 立即更新", shown("title").getText() + " " + shown("btn_right").getText());
    shown("btn_right").performClick();
    // Tapping update closes the dialog.
    assertNull(shown("btn_right"));
    Intent service = shadowOf(main).getNextStartedService();
    // The default is true, so a missing extra also fails: the download after a tap is not silent.
    assertFalse(service.getBooleanExtra("isSlient", true));
    // Robolectric only records the start, so the service is created and given its command by hand
    // (flags 0, startId 1).
    Robolectric.buildService(LdOutterService.class, service).create().startCommand(0, 1);
    assertTrue(runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
    Intent started = shadowOf(main).getNextStartedActivity();
    File apk = new File(started.getStringExtra("apkFilePath"));
    // The downloaded file must match the backend's apk/app-update.apk byte for byte.
    assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "apk/app-update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    // not yet allowed to install: asked, refused, the settings page, allowed there, installed
    PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
    // On creation, PermissionActivity asks for REQUEST_INSTALL_PACKAGES.
    assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
    // Takes off the start already queued, so the later read sees only the settings page.
    shadowOf(perm).getNextStartedActivityForResult();
    // -1 is PERMISSION_DENIED; the refusal brings up an AlertDialog whose positive button leads to
    // settings.
    perm.onRequestPermissionsResult(PermissionActivity.installRequestCode, new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[] {-1});
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The settings page is started for a result, with the unknown-sources action.
    Intent settings = shadowOf(perm).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // Allows installs as the settings page would, then returns that page's result to
    // PermissionActivity.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(perm).receiveResult(settings, 0, null);
    Intent install = shadowOf(main).getNextStartedActivity();
    // The install intent carries the APK MIME type and points at the downloaded file by name.
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(apk.getName(), install.getData().getLastPathSegment());
    assertTrue(perm.isFinishing());
  }

  /** Skip keeps the notice time (no notice at start for a day, a manual check still shows) and on Wi-Fi downloads silently; forced mode exits on the left button only. */
  @Test public void skipAndForced() throws Exception {
    // On Wi-Fi, skipping still starts a download, but a silent one.
    network(ConnectivityManager.TYPE_WIFI, 0);
    MainActivity main = startMain(true);
    assertTrue(runUntil(() -> shown("btn_left") != null, 3000));
    shown("btn_left").performClick();
    assertNull(shown("btn_left"));
    // The skip saves the notice time for version 2, checked here as within the last minute.
    assertTrue(System.currentTimeMillis() - PrefsUtil.loadVersionNotice(app, 2) < 60000);
    Intent service = shadowOf(main).getNextStartedService();
    // The silent download fetches the same APK from the backend.
    assertTrue(service.getBooleanExtra("isSlient", false));
    assertTrue(service.getStringExtra("url").endsWith("/apk/app-update.apk"));
    // A check as at start; the notice time is recent, so after 500 ms no dialog has appeared.
    UpdateHelper.runCallback(false, false, null);
    run(500);
    assertNull(shown("btn_left"));
    // A check started from the page does not look at the notice time and shows the dialog again.
    page(main).checkLdVersion("");
    assertTrue(runUntil(() -> shown("btn_left") != null, 3000));
    shown("btn_left").performClick();
    // forceBelow 2 puts the offer in forced mode; the new label lets the poll below tell the new
    // dialog from the old one.
    edit(tmp.getRoot(), "\"forceBelow\": 0", "\"forceBelow\": 2");
    edit(tmp.getRoot(), "以后再说", "退出");
    UpdateHelper.runCallback(false, false, null);
    assertTrue(runUntil(() -> shown("btn_left") != null && "退出".contentEquals(shown("btn_left").getText()), 3000));
    // In forced mode, the back key leaves the dialog open and the activity running.
    ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertNotNull(shown("btn_left"));
    assertFalse(main.isFinishing());
    // Only the left button exits, by finishing MainActivity.
    shown("btn_left").performClick();
    assertTrue(main.isFinishing());
  }

  /** A manual check when the version is the newest, and when the server gives no version. */
  @Test public void newestAndFailure() throws Exception {
    // Offers version 1, so no dialog appears at start.
    edit(tmp.getRoot(), "\"vncode\": 2", "\"vncode\": 1");
    MainActivity main = startMain(true);
    assertNull(shown("btn_left"));
    // A manual check answers with a toast rather than the dialog.
    page(main).checkLdVersion("检查中");
    assertTrue(runUntil(() -> ShadowToast.getLatestToast() != null, 3000));
    assertEquals("您的版本已经是最新的,无需升级", toastText());
    assertNull(shown("btn_left"));
    // Renames the version key, so the server's answer has no version.
    edit(tmp.getRoot(), "\"version\"", "\"old\"");
    page(main).checkLdVersion("检查中");
    // A toast from the earlier check already exists, so the poll waits for this text.
    assertTrue(runUntil(() -> toastText().equals("版本信息获取失败"), 3000));
  }
}
