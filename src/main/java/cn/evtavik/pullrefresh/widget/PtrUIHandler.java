package cn.evtavik.pullrefresh.widget;

/**
 * What a header is told while the frame is pulled, refreshes and closes.
 */
public interface PtrUIHandler {

	/** the content is back at the top, ready for the next pull */
	void onUIReset(PtrFrameLayout frame);

	/** the content has left the top: a pull has started */
	void onUIRefreshPrepare(PtrFrameLayout frame);

	/**
	 * The refresh has begun, alongside PtrHandler.onRefreshBegin.
	 */
	void onUIRefreshBegin(PtrFrameLayout frame);

	/**
	 * The refresh has ended, after frame.refreshComplete() was called.
	 */
	void onUIRefreshComplete(PtrFrameLayout frame);

	/**
	 * @param status one of PtrFrameLayout.PTR_STATUS_*
	 * @param currentPos how far the content is pulled down, in pixels
	 * @param offsetToRefresh the distance past which a release refreshes
	 */
	void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, int status, int currentPos, int offsetToRefresh);
}
