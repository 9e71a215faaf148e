package cn.evtavik.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The views of cn.evtavik.view as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Lays v out at w x h and draws it onto canvas. */
  private static void draw(View v, int w, int h, Canvas canvas) {
    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    v.draw(canvas);
  }

  /**
   * A drag 390 px down (first sideways by dx), dispatched as ViewGroup does when the child takes the
   * touches (a real WebView does; Robolectric's has no frame): intercept first, then onTouchEvent.
   */
  private static void drag(ViewGroup v, int dx) {
    long t = SystemClock.uptimeMillis();
    // The first move goes 50 px down (10 to 60) while dx sideways; the total is 390 px down.
    MotionEvent[] events = {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0),
        MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 60, 0),
        MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100 + dx, 400, 0),
        MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100 + dx, 400, 0)};
    // Once onInterceptTouchEvent returns true, ViewGroup stops calling it and sends later events
    // to onTouchEvent.
    boolean intercepted = false;
    for (MotionEvent e : events) {
      if (intercepted) {
        v.onTouchEvent(e);
      } else {
        intercepted = v.onInterceptTouchEvent(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void h5ViewBakPullDownReloadsOrAsksThePageToRefresh() {
    H5ViewBak h5 = new H5ViewBak(activity, null);
    activity.setContentView(h5);
    Object api = new Object();
    h5.setJsInterface(api);
    // Pull-down stays disabled until loadUrl is called with true.
    assertFalse(h5.isEnabled()); // pull-down starts disabled

    String url = app.common.UrlBuilder.getBaseUrl() + "spe2Home/index.htm";
    h5.loadUrl(url, true);
    assertTrue(h5.isEnabled());
    WebView web = (WebView) h5.getChildAt(0);
    assertSame(api, shadowOf(web).getJavascriptInterface("androidLdApi"));
    assertEquals(url, shadowOf(web).getLastLoadedUrl());
    shadowOf(Looper.getMainLooper()).idle();

    web.loadUrl("about:blank");
    // 200 px sideways against 50 px down counts as a sideways move, so the pull is not taken.
    drag(h5, 200); // mostly sideways at first: left to the page or a pager
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    drag(h5, 0); // page not ready: the page's URL again
    assertEquals(url, shadowOf(web).getLastLoadedUrl());

    // With the page marked finished, a pull asks the page to refresh instead of reloading it.
    h5.isPageDataFinished = true;
    h5.setRefreshing(0);
    drag(h5, 0); // page ready: it refreshes itself
    assertEquals("javascript:syncPageContent('onRefresh')", shadowOf(web).getLastLoadedUrl());

    h5.setPullDownEnabled(false);
    web.loadUrl("about:blank");
    drag(h5, 0);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void squareLayoutIsAsHighAsItIsWide() {
    ViewGroup item = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.ld_photo_item, null);
    // The height is unspecified, so the square layout takes the width.
    item.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    assertEquals(300, item.getMeasuredHeight());
    View img = item.findViewById(R.id.photo_item_img);
    assertEquals(img.getMeasuredWidth(), img.getMeasuredHeight()); // the children measure square too
  }

  @Test
  public void pullAnimatorImageViewAnimatesOnlyWhileShown() {
    AnimationDrawable frames = new AnimationDrawable();
    frames.addFrame(new ColorDrawable(Color.RED), 100);
    frames.addFrame(new ColorDrawable(Color.BLUE), 100);
    PullAnimatorImageView view = new PullAnimatorImageView(activity);
    view.setImageDrawable(frames);
    view.setVisibility(View.INVISIBLE);
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    root.addView(view);
    assertFalse(frames.isRunning()); // an invisible view does not start on attach

    view.setVisibility(View.VISIBLE);
    assertTrue(frames.isRunning());
    view.setVisibility(View.GONE);
    assertFalse(frames.isRunning());
    view.setVisibility(View.VISIBLE);
    root.removeView(view);
    assertFalse(frames.isRunning()); // detached: stopped
  }

  @Test
  public void clipViewDarkensAllButTheCentredSquareOfEightyPercentWidth() {
    int screenWidth = TycApplication.screenWidth;
    // ClipView sizes itself from the stored screen width, not the view's width; 200 matches the
    // drawn width.
    TycApplication.screenWidth = 200; // the stored screen width
    List<String> rects = new ArrayList<>();
    draw(new ClipView(activity), 200, 300, new Canvas() {
      @Override
      public void drawRect(float l, float t, float r, float b, Paint paint) {
        rects.add((int) l + "," + (int) t + "," + (int) r + "," + (int) b + " " + Integer.toHexString(paint.getColor()));
      }
    });
    TycApplication.screenWidth = screenWidth;
    // the square: x 20..180, y 70..230, in the crop colour #99000000 all round
    assertEquals(Arrays.asList("0,0,200,70 99000000", "0,70,20,230 99000000", "180,70,200,230 99000000",
        "0,230,200,300 99000000"), rects);
  }

  @Test
  public void roundImageViewInShareDialogLayoutGetsRoundTypeAndRadius() {
    View dialog = activity.getLayoutInflater().inflate(R.layout.ld_share_pic_dialog, null);
    RoundImageView img = dialog.findViewById(R.id.share_img);
    img.setImageDrawable(new ColorDrawable(Color.RED));
    List<Path> clips = new ArrayList<>();
    draw(img, 200, 100, new Canvas() {
      @Override
      public boolean clipPath(Path path) {
        clips.add(new Path(path));
        return true;
      }
    });
    assertEquals(200, img.getWidth()); // type round: not squared as a circle would be
    float r = 7 * activity.getResources().getDisplayMetrics().density; // 7dp, not the 10dp default
    Path expected = new Path();
    expected.addRoundRect(new RectF(0, 0, 200, 100), r, r, Path.Direction.CW);
    // Path has no value equality, so the paths are compared as point approximations within 0.5 px.
    assertArrayEquals(expected.approximate(0.5f), clips.get(0).approximate(0.5f), 0.01f);
  }
}
