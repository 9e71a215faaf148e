/*
 * Robolectric tests of the launcher activity on a 360x640dp xhdpi screen. The first test clears
 * TycApplication.isNetworkListening and fakes a connected Wi-Fi network. It then starts
 * StartActivity and checks the screen metrics and network type it records, that it opens
 * MainActivity and that it finishes. A second launch must then finish without opening anything.
 * The second test marks the app as running, listens locally for AppConstants.actionTpResult and
 * opens StartActivity with two pay return links, then drains the main looper and reads the
 * broadcasts in order.
 */
package ald.skb.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evvidor.boxe2.TycApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.common.AppConstants;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartActivityTest {

  /** Stores metrics and network type, opens MainActivity; a second start while running just closes. */
  @Test public void start() {
    // Marks the app as not running, so this launch takes the first-start path; sandPayReturnLink
    // sets the same static flag to true.
    TycApplication.isNetworkListening = false;
    Context app = TycApplication.getInstance();
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    // At xhdpi the density is 2.0 (320 dpi), so 360dp becomes 720 px wide and 640dp becomes 1280
    // px high.
    assertEquals(720, TycApplication.screenWidth);
    assertEquals(1280, TycApplication.screenHeight);
    assertEquals(320, TycApplication.densityDpi);
    assertEquals(2.0f, TycApplication.screenDensity, 0.001f);
    assertEquals(4, TycApplication.networkType); // Wi-Fi
    assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    assertTrue(start.isFinishing());

    // The flag is not reset here, so this launch counts as a second start while running: it must
    // finish and start no activity.
    StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
    assertTrue(again.isFinishing());
    assertNull(shadowOf(again).getNextStartedActivity());
  }

  /** The Sand-pay return link broadcasts the result: payCode 2 → 0, anything else → -1. */
  @Test public void sandPayReturnLink() {
    TycApplication.isNetworkListening = true; // the app is running
    List<Intent> got = new ArrayList<>();
    LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { got.add(intent); }
    }, new IntentFilter(AppConstants.actionTpResult));
    // Link "2" must give result 0 and link "1" must give -1; each activity finishes after handling
    // its link.
    for (String code : new String[] {"2", "1"}) {
      Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("boxe2://sdpay/sdalipayresult?payCode=" + code));
      assertTrue(Robolectric.buildActivity(StartActivity.class, link).setup().get().isFinishing());
    }
    // LocalBroadcastManager delivers through the main looper, so got stays empty until the looper
    // is idled.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, got.size());
    // 9 is a default no real result uses, so a missing "result" extra fails the check.
    assertEquals(0, got.get(0).getIntExtra("result", 9));
    assertEquals(-1, got.get(1).getIntExtra("result", 9));
    assertEquals("sand", got.get(1).getStringExtra("payType"));
  }
}
