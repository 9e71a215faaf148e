package app.ui.tool;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that records the horizontal drag of the current touch: scrollDelta is the finger's
 * distance from where it went down (negative when swiping left), prevScrollDelta its value one move
 * before; a long left swipe on the last guide page lets the owner go on. With intercept on, it
 * keeps its parents from taking the swipe.
 */
public class ChildViewPager extends ViewPager {

   public int scrollDelta;
   public int prevScrollDelta;
   private boolean intercept = true;
   private float downX;

   public ChildViewPager(Context context) {
      super(context);
   }

   public ChildViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setIntercept(boolean intercept) {
      this.intercept = intercept;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            scrollDelta = 0;
            prevScrollDelta = 0;
            if (intercept && getParent() != null) {
               // Holds for this gesture only; ViewGroup clears the request on up or cancel.
               getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
         case MotionEvent.ACTION_MOVE:
            prevScrollDelta = scrollDelta;
            // For example, down at x=300 and now at 120 gives scrollDelta -180. Comparing it with
            // prevScrollDelta gives the direction of the last move.
            scrollDelta = (int) (ev.getX() - downX);
            break;
         default:
            break;
      }
      // Recording never consumes events, so the pager still sees every one.
      return super.dispatchTouchEvent(ev);
   }
}
