/*
 * Drives MainActivity's back key handling through all its branches in one Robolectric test against
 * a local backend. The page's bridge registers JavaScript function names, and each back press is
 * checked by the last URL the WebView loaded and by the toasts shown. The order covered is: the
 * keyback dialog function, then the keyback function, a "noback." dialog function that swallows
 * the key, and finally an exit warning toast. A second press while that toast shows finishes the
 * activity and kills the process.
 */
package ald.skb.ui;

import static org.junit.Assert.*;

import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import cn.evtavik.frame.TyBaseFragment;

/** The back key on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;

  @Before public void up() throws Exception { server = TestSupport.backend(tmp.getRoot()); }
  @After public void down() { server.stop(0); }

  @Test public void backKey() throws Exception {
    MainActivity main = TestSupport.startMain(true);
    // The welcome image is removed once home shows; the test waits up to 3000 ms for that.
    assertTrue(TestSupport.runUntil(() -> main.findViewById(R.id.img_welcome) == null, 3000)); // home shows
    WebView web = TestSupport.shownWebView(main.getWindow().getDecorView());
    TyBaseFragment.H5Interface api = TestSupport.bridge(web);
    // The home page is marked loaded through the bridge, as its JavaScript would do.
    api.closeLdPageLoading(true);
    // One ACTION_DOWN event is reused for every press, passed straight to onKeyDown.
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    // the page's keyback dialog function before its keyback function, each once
    api.setLdKeybackFunc("pageBack()");
    api.setLdKeybackDlFunc("closeDlg()");
    main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    // The first press runs the dialog function, and the second runs the keyback function, so each
    // is used once.
    assertEquals("javascript:closeDlg()", TestSupport.lastLoaded(web));
    main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals("javascript:pageBack()", TestSupport.lastLoaded(web));
    // "noback." blocks the key
    api.setLdKeybackDlFunc("noback.wait()");
    main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    // With a "noback." dialog function, nothing new is loaded and no toast appears.
    assertEquals("javascript:pageBack()", TestSupport.lastLoaded(web));
    assertEquals(0, ShadowToast.shownToastCount());
    // else the exit warning, and a second back while it shows exits
    api.setLdKeybackDlFunc("");
    main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(main.getString(R.string.exitapp),
        ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("text")).getText().toString());
    assertFalse(main.isFinishing());
    main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(main.isFinishing());
    // ShadowProcess records that the app's own process was killed.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
