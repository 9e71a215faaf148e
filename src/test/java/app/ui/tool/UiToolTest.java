/*
 * Exercises four UI helpers on a plain Robolectric activity: DoubleClickListener,
 * LoopPagerAdapter, LoadingController and WarningToast. Touches are dispatched straight to views,
 * and time passes by real sleeps or by idling the main looper. The counter fired records each
 * callback. The loading test changes static TycApplication fields around the layout inflation and
 * puts them back, since the same fields are read elsewhere.
 */
package app.ui.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.dialog.WarningToast;

/** DoubleClickListener, LoopPagerAdapter, LoadingController and WarningToast on a screen. */
@RunWith(RobolectricTestRunner.class)
public class UiToolTest {
  /**
   * A fresh activity for each test, since JUnit creates a new instance per test method.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Counts callbacks from the double-click and reload lambdas; it starts at zero in each test.
   */
  private int fired;

  /**
   * Down time and event time are both now, at x=5, y=5, with no meta state.
   */
  private static void press(View v, int action) {
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
  }

  @Test
  public void doubleClickFiresOnTwoPressesWithin300ms() throws Exception {
    TextView title = new TextView(activity);
    title.setOnTouchListener(new DoubleClickListener(() -> fired++));
    // Down, up, down: the second down within the window fires, and the up between them does not
    // break the pair.
    press(title, MotionEvent.ACTION_DOWN);
    press(title, MotionEvent.ACTION_UP);
    press(title, MotionEvent.ACTION_DOWN);
    assertEquals(1, fired);

    press(title, MotionEvent.ACTION_DOWN);
    Thread.sleep(350); // too slow: no double click, this press starts a new pair
    press(title, MotionEvent.ACTION_DOWN);
    assertEquals(1, fired);
    // Sent right after the previous press, so this pair is fast enough and fires.
    press(title, MotionEvent.ACTION_DOWN);
    assertEquals(2, fired);
  }

  @Test
  public void loopPagerAdapterFoldsPositionsOntoItems() {
    ViewPager pager = new ViewPager(activity);
    // The factory receives the pager and the folded item index; returning null for item 1
    // exercises the adapter's no-view path.
    LoopPagerAdapter adapter = new LoopPagerAdapter((vp, pos) -> {
      if (pos == 1) {
        return null;
      }
      TextView page = new TextView(activity);
      page.setText("item " + pos);
      return page;
    }, 3);
    // The count is the item count passed to the constructor, 3.
    assertEquals(3, adapter.getCount());
    // Position 8 folds to 8 % 3 = 2, so the factory builds "item 2" and the adapter adds it to the
    // pager.
    Object page = adapter.instantiateItem((View) pager, 8);
    assertEquals("item 2", ((TextView) page).getText().toString());
    assertSame(pager, ((View) page).getParent());
    adapter.destroyItem((View) pager, 8, page);
    assertNull(((View) page).getParent());
    // Position 4 folds to 4 % 3 = 1, the item with no view.
    assertNull(adapter.instantiateItem((View) pager, 4)); // no view for item 1: nothing added
    assertEquals(0, pager.getChildCount());
  }

  @Test
  public void loadingControllerShowsFailureReloadsAndHides() {
    int width = TycApplication.screenWidth;
    int network = TycApplication.networkType;
    // screenWidth is fixed at 750 only while the layout is inflated and restored right after.
    TycApplication.screenWidth = 750;
    // Network type 0 selects the net_exception_slow text asserted below.
    TycApplication.networkType = 0; // no network
    activity.setContentView(R.layout.ld_loading_page);
    TycApplication.screenWidth = width;
    View root = activity.findViewById(R.id.myLoadingPage);
    View loading = activity.findViewById(R.id.myLoadingView);
    View failure = activity.findViewById(R.id.myFailView);
    LoadingController ctrl = new LoadingController(root, () -> fired++);

    ctrl.showLoading();
    assertEquals(View.VISIBLE, loading.getVisibility());
    // A failed load swaps the spinner for the failure panel.
    ctrl.onLoadFinished(false);
    assertEquals(View.GONE, loading.getVisibility());
    assertEquals(View.VISIBLE, failure.getVisibility());
    assertEquals(activity.getString(R.string.net_exception_slow),
        ((TextView) activity.findViewById(R.id.myFailText)).getText().toString());

    // Reload calls the callback once and brings the loading view back.
    activity.findViewById(R.id.myReloadBtn).performClick();
    assertEquals(1, fired);
    assertEquals(View.VISIBLE, loading.getVisibility());
    assertEquals(View.GONE, failure.getVisibility());
    ctrl.onLoadFinished(true);
    assertEquals(View.VISIBLE, root.getVisibility()); // fading out
    // Two seconds of looper time lets the fade finish, after which the root is gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, root.getVisibility());
    // Restores the shared static for code that reads it later.
    TycApplication.networkType = network;
  }

  @Test
  public void warningToastCentresWithIconOrShowsAtBottomWithoutForTwoSeconds() throws Exception {
    // Per the asserts, 0 gives a centred toast with its icon and 1 a bottom toast without it.
    WarningToast centre = new WarningToast(activity, 0);
    centre.showMessage("saved", 1);
    assertSame(centre, ShadowToast.getLatestToast());
    assertEquals(Gravity.CENTER, centre.getGravity());
    assertEquals(View.VISIBLE, centre.getView().findViewWithTag("img").getVisibility());
    // A blank message is not shown, so the count stays at 1.
    centre.showMessage(" ", 0); // blank: not shown
    assertEquals(1, ShadowToast.shownToastCount());

    WarningToast bottom = new WarningToast(activity, 1);
    bottom.showMessage("press again to exit", 0);
    assertEquals(Gravity.BOTTOM, bottom.getGravity());
    assertEquals(View.GONE, bottom.getView().findViewWithTag("img").getVisibility());
    assertTrue(bottom.isVisible());
    // Visible now and hidden within three seconds.
    assertTrue(TestSupport.runUntil(() -> !bottom.isVisible(), 3000));
  }
}
