/*
 * Robolectric tests that write a string through a.a with a context and preferences name and read
 * it back, then read and write a JSON object through a.a with a store name. The JSON object comes
 * from a system property or from a file under external storage. The assertions require that stored
 * text differs from the plaintext and that keys already present survive a write. The property
 * named STORE is cleared after each test so one test's JSON source does not reach the next.
 */
package com.alipay.apmobilesecuritysdk.f;

import static org.junit.Assert.*;

import android.content.*;
import android.os.Environment;

import com.evvidor.boxe2.TycApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Encrypted string values in preferences, and in the JSON store. */
@RunWith(RobolectricTestRunner.class)
public class ATest {
  /**
   * Serves both as the system property name and as the file name under .SystemConfig on external
   * storage.
   */
  private static final String STORE = "apsec_test_store";

  @After
  public void clear() {
    System.clearProperty(STORE);
  }

  @Test
  public void preferenceValueIsStoredEncryptedAndReadsBack() {
    Context app = TycApplication.getInstance();
    SharedPreferences prefs = app.getSharedPreferences("apsec_test", Context.MODE_PRIVATE);
    prefs.edit().putString("other", "kept").commit();

    a.a(app, "apsec_test", "tid", "plain-secret-42");
    String stored = prefs.getString("tid", null);
    assertNotNull(stored);
    // Checking only for the plaintext substring is enough to reject a value kept as it was given.
    assertFalse(stored.contains("plain-secret"));
    assertEquals("plain-secret-42", a.a(app, "apsec_test", "tid"));
    assertEquals("kept", prefs.getString("other", null)); // other keys untouched

    prefs.edit().putString("tid", "not-a-cipher").commit();
    assertNull(a.a(app, "apsec_test", "tid")); // undecryptable → null, no throw
  }

  @Test
  public void jsonStoreReadsAndWritesEncryptedKeys() throws Exception {
    Context app = TycApplication.getInstance();
    a.a(app, "apsec_src", "k", "json-secret");
    // The ciphertext taken from preferences is reused as the JSON value, so the JSON read must
    // accept what the preferences write produced.
    String cipher = app.getSharedPreferences("apsec_src", Context.MODE_PRIVATE).getString("k", null);
    String json = new JSONObject().put("k", cipher).toString();

    // From the system property of that name
    System.setProperty(STORE, json);
    assertEquals("json-secret", a.a(STORE, "k"));
    assertNull(a.a(STORE, "absent"));

    // From external storage's .SystemConfig/<name> when no property is set
    System.clearProperty(STORE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig/" + STORE);
    // mkdirs creates .SystemConfig under the Robolectric external storage directory, which need
    // not exist yet.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    assertEquals("json-secret", a.a(STORE, "k"));

    // The writer adds its key to the property and the file; the keys there stay
    System.setProperty(STORE, json);
    a.a(STORE, "k2", "v2");
    assertEquals("v2", a.a(STORE, "k2"));
    // With the property cleared, both reads fall back to the file, so this checks that the write
    // put k2 in the file while k stayed.
    System.clearProperty(STORE);
    assertEquals("json-secret", a.a(STORE, "k"));
    assertEquals("v2", a.a(STORE, "k2"));
  }
}
