package com.evvidor.boxe2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ald.skb.ui.LdH5Activity;
import ald.skb.ui.MainActivity;
import cn.evtavik.frame.TyBaseFragment;

/** The back flag recorded from the first activity started after all had stopped. */
@RunWith(RobolectricTestRunner.class)
public class BackFlagTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;

  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  @After public void down() { server.stop(0); }

  @Test public void backFlag() throws Exception {
    // The flag is static and outlives earlier tests in the process, so it is reset here for the
    // first assertion to depend on this run only.
    TycApplication.isThirdBackFlag = false;
    MainActivity main = TestSupport.startMain(true);
    assertTrue(TestSupport.runUntil(() -> main.findViewById(R.id.img_welcome) == null, 3000)); // home shows
    Instrumentation ins = InstrumentationRegistry.getInstrumentation();

    // the page went to another app (a third-party pay) and the app comes back
    main.thirdBackFlag = 9;
    ins.callActivityOnStop(main);
    ins.callActivityOnRestart(main);
    ins.callActivityOnStart(main);
    assertTrue(TycApplication.isThirdBackFlag);

    // a new window started while the main screen still is: no return, nothing recorded
    WebView web = TestSupport.shownWebView(main.getWindow().getDecorView());
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    api.openLdNewWin("{\"url\":\"spe2Home/detail.htm\"}");
    // Robolectric does not launch started activities, so the intent is taken and the window is
    // built by hand. It is started, so main and the window are both in the started state.
    Intent win = shadowOf(main).getNextStartedActivity();
    ActivityController<LdH5Activity> h5 = Robolectric.buildActivity(LdH5Activity.class, win).create().start();
    assertTrue(TycApplication.isThirdBackFlag);

    // all stop, the window comes back first with flag 0
    ins.callActivityOnStop(main);
    h5.stop();
    h5.restart();
    assertFalse(TycApplication.isThirdBackFlag);
  }
}
