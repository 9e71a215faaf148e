/*
 * Builds its arrow and text views in code and changes them through the PtrUIHandler callbacks the
 * frame sends. Reset and prepare restore the pull text, and refresh begin and complete hide the
 * arrow. Position changes switch between the pull and release texts while turning the arrow.
 */
package cn.evtavik.pullrefresh.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.Styleable;

/**
 * Pull-down header: an arrow and a line of text telling "pull down", "release to refresh",
 * "refreshing" and "done". Full screen (the page lies under the status bar), it keeps the
 * status bar's height free above its text.
 */
public class PtrClassicDefaultHeader extends LinearLayout implements PtrUIHandler {

	private TextView mArrow;
	private TextView mTitle;
	private int mRotateAniTime = 150;
	private boolean mFullScreen;

	public PtrClassicDefaultHeader(Context context, boolean fullScreen) {
		super(context);
		mFullScreen = fullScreen;
		initViews();
	}

	/**
	 * This constructor reads only the rotation time from XML and leaves full-screen mode off until
	 * setFullScreen is called.
	 */
	public PtrClassicDefaultHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.PtrClassicHeader, 0, 0);
		mRotateAniTime = a.getInt(Styleable.PtrClassicHeader_ptr_rotate_ani_time, mRotateAniTime);
		a.recycle();
		initViews();
	}

	private void initViews() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int color = getResources().getColor(R.color.ptr_header_text);
		mArrow = new TextView(getContext());
		mArrow.setText("\u2193");
		mArrow.setTextColor(color);
		mArrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		mTitle = new TextView(getContext());
		mTitle.setTextColor(color);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		int gap = dp(8);
		mTitle.setPadding(gap, 0, 0, 0);
		addView(mArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setMinimumHeight(dp(50));
		setFullScreen(mFullScreen);
		resetView();
	}

	private int dp(int v) {
		// Rounds to the nearest pixel: 8dp at density 2.75 is 22.0 + 0.5, which truncates to 22.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** full screen: the status bar covers the top of the header, so pad it by that height */
	public void setFullScreen(boolean fullScreen) {
		mFullScreen = fullScreen;
		int top = 0;
		if (fullScreen) {
			// The height comes from the platform's status bar dimension. If it is not found, the
			// id is 0 and only the 10dp padding applies. A 72px bar at density 3 gives a top
			// padding of 72 + 30 = 102px.
			int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0) {
				top = getResources().getDimensionPixelSize(id);
			}
		}
		setPadding(0, top + dp(10), 0, dp(10));
	}

	private void resetView() {
		// Cancelling first stops a running rotation from overriding the reset to 0 degrees.
		mArrow.animate().cancel();
		mArrow.setRotation(0);
		mArrow.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.ptr_pull_down);
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
		resetView();
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
		resetView();
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
		mArrow.animate().cancel();
		mArrow.setVisibility(View.GONE);
		mTitle.setText(R.string.ptr_refreshing);
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {
		mArrow.setVisibility(View.GONE);
		mTitle.setText(R.string.ptr_refresh_complete);
	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, int status, int currentPos, int offsetToRefresh) {
		// Only touch-driven moves in the prepare state change the text. In pull-to-refresh mode
		// the frame starts refreshing at the threshold, so no release prompt is shown.
		if (status != PtrFrameLayout.PTR_STATUS_PREPARE || !isUnderTouch || frame.isPullToRefresh()) {
			return;
		}
		boolean release = currentPos >= offsetToRefresh;
		int text = release ? R.string.ptr_release_to_refresh : R.string.ptr_pull_down;
		// Comparing with the shown text restarts the rotation only when the threshold is crossed.
		// With offsetToRefresh 120, moving from 119 to 120 turns the arrow to 180 degrees, and a
		// later move to 130 does nothing.
		if (!getResources().getString(text).contentEquals(mTitle.getText())) {
			mTitle.setText(text);
			mArrow.animate().rotation(release ? 180 : 0).setDuration(mRotateAniTime).start();
		}
	}
}
