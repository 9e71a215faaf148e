package cn.evtavik.pullrefresh.widget;

import android.view.View;

/**
 * PtrHandler that lets a pull start whenever the content cannot scroll further up.
 */
public abstract class PtrDefaultHandler implements PtrHandler {

	public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
		// Pullable only when the content is at its top. Null content never pulls.
		return content != null && !content.canScrollVertically(-1);
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return checkContentCanBePulledDown(frame, content, header);
	}
}
