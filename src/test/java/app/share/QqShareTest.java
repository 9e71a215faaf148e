/*
 * Calls qqLdShare through the page's JavaScript bridge on the main screen and checks the activity
 * the app starts for QQ. With no QQ package installed, only a warning appears. Once a package with
 * QQ's name is put into the shadow package manager, each type and scene pair is sent and the
 * started intent's extras are read. Type 1 is a link share, type 2 an image share; scene 1 goes to
 * QQ and scene 2 to Qzone. A backend server is served from a temporary folder for each test and
 * stopped afterwards.
 */
package app.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.evvidor.boxe2.wxapi.WXEntryActivityTest;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;

import java.io.File;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ald.skb.ui.MainActivity;
import app.common.UrlBuilder;
import cn.evtavik.frame.TyBaseFragment;

/** qqLdShare → the share QQ gets, per type and scene. */
@RunWith(RobolectricTestRunner.class)
public class QqShareTest {
  /**
   * Root folder handed to the backend server; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  @After public void down() { server.stop(0); }

  /** The page asks for a share; QQ is started with action for request code; its extras. */
  private static Bundle share(MainActivity main, TyBaseFragment.H5Interface api, String json, int code, String action) throws Exception {
    // Single quotes in the JSON are turned into double quotes, e.g. {'type':1} becomes {"type":1}.
    api.qqLdShare(json.replace('\'', '"'));
    ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
    // QQ may be started after the call returns, so started activities are polled for up to 5 s;
    // once sent[0] is set the short-circuit stops polling, and the one-element array lets the
    // lambda store the result.
    assertTrue(TestSupport.runUntil(() -> sent[0] != null || (sent[0] = toQq(main)) != null, 5000));
    // Action and request code are joined so one assertion checks both, e.g. "shareToQQ" with
    // REQUEST_QQ_SHARE.
    assertEquals(action + " " + code, sent[0].intent.getStringExtra("share_action") + " " + sent[0].requestCode);
    return sent[0].intent.getExtras();
  }

  /**
   * Drains the queue of activities started for a result and returns the first one aimed at QQ's
   * package; entries for other packages are consumed on the way.
   */
  private static ShadowActivity.IntentForResult toQq(MainActivity main) {
    for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null;) {
      if (Tencent.QQ_PACKAGE.equals(i.intent.getPackage())) {
        return i;
      }
    }
    return null;
  }

  @Test public void share() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView web = WXEntryActivityTest.page(main);
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    api.qqLdShare("{\"type\":1,\"title\":\"T\"}");
    // Without QQ installed, the share only produces this warning.
    assertEquals("请检查是否安装QQ", WXEntryActivityTest.warning());

    PackageInfo qq = new PackageInfo();
    qq.packageName = Tencent.QQ_PACKAGE;
    // Registering a package with QQ's name is enough for the share to go on.
    shadowOf(main.getPackageManager()).installPackage(qq);
    String link = "'title':'T','description':'D','url':'http://u'";
    Bundle b = share(main, api, "{'type':1,'scene':1," + link + "}", Tencent.REQUEST_QQ_SHARE, "shareToQQ");
    // cflag 2 and the app label are checked only for the QQ-scene link share.
    assertEquals("1 T D http://u 2 " + TycApplication.appLabel, b.getInt("req_type") + " " + b.getString("title") + " "
        + b.getString("summary") + " " + b.getString("targetUrl") + " " + b.getInt("cflag") + " " + b.getString("appName"));
    b = share(main, api, "{'type':1,'scene':2," + link + "}", Tencent.REQUEST_QZONE_SHARE, "shareToQzone");
    assertEquals("1 T D http://u", b.getInt("req_type") + " " + b.getString("title") + " " + b.getString("summary") + " " + b.getString("targetUrl"));

    // The poster URL lies under the backend's base URL.
    String img = "'img':'" + UrlBuilder.getBaseUrl() + "img/share_poster.png'";
    b = share(main, api, "{'type':2,'scene':1," + img + "}", Tencent.REQUEST_QQ_SHARE, "shareToQQ");
    assertEquals(5, b.getInt("req_type"));
    // An image share to QQ carries a local file path that must already hold bytes.
    assertTrue(new File(b.getString("imageLocalUrl")).length() > 0);
    // Qzone image shares use their own action and carry a list of image paths in place of a single
    // path.
    b = share(main, api, "{'type':2,'scene':2," + img + "}", Tencent.REQUEST_QZONE_SHARE, "publishToQzone");
    assertEquals(3, b.getInt("req_type"));
    assertTrue(new File(b.getStringArrayList("imageUrl").get(0)).length() > 0);
  }
}
