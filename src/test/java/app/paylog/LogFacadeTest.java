/*
 * Runs a local HTTP server on the port of the app's base URL, so the pay-log uploads that
 * LogFacade sends arrive here, then drives one failing upload and one that succeeds. The handler
 * pulls the record form field out of each post into received. The fail flag, flipped by the test
 * thread, picks the status code. The kept record is read straight from default shared preferences
 * and must equal the failed upload, then be gone after the next successful flush.
 */
package app.paylog;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay log collected by LogFacade, uploaded by flushAndClose; a failed upload is kept and resent. */
@RunWith(RobolectricTestRunner.class)
public class LogFacadeTest {
  /**
   * Preference key the kept record is read from; the assertions only hold if it is the key
   * LogFacade writes.
   */
  private static final String KEPT = "alipay_cashier_statistic_record";
  /**
   * Written on the server's handler thread and read by the test thread, hence a thread-safe list.
   */
  private final List<String> received = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the test thread sets it and the server thread reads it on each request.
   */
  private volatile boolean fail;
  private HttpServer server;
  private Context app;

  @Before
  public void up() throws Exception {
    app = TycApplication.getInstance();
    // The server must listen on the base URL's own port or the uploads would miss it.
    int port = Uri.parse(app.getString(R.string.base_url)).getPort();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // The pay-log endpoint: keeps each posted record, answers 503 while fail is set.
    server.createContext("/iploc/payLog", ex -> {
      String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
      // Keeps only the value after "record=", e.g. "a=1&record=%7B%7D&b=2" becomes "%7B%7D",
      // decoded to "{}"; a body with no record field is kept whole.
      received.add(URLDecoder.decode(form.replaceAll("(^|.*&)record=([^&]*).*", "$2"), "UTF-8"));
      // The declared length 2 matches the two bytes of "{}", and the 503 answer still sends that
      // body.
      ex.sendResponseHeaders(fail ? 503 : 200, 2);
      ex.getResponseBody().write("{}".getBytes());
      ex.close();
    });
    server.start();
  }

  @After
  public void down() {
    server.stop(0);
  }

  /**
   * Null once the kept record has been cleared.
   */
  private String kept() {
    return PreferenceManager.getDefaultSharedPreferences(app).getString(KEPT, null);
  }

  @Test
  public void failedUploadIsKeptAndResentByTheNextFlush() throws Exception {
    // Every upload in this first phase is answered 503.
    fail = true;
    LogFacade.init(app);
    LogFacade.logText("pay", "start", "order 1");
    LogFacade.logError("pay", "failed", new IllegalStateException("boom"));
    LogFacade.flushAndClose(app, "extra1");
    LogFacade.logText("pay", "late", "after close"); // collector dropped: no-op
    // The upload finishes off the test thread, so this waits up to 5 s for the failed record to be
    // stored before asserting on it.
    assertTrue(TestSupport.runUntil(() -> kept() != null, 5000));
    assertEquals(1, received.size());
    String first = received.get(0);
    // The stored record is the exact text that was posted.
    assertEquals(first, kept());

    JSONObject record = new JSONObject(first);
    // Both fields are joined so one assertion checks them; extra carries the second argument of
    // flushAndClose.
    assertEquals(app.getPackageName() + " extra1", record.getString("pkg") + " " + record.getString("extra"));
    JSONArray logs = record.getJSONArray("logs");
    // Exactly the text entry and the error entry, without the log written after close.
    assertEquals(2, logs.length());
    assertEquals("text order 1", logs.getJSONObject(0).getString("type") + " " + logs.getJSONObject(0).getString("content"));
    assertTrue(logs.getJSONObject(1).getString("content").contains("boom"));

    fail = false;
    LogFacade.init(app);
    LogFacade.logText("pay", "second", "order 2");
    // A null extra is accepted.
    LogFacade.flushAndClose(app, null);
    // Three posts in all: the failed one, the resent kept record and the new record.
    assertTrue(TestSupport.runUntil(() -> received.size() == 3, 5000));
    assertEquals(first, received.get(1)); // the kept record goes first
    JSONArray logs2 = new JSONObject(received.get(2)).getJSONArray("logs"); // a fresh collector
    // One entry whose content is "order 2", so nothing from the first collector carried over.
    assertEquals("1 order 2", logs2.length() + " " + logs2.getJSONObject(0).getString("content"));
    assertNull(kept()); // success clears it
  }
}
