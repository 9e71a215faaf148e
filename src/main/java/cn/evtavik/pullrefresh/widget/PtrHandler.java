package cn.evtavik.pullrefresh.widget;

import android.view.View;

/**
 * Decides whether a pull may start, and does the refresh once it has begun.
 */
public interface PtrHandler {

	/** true when the content is at its top, so a pull down may start a refresh */
	boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

	/** the refresh has begun; call frame.refreshComplete() when it is done */
	void onRefreshBegin(PtrFrameLayout frame);
}
