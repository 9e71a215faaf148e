/*
 * Tests the H5 popup dialogs a page opens through its JavaScript bridge: plain HTML, URL, custom
 * and bottom dialogs. It checks their back-key handling and the javascript: calls they pass to the
 * opener's WebView. The page, web, js, base and idle helpers come from LdH5ActivityTest. The first
 * test runs on an LdH5Activity page. The second starts MainActivity against the local backend with
 * the privacy dialog up, and shows that a dialog requested then appears only after agreeing.
 */
package app.dialog;

import static ald.skb.ui.LdH5ActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import ald.skb.ui.LdH5Activity;
import ald.skb.ui.MainActivity;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The H5 popup dialogs a page opens, their back key and the JS they hand to the opener. */
@RunWith(RobolectricTestRunner.class)
public class H5PopupDialogTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * H5PopupDialog's static field "loading" is set to false by reflection before each test; being
   * static, it would otherwise carry over between tests.
   */
  @Before public void noDialogLoading() throws Exception {
    Field loading = H5PopupDialog.class.getDeclaredField("loading");
    loading.setAccessible(true);
    loading.set(null, false);
  }

  @Test public void dialogsBackKeyAndParentCalls() throws Exception {
    LdH5Activity ld = page("spe2Home/a.htm", false);
    WebView web = web(ld);
    Object api = TestSupport.bridge(web);
    // The page is marked loaded before it opens dialogs, as its script would.
    js(api, "closeLdPageLoading", true);

    js(api, "showLdDialog", "<p>pick</p>");
    Dialog dialog = ShadowDialog.getLatestDialog();
    WebView pop = popWeb(dialog);
    // The HTML dialog loads the given markup with the page's base URL as its base.
    assertEquals("<p>pick</p>", shadowOf(pop).getLastLoadDataWithBaseURL().data);
    assertEquals(base(), shadowOf(pop).getLastLoadDataWithBaseURL().baseUrl);
    // callParentJsFunc closes the dialog and runs the code in the opener as a javascript: URL.
    js(TestSupport.bridge(pop), "callParentJsFunc", "picked(1)");
    // Gives the close up to 1000 ms of idling to finish.
    idle(1000);
    assertFalse(dialog.isShowing());
    assertEquals("javascript:picked(1)", TestSupport.lastLoaded(web));

    // an animated dialog closes on back even with a keyback function
    js(api, "showLdUrlDialog", "spe2Home/pop.htm", 1);
    dialog = ShadowDialog.getLatestDialog();
    pop = popWeb(dialog);
    assertEquals(base() + "spe2Home/pop.htm", TestSupport.lastLoaded(pop));
    // Even with a keyback function set, back closes this dialog, and the opener then receives
    // dialog.dismiss.
    js(TestSupport.bridge(pop), "setLdKeybackFunc", "kb()");
    backKey(dialog);
    idle(1000);
    assertFalse(dialog.isShowing());
    assertEquals("javascript:syncPageContent('dialog.dismiss')", TestSupport.lastLoaded(web));

    // a dialog without animation hands back to its page's keyback function once, then waits for the page
    js(api, "showLdCustomDialog", "<p>custom</p>");
    dialog = ShadowDialog.getLatestDialog();
    pop = popWeb(dialog);
    js(TestSupport.bridge(pop), "setLdKeybackFunc", "kb()");
    // Loads a marker into the opener, so the dismiss check below cannot pass on an older load.
    web.loadUrl("javascript:mark()");
    backKey(dialog);
    // The first back runs the popup's keyback function instead of closing.
    assertEquals("javascript:kb()", TestSupport.lastLoaded(pop));
    // A second back leaves the dialog open and waits for the page to close it.
    backKey(dialog);
    assertTrue(dialog.isShowing());
    // dismissDialog closes this dialog at once, with no idling, and notifies the opener.
    js(TestSupport.bridge(pop), "dismissDialog");
    assertFalse(dialog.isShowing());
    assertEquals("javascript:syncPageContent('dialog.dismiss')", TestSupport.lastLoaded(web));

    js(api, "showLdBottomDialog", "<p>bottom</p>", 1);
    dialog = ShadowDialog.getLatestDialog();
    // A bottom dialog with argument 1 loads its HTML the same way; after dismissDialog, idling
    // lets it close.
    assertEquals("<p>bottom</p>", shadowOf(popWeb(dialog)).getLastLoadDataWithBaseURL().data);
    js(TestSupport.bridge(popWeb(dialog)), "dismissDialog");
    idle(1000);
    assertFalse(dialog.isShowing());
  }

  @Test public void dialogAskedForDuringPrivacyShowsAfterAgreeing() throws Exception {
    HttpServer server = TestSupport.backend(tmp.getRoot());
    try {
      MainActivity main = TestSupport.startMain(false);
      // startMain(false) leaves the privacy dialog up first.
      Dialog privacy = ShadowDialog.getLatestDialog();
      assertNotNull(privacy.findViewById(R.id.privacy_dlg_agree));
      js(TestSupport.bridge(web(main)), "showLdDialog", "<p>later</p>");
      // While the privacy dialog is up, the request shows nothing new.
      assertSame(privacy, ShadowDialog.getLatestDialog());
      // Agreeing then shows the requested dialog with its HTML.
      privacy.findViewById(R.id.privacy_dlg_agree).performClick();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertNotSame(privacy, dialog);
      assertTrue(dialog.isShowing());
      assertEquals("<p>later</p>", shadowOf(popWeb(dialog)).getLastLoadDataWithBaseURL().data);
      // Closes the popup so that no dialog is left showing.
      js(TestSupport.bridge(popWeb(dialog)), "dismissDialog");
    } finally {
      server.stop(0);
    }
  }

  private static WebView popWeb(Dialog dialog) {
    // The dialog's WebView, found in its window.
    return TestSupport.shownWebView(dialog.getWindow().getDecorView());
  }

  private static void backKey(Dialog dialog) {
    // A full press needs down then up; back handling is checked after both.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }
}
