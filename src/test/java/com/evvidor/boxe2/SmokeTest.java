package com.evvidor.boxe2;

import static org.junit.Assert.*;

import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ald.skb.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  @After public void down() { server.stop(0); }
  @Test public void a() throws Exception { check(); }
  @Test public void b() throws Exception { check(); }
  private void check() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    WebView web = TestSupport.shownWebView(main.getWindow().getDecorView());
    assertEquals("http://127.0.0.1:8090/spe2Home/index.htm", TestSupport.lastLoaded(web));
    Object api = TestSupport.bridge(web);
    assertNotNull(api);
  }
}
