/*
 * Robolectric tests of the page's WeChat login, share and pay calls through the JavaScript bridge,
 * first without WeChat and then with a WeChat package installed in the shadow package manager.
 * Each test starts the app against a backend stub in a temporary folder, takes the shown page and
 * makes bridge calls. It then reads the request the app started toward the WeChat package and
 * builds WeChat's reply as an intent to an entry activity. What the page receives is checked as
 * the last URL loaded into the WebView, a javascript:syncPageContent call.
 */
package com.evvidor.boxe2.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ald.skb.ui.MainActivity;
import cn.evtavik.frame.TyBaseFragment;

/** The page's WeChat calls, WeChat's answers through the entry activities, and what the page gets. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  /**
   * backend copies the stub data into this folder, which is new for each test, so a test's changes
   * to config.json do not carry over.
   */
  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  /**
   * stop(0) shuts the server down without waiting for open exchanges.
   */
  @After public void down() { server.stop(0); }

  /** The open tab's page, after it told the app it finished loading (the app calls it only then). */
  public static WebView page(MainActivity main) {
    WebView web = TestSupport.shownWebView(main.getWindow().getDecorView());
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    // Without this call the later lastLoaded checks would find no syncPageContent call from the
    // app.
    api.closeLdPageLoading(true);
    return web;
  }

  /** The text of the app's last warning toast. */
  public static String warning() {
    // getLatestToast gives null when no toast was shown, so this is only called right after a
    // bridge call that warns.
    return ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("text")).getText().toString();
  }

  /** Installs WeChat on the device as the SDK checks it: package, signature, pay entry. */
  public static void installWeChat() throws Exception {
    // The expected signature is read by reflection from the SDK's private static field, so the
    // installed package carries the value the SDK compares against without copying it here.
    java.lang.reflect.Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    sig.setAccessible(true);
    PackageInfo p = new PackageInfo();
    p.packageName = "com.tencent.mm";
    p.signatures = new Signature[] { new Signature((String) sig.get(null)) };
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = "com.tencent.mm";
    p.applicationInfo.metaData = new Bundle();
    p.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
    p.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
    // From here on, a lookup of com.tencent.mm finds this package; Robolectric starts each test
    // with a fresh package manager, so the install does not reach other tests.
    shadowOf(TycApplication.getInstance().getPackageManager()).installPackage(p);
  }

  /** The next request the app sent to WeChat (an activity start to the WeChat package), or null. */
  public static Intent sentToWeChat() {
    Application app = TycApplication.getInstance();
    // Drains the queue of started activities, dropping starts to other packages and implicit
    // intents with no component. Each call therefore consumes everything up to and including the
    // first WeChat request.
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
      if (i.getComponent() != null && "com.tencent.mm".equals(i.getComponent().getPackageName())) {
        return i;
      }
    }
    return null;
  }

  /** WeChat's answer as it arrives at an entry activity (the intent WeChat sends, with its checksum). */
  public static Intent fromWeChat(BaseResp resp) throws Exception {
    Bundle b = new Bundle();
    resp.toBundle(b);
    String content = "weixin://sendresp";
    int version = 0x27000d00;
    Object sum = Class.forName("com.tencent.mm.opensdk.channel.a.a").getMethod("a", String.class, int.class, String.class)
        .invoke(null, content, version, "com.tencent.mm");
    // The extras carry the response fields written by toBundle plus the content, version, package
    // and the reflected byte[] value under the _mmessage keys.
    return new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
        .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_checksum", (byte[]) sum);
  }

  /** Waits for the next request to WeChat. */
  public static Intent awaitWeChat() throws Exception {
    Intent[] sent = new Intent[1];
    // The one-element array lets the lambda keep the found intent, and the check stops calling
    // sentToWeChat once it is set, so no later request is consumed. The test fails if nothing
    // arrives within 5000 ms.
    assertTrue(TestSupport.runUntil(() -> sent[0] != null || (sent[0] = sentToWeChat()) != null, 5000));
    return sent[0];
  }

  /** WeChat answers with resp at entry (the SDK's intent), and the app's answer reaches the page. */
  public static String answer(Class<? extends android.app.Activity> entry, BaseResp resp, WebView web) throws Exception {
    // setup runs the entry activity through create, start and resume with WeChat's intent; the 100
    // ms run lets queued work finish before lastLoaded is read.
    Robolectric.buildActivity(entry, fromWeChat(resp)).setup();
    TestSupport.run(100);
    return TestSupport.lastLoaded(web);
  }

  static String json(String s) {
    // Swaps single quotes for double so JSON can be written inline without escapes, e.g.
    // {'type':1} becomes {"type":1}; any single quote inside a value is swapped too.
    return s.replace('\'', '"');
  }

  @Test public void login() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView web = page(main);
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    api.wxLdInit("wxA1");
    api.wxLdLogin("wxA1");
    // Without WeChat, login still answers the page at once with errCode 0 as a quoted string,
    // besides the warning toast.
    assertEquals("javascript:syncPageContent('wxLoginResult','{\"errCode\":0}')", TestSupport.lastLoaded(web));
    assertEquals("请检查是否安装微信", warning());

    installWeChat();
    api.wxLdLogin("wxA1");
    // The request's extras are read back into a SendAuth.Req to check the scope the app asked for.
    SendAuth.Req req = new SendAuth.Req(awaitWeChat().getExtras());
    assertEquals("snsapi_userinfo", req.scope);
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = "C0DE";
    // A new Resp has errCode 0, and that success reaches the page as errCode 1 with the code and
    // the app id from login, as unquoted JSON.
    assertEquals("javascript:syncPageContent('wxLoginResult',{\"errCode\":1,\"code\":\"C0DE\",\"appid\":\"wxA1\"})",
        answer(WXEntryActivity.class, resp, web));
    // cancelled and denied both reach the page as 2
    for (int err : new int[] { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED }) {
      resp.errCode = err;
      // With code null, the page gets code as an empty string rather than the previous reply's
      // code.
      resp.code = null;
      assertEquals("javascript:syncPageContent('wxLoginResult',{\"errCode\":2,\"code\":\"\",\"appid\":\"wxA1\"})",
          answer(WXEntryActivity.class, resp, web));
    }
  }

  @Test public void share() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView web = page(main);
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    api.wxLdShare(json("{'appid':'wxB2','type':1,'description':'D'}"));
    assertEquals("请检查是否安装微信", warning());

    installWeChat();
    // type, scene (1 chat, 2 moments, 3 favourites, other chat) → the message WeChat gets
    String[] shares = { "'type':1,'scene':2,'description':'D'", "'type':2,'scene':3,'useIcon':true",
        "'type':3,'scene':1,'url':'http://m'", "'type':4,'url':'http://v'", "'type':5,'scene':2,'url':'http://w','title':'T'",
        "'type':6,'scene':1,'url':'http://w','userName':'gh_1','path':'p/a','useIcon':true" };
    // Expected WeChat scene per share: page scene 2 gives 1, 3 gives 2, 1 gives 0, and the type 4
    // share with no scene also gives 0.
    int[] scenes = { 1, 2, 0, 0, 1, 0 };
    // Page types 1 to 5 are expected as the same message types, and page type 6 as message type
    // 36.
    int[] mediaTypes = { 1, 2, 3, 4, 5, 36 };
    SendMessageToWX.Req[] sent = new SendMessageToWX.Req[shares.length];
    for (int i = 0; i < shares.length; i++) {
      api.wxLdShare(json("{'appid':'wxB2'," + shares[i] + "}"));
      sent[i] = new SendMessageToWX.Req();
      sent[i].fromBundle(awaitWeChat().getExtras());
      // The share string is the assertion message, so a failure names the share that broke.
      assertEquals(shares[i], scenes[i], sent[i].scene);
      assertEquals(shares[i], mediaTypes[i], sent[i].message.getType());
    }
    assertEquals("D", ((WXTextObject) sent[0].message.mediaObject).text);
    assertEquals("http://m", ((WXMusicObject) sent[2].message.mediaObject).musicUrl);
    assertEquals("T http://w", sent[4].message.title + " " + ((WXWebpageObject) sent[4].message.mediaObject).webpageUrl);
    WXMiniProgramObject mini = (WXMiniProgramObject) sent[5].message.mediaObject;
    // Compared with the page's gh_1 and p/a, userName gains @app and path gains .html.
    assertEquals("gh_1@app p/a.html", mini.userName + " " + mini.path); // as the SDK sends them

    SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
    // A default Resp reaches the page as errCode 1 and a cancel as 2; unlike login, these arrive
    // as quoted strings with no app id.
    assertEquals("javascript:syncPageContent('wxShareResult','{\"errCode\":1,\"code\":\"\"}')", answer(WXEntryActivity.class, resp, web));
    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    assertEquals("javascript:syncPageContent('wxShareResult','{\"errCode\":2,\"code\":\"\"}')", answer(WXEntryActivity.class, resp, web));
  }

  @Test public void pay() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView web = page(main);
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    String order = json("{'appid':'wxC3','partnerid':'P1','prepayid':'PP1','noncestr':'N1','timestamp':'17','sign':'S1'}");
    api.wxLdPay(order);
    // Without WeChat, pay answers onCancelPay with an empty-string argument as well as the warning
    // toast.
    assertEquals("javascript:syncPageContent('onCancelPay','')", TestSupport.lastLoaded(web));
    assertEquals("请检查是否安装微信", warning());

    installWeChat();
    api.wxLdPay(order);
    PayReq req = new PayReq();
    req.fromBundle(awaitWeChat().getExtras());
    // packageValue is expected as Sign=WXPay even though the page's JSON has no such field, so the
    // app supplies it.
    assertEquals("wxC3 P1 PP1 N1 17 Sign=WXPay S1",
        String.join(" ", req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
    PayResp resp = new PayResp();
    assertEquals("javascript:syncPageContent('wxPayResult','{\"result\":0}')", answer(WXPayEntryActivity.class, resp, web));
    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    // A cancelled payment reaches the page as onCancelPay with no argument, while the
    // not-installed case above passes an empty string.
    assertEquals("javascript:syncPageContent('onCancelPay')", answer(WXPayEntryActivity.class, resp, web));

    api.wxLdPay(json("{'appid':'wxC3','prepayid':'PP1'}")); // no partner id: not sent
    // lastLoaded alone cannot tell this from the earlier cancel, so sentToWeChat finding no queued
    // WeChat start is what shows nothing went out.
    assertEquals("javascript:syncPageContent('onCancelPay','')", TestSupport.lastLoaded(web));
    assertNull(sentToWeChat());
  }
}
