/*
 * Keeps the pull as one offset, mCurrentPos, that shifts both children down. Touch moves and
 * animator frames both go through movePos. Status runs INIT, PREPARE, LOADING, COMPLETE and back
 * to INIT once the offset returns to 0, and each change is announced to the registered
 * PtrUIHandlers. The PtrHandler decides whether a pull may start and is told when refreshing
 * begins, and refreshComplete must be called to close the header. Header and content come from XML
 * ids, the child order, or the setters.
 */
package cn.evtavik.pullrefresh.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.evvidor.boxe2.Styleable;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-down-to-refresh frame: a header above a content view. Dragging the content down moves it
 * by distance / resistance; released (or, in pull-to-refresh mode, dragged) past
 * header height x ratio, the frame starts refreshing and calls the PtrHandler; refreshComplete()
 * scrolls the content back to the top.
 */
public class PtrFrameLayout extends ViewGroup {

	public static final int PTR_STATUS_INIT = 1;
	public static final int PTR_STATUS_PREPARE = 2;
	public static final int PTR_STATUS_LOADING = 3;
	public static final int PTR_STATUS_COMPLETE = 4;

	private View mHeaderView;
	private View mContent;
	private int mHeaderId;
	private int mContentId;
	private PtrHandler mPtrHandler;
	private List<PtrUIHandler> mUIHandlers = new ArrayList<PtrUIHandler>();

	private float mResistance = 1.7f;
	private float mRatioOfHeaderHeightToRefresh = 1.2f;
	private int mDurationToClose = 200;
	private int mDurationToCloseHeader = 1000;
	private boolean mPullToRefresh = false;
	private boolean mKeepHeaderWhenRefresh = true;

	/**
	 * Only startRefresh sets LOADING, only refreshComplete sets COMPLETE, and only tryToReset
	 * returns the status to INIT.
	 */
	private int mStatus = PTR_STATUS_INIT;
	private int mHeaderHeight;
	/**
	 * Pixels the header and content are pushed down. It is never negative, because movePos clamps
	 * it at 0.
	 */
	private int mCurrentPos;
	private int mTouchSlop;
	private float mDownY;
	private float mDragStartY;
	private int mDragStartPos;
	private boolean mDragging;
	private ValueAnimator mScroller;

	public PtrFrameLayout(Context context) {
		this(context, null);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.PtrFrameLayout, 0, 0);
			mHeaderId = a.getResourceId(Styleable.PtrFrameLayout_ptr_header, 0);
			mContentId = a.getResourceId(Styleable.PtrFrameLayout_ptr_content, 0);
			mResistance = a.getFloat(Styleable.PtrFrameLayout_ptr_resistance, mResistance);
			mRatioOfHeaderHeightToRefresh = a.getFloat(Styleable.PtrFrameLayout_ptr_ratio_of_header_height_to_refresh, mRatioOfHeaderHeightToRefresh);
			mDurationToClose = a.getInt(Styleable.PtrFrameLayout_ptr_duration_to_close, mDurationToClose);
			mDurationToCloseHeader = a.getInt(Styleable.PtrFrameLayout_ptr_duration_to_close_header, mDurationToCloseHeader);
			mKeepHeaderWhenRefresh = a.getBoolean(Styleable.PtrFrameLayout_ptr_keep_header_when_refresh, mKeepHeaderWhenRefresh);
			mPullToRefresh = a.getBoolean(Styleable.PtrFrameLayout_ptr_pull_to_fresh, mPullToRefresh);
			a.recycle();
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (mHeaderId != 0) {
			mHeaderView = findViewById(mHeaderId);
		}
		if (mContentId != 0) {
			mContent = findViewById(mContentId);
		}
		int count = getChildCount();
		// Without ids, exactly two children are read as header then content. Otherwise the last
		// child becomes the content unless it is the header.
		if (mHeaderView == null && mContent == null && count == 2) {
			mHeaderView = getChildAt(0);
			mContent = getChildAt(1);
		} else if (mContent == null && count > 0) {
			View last = getChildAt(count - 1);
			if (last != mHeaderView) {
				mContent = last;
			}
		}
	}

	public void setHeaderView(View header) {
		if (mHeaderView != null && mHeaderView != header) {
			removeView(mHeaderView);
		}
		mHeaderView = header;
		// Adds the view as a child only if it is not one already, and removes a different old
		// header first.
		if (header.getParent() != this) {
			addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setContentView(View content) {
		if (mContent != null && mContent != content) {
			removeView(mContent);
		}
		mContent = content;
		if (content.getParent() != this) {
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void addPtrUIHandler(PtrUIHandler handler) {
		if (handler != null && !mUIHandlers.contains(handler)) {
			mUIHandlers.add(handler);
		}
	}

	public void setPtrHandler(PtrHandler handler) {
		mPtrHandler = handler;
	}

	public void setResistance(float resistance) {
		mResistance = resistance;
	}

	public void setRatioOfHeaderHeightToRefresh(float ratio) {
		mRatioOfHeaderHeightToRefresh = ratio;
	}

	public void setDurationToClose(int duration) {
		mDurationToClose = duration;
	}

	public void setDurationToCloseHeader(int duration) {
		mDurationToCloseHeader = duration;
	}

	public void setPullToRefresh(boolean pullToRefresh) {
		mPullToRefresh = pullToRefresh;
	}

	public boolean isPullToRefresh() {
		return mPullToRefresh;
	}

	public void setKeepHeaderWhenRefresh(boolean keep) {
		mKeepHeaderWhenRefresh = keep;
	}

	public boolean isRefreshing() {
		return mStatus == PTR_STATUS_LOADING;
	}

	/** distance the content must be pulled down for a release to refresh */
	public int getOffsetToRefresh() {
		// With a 100px header and the default ratio 1.2, the content must move 120px.
		return (int) (mHeaderHeight * mRatioOfHeaderHeightToRefresh);
	}

	/** starts refreshing without a gesture, showing the header */
	public void autoRefresh() {
		// Does nothing unless idle, so a pull in progress or a running refresh is left alone.
		if (mStatus != PTR_STATUS_INIT) {
			return;
		}
		mStatus = PTR_STATUS_PREPARE;
		for (PtrUIHandler h : mUIHandlers) {
			h.onUIRefreshPrepare(this);
		}
		startRefresh();
		// the header may not be measured yet: scroll once layout has run
		post(new Runnable() {
			@Override
			public void run() {
				// Skipped if the refresh has already finished or a drag has begun before the post
				// runs.
				if (mStatus == PTR_STATUS_LOADING && !mDragging) {
					animateTo(mKeepHeaderWhenRefresh ? mHeaderHeight : 0, mDurationToClose);
				}
			}
		});
	}

	/** the refresh is done: the header shows so and the content scrolls back to the top */
	public void refreshComplete() {
		if (mStatus != PTR_STATUS_LOADING) {
			return;
		}
		mStatus = PTR_STATUS_COMPLETE;
		for (PtrUIHandler h : mUIHandlers) {
			h.onUIRefreshComplete(this);
		}
		// While the finger still holds the header, closing is left to the release in
		// dispatchTouchEvent.
		if (!mDragging) {
			animateTo(0, mDurationToCloseHeader);
		}
	}

	private void startRefresh() {
		mStatus = PTR_STATUS_LOADING;
		for (PtrUIHandler h : mUIHandlers) {
			h.onUIRefreshBegin(this);
		}
		if (mPtrHandler != null) {
			mPtrHandler.onRefreshBegin(this);
		}
	}

	private void onRelease() {
		// With a 120px threshold and a 100px header kept, a release at 130 starts refreshing and
		// settles at 100, while a release at 90 just closes to 0.
		if (mStatus == PTR_STATUS_PREPARE && mCurrentPos >= getOffsetToRefresh()) {
			startRefresh();
		}
		if (mStatus == PTR_STATUS_LOADING && mKeepHeaderWhenRefresh) {
			animateTo(Math.min(mCurrentPos, mHeaderHeight), mDurationToClose);
		} else {
			// A header released after completion closes at the slower header duration.
			animateTo(0, mStatus == PTR_STATUS_COMPLETE ? mDurationToCloseHeader : mDurationToClose);
		}
	}

	private void animateTo(int to, int duration) {
		if (mScroller != null) {
			mScroller.cancel();
			mScroller = null;
		}
		// Already at the target, so there is no animation, but the reset check still runs so the
		// status can return to INIT.
		if (to == mCurrentPos) {
			tryToReset();
			return;
		}
		mScroller = ValueAnimator.ofInt(mCurrentPos, to);
		mScroller.setDuration(Math.max(duration, 0));
		mScroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				movePos((Integer) animation.getAnimatedValue(), false);
			}
		});
		mScroller.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancelled animator also reaches onAnimationEnd, and this identity check keeps
				// it from clearing a newer one.
				if (mScroller == animation) {
					mScroller = null;
				}
			}
		});
		mScroller.start();
	}

	private void movePos(int to, boolean underTouch) {
		if (to < 0) {
			to = 0;
		}
		int delta = to - mCurrentPos;
		if (delta == 0) {
			return;
		}
		// Leaving 0 from idle starts a pull, so handlers get the prepare call before the first
		// position change.
		if (mCurrentPos == 0 && mStatus == PTR_STATUS_INIT) {
			mStatus = PTR_STATUS_PREPARE;
			for (PtrUIHandler h : mUIHandlers) {
				h.onUIRefreshPrepare(this);
			}
		}
		mCurrentPos = to;
		if (mHeaderView != null) {
			// offsetTopAndBottom moves the children without a new layout, and onLayout places them
			// from mCurrentPos so a later layout agrees.
			mHeaderView.offsetTopAndBottom(delta);
		}
		if (mContent != null) {
			mContent.offsetTopAndBottom(delta);
		}
		invalidate();
		for (PtrUIHandler h : mUIHandlers) {
			h.onUIPositionChange(this, underTouch, mStatus, mCurrentPos, getOffsetToRefresh());
		}
		// In pull-to-refresh mode, crossing the threshold during the drag starts refreshing
		// without waiting for release.
		if (underTouch && mPullToRefresh && mStatus == PTR_STATUS_PREPARE && mCurrentPos >= getOffsetToRefresh()) {
			startRefresh();
		}
		tryToReset();
	}

	private void tryToReset() {
		// LOADING is not in this test, so a running refresh is never reset here, even at 0.
		if (mCurrentPos == 0 && (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE)) {
			mStatus = PTR_STATUS_INIT;
			for (PtrUIHandler h : mUIHandlers) {
				h.onUIReset(this);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (!isEnabled() || mContent == null || mHeaderView == null) {
			return super.dispatchTouchEvent(e);
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = e.getY();
			mDragging = false;
			// A touch during a close catches the header where it is, but while loading a running
			// animation is left alone.
			if (mScroller != null && mStatus != PTR_STATUS_LOADING) {
				// the user catches the header while it closes
				mScroller.cancel();
				mScroller = null;
			}
			super.dispatchTouchEvent(e);
			// Returning true for the down event keeps the rest of the gesture coming here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				float dy = e.getY() - mDownY;
				// A pull starts only after the touch slop and never while loading. The header must
				// already be partly open (in which case either direction works), or the finger
				// must move down on content the handler reports as at its top.
				boolean canPull = mStatus != PTR_STATUS_LOADING && Math.abs(dy) > mTouchSlop
						&& (mCurrentPos > 0 || (dy > 0 && mPtrHandler != null && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView)));
				if (!canPull) {
					return super.dispatchTouchEvent(e);
				}
				mDragging = true;
				mDragStartY = e.getY();
				mDragStartPos = mCurrentPos;
				// the content loses this gesture
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			// Resistance scales the finger's travel: 170px of drag at 1.7 moves the content 100px
			// from where the drag began.
			movePos(mDragStartPos + (int) ((e.getY() - mDragStartY) / mResistance), true);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasDragging = mDragging;
			mDragging = false;
			// An animation already running keeps its target, so only a header left open with no
			// animation is settled by onRelease.
			if (mCurrentPos > 0 && mScroller == null) {
				onRelease();
			}
			if (wasDragging) {
				// A drag is consumed, so the content never sees the up event, while a tap passes
				// through.
				return true;
			}
			return super.dispatchTouchEvent(e);
		default:
			return super.dispatchTouchEvent(e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			// The header's measured height sets both the refresh threshold and the height kept
			// while loading.
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
		if (mContent != null) {
			measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop() + mCurrentPos;
		if (mHeaderView != null) {
			// The header ends where the content begins, so at offset 0 it sits just above the
			// visible area.
			mHeaderView.layout(left, top - mHeaderHeight, left + mHeaderView.getMeasuredWidth(), top);
		}
		if (mContent != null) {
			mContent.layout(left, top, left + mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mScroller != null) {
			mScroller.cancel();
			mScroller = null;
		}
	}
}
