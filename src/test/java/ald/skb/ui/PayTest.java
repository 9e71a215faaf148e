/*
 * Checks the two payment paths of the page bridge: aliLdPay against the test PayTask, whose paid
 * flag a test sets and down() resets, and sandLdPay through the WeChat SDK's mini-program launch.
 * Each path ends by loading a javascript:syncPageContent URL into the page's web view, which
 * payEnds waits for. WeChatProvider stands in for the provider the SDK queries and keeps the
 * selection arguments of each launch.
 */
package ald.skb.ui;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.wxapi.WXEntryActivity;
import com.evvidor.boxe2.wxapi.WXEntryActivityTest;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.util.Arrays;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.evtavik.frame.TyBaseFragment;

/** Alipay, and Sand pay through the WeChat mini program. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  /**
   * Clearing the paid flag makes the next test start with an unpaid PayTask.
   */
  @After public void down() { server.stop(0); PayTask.setPaidForTest(false); }

  /** WeChat's provider as the SDK asks it to open a mini program: keeps what it was asked. */
  public static class WeChatProvider extends ContentProvider {
    /**
     * Selection arguments of the last launchWXMiniprogram query; sandPay resets this to null
     * before each launch, so a value left from an earlier launch cannot satisfy the check.
     */
    static String[] launched;
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
      // Only the mini-program query is recorded; every query is answered with a null cursor.
      if (uri.getPath().endsWith("launchWXMiniprogram")) {
        launched = args;
      }
      return null;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Waits up to 5 s for the expected URL and then returns whatever was loaded last, so a timeout
   * shows up as an assertEquals mismatch that names the real value.
   */
  private static String payEnds(WebView web, String expected) throws Exception {
    TestSupport.runUntil(() -> expected.equals(TestSupport.lastLoaded(web)), 5000);
    return TestSupport.lastLoaded(web);
  }

  @Test public void alipay() throws Exception {
    WebView web = WXEntryActivityTest.page(TestSupport.startMain(true));
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    api.aliLdPay("app_id=1&biz_content=x");
    // Without the paid flag, the pay task ends in onCancelPay.
    assertEquals("javascript:syncPageContent('onCancelPay')", payEnds(web, "javascript:syncPageContent('onCancelPay')"));
    PayTask.setPaidForTest(true);
    api.aliLdPay("app_id=1&biz_content=x");
    String paid = "javascript:syncPageContent('aliPayResult','{\"result\":0}')";
    assertEquals(paid, payEnds(web, paid));
  }

  @Test public void sandPay() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView web = WXEntryActivityTest.page(main);
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    String order = "{\"tokenId\":\"T1\",\"wxAppId\":\"wxS1\",\"ghOriId\":\"gh_s\",\"pathUrl\":\"pages/pay?\",\"miniProgramType\":\"2\"}";
    api.sandLdPay(order);
    // With WeChat not installed, sandLdPay cancels at once and shows the warning.
    assertEquals("javascript:syncPageContent('onCancelPay','')", TestSupport.lastLoaded(web));
    assertEquals("请检查是否安装微信", WXEntryActivityTest.warning());

    WXEntryActivityTest.installWeChat();
    // Registered under the SDK's provider authority, so the SDK's launch query reaches
    // WeChatProvider.
    Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    // the return link: payCode 2 paid, else not
    String[][] links = { { "2", "javascript:syncPageContent('thirdPayResult','{\"result\":0}')" },
        { "1", "javascript:syncPageContent('onCancelPay')" } };
    for (String[] link : links) {
      WeChatProvider.launched = null;
      api.sandLdPay(order);
      // The first four arguments are the app id, the original id, the path with token_id=T1
      // appended, and mini program type 2.
      assertEquals("[wxS1, gh_s, pages/pay?token_id=T1, 2]", Arrays.toString(Arrays.copyOf(WeChatProvider.launched, 4)));
      Robolectric.buildActivity(StartActivity.class,
          new Intent(Intent.ACTION_VIEW, Uri.parse("boxe2://sdpay/sdalipayresult?payCode=" + link[0]))).create();
      assertEquals(link[1], payEnds(web, link[1]));
    }
    // or the mini program's own answer: extMsg "0000" paid, else not
    String[][] answers = { { "0000", "javascript:syncPageContent('wxPayResult','{\"result\":0}')" },
        { "1001", "javascript:syncPageContent('onCancelPay')" } };
    for (String[] answer : answers) {
      api.sandLdPay(order);
      // The mini program's response, carrying only extMsg, is handed to WXEntryActivity; the page
      // URL it produces is compared.
      WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
      resp.extMsg = answer[0];
      assertEquals(answer[1], WXEntryActivityTest.answer(WXEntryActivity.class, resp, web));
    }
  }
}
