/*
 * Wraps a lazily created WebView in a pull-to-refresh layout, so a web page or an HTML string can
 * be shown with an optional swipe-down gesture that refreshes it. loadUrl and loadData build the
 * WebView on first use and reset the page flags before loading. The web and chrome clients report
 * page start, progress, finish and errors to one listener, and hand links the WebView should not
 * open to other apps. A refresh either asks the page to update itself through JavaScript, once
 * isPageDataFinished has been set from outside, or reloads the last URL. recycle destroys the
 * WebView, and later calls that check isDestroyed return early.
 */
package cn.evtavik.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import app.common.CameraHelper;
import app.common.StringUtil;
import app.common.UrlBuilder;

public class H5ViewBak extends SwipeRefreshLayout {
	public interface H5ViewListener {
		public void onPageStarted(WebView view, String url, Bitmap favicon);

		public void onPageFinished(WebView view, String url);

		public void shouldOverrideUrlLoading(WebView view, String url);

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		public void onProgressChanged(WebView view, int newProgress);
	}

	private H5ViewListener h5ViewListener;

	/**
	 * Distance in pixels a finger must move before a drag counts as horizontal in
	 * onInterceptTouchEvent.
	 */
	private final int mTouchSlop;

	/**
	 * Touch-down position that each ACTION_MOVE is measured against.
	 */
	private float startX;

	private float startY;

	private WebView mWebView;

	private Object jsInterface;

	/**
	 * Every load here sets this to false and nothing in this class sets it true, so only outside
	 * code marks the page's data as ready; it gates loadJavascript and chooses the refresh path.
	 */
	public boolean isPageDataFinished;

	/**
	 * Last URL passed to loadUrl; reload falls back to loading it again when the page is not ready
	 * for a script refresh.
	 */
	private String currentPageUrl;

	private boolean isPageFinished;

	private boolean pullDownEnabled;

	/**
	 * Pull-to-refresh starts disabled, and a pull calls reload; loadUrl or setPullDownEnabled turn
	 * the gesture on.
	 */
	public H5ViewBak(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				reload();
			}
		});
		pullDownEnabled = false;
		setEnabled(false);

	}

	public boolean canGoBack() {
		if (mWebView != null) {
			return mWebView.canGoBack();
		}
		return false;
	}

	/**
	 * Clears the cache (disk files included), the back/forward history and saved form data, and
	 * expects mWebView to be non-null.
	 */
	private void clearCacheFunc() {
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();
	}

	/**
	 * Runs once per WebView because of the null check; later loads reuse it until its renderer
	 * dies. jsInterface is read only here, so setJsInterface must be called before the first
	 * load to be exposed as "androidLdApi".
	 */
	@SuppressLint("JavascriptInterface")
	private synchronized void initWebView() {
		if (mWebView != null) {
			return;
		}
		mWebView = new WebView(TycApplication.getInstance());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(lp);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		if (isDialog) {
			mWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
		} else {
			mWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isDestroyed) {
					return;
				}

				if (url != null) {
					isPageFinished = true;
					if (h5ViewListener != null) {
						h5ViewListener.onPageFinished(view, url);
					}
				}

				if (isRefreshing()) {
					setRefreshing(false);
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (h5ViewListener != null) {
					h5ViewListener.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Returning true reports the crash as handled, so the app process keeps running; the
				// dead WebView is removed and destroyed, and the next loadUrl builds a new one.
				removeView(view);
				view.destroy();
				mWebView = null;
				return true;
			}

			@Override
			@SuppressLint("NewApi")
			public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
				callback.backToSafety(true);
			}

			// The failed page is replaced by about:blank before the spinner stops and the listener
			// is told of the error.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isDestroyed) {
					return;
				}

				view.loadUrl("about:blank");
				if (isRefreshing()) {
					setRefreshing(false);
				}
				if (h5ViewListener != null) {
					h5ViewListener.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Certificate errors are never accepted
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isDestroyed) {
					return true;
				}
				// A non-http URL is always handed off; an http URL is handed off only when a
				// JavaScript interface is set and the URL lies outside the base URL, so only
				// base-URL pages load with the bridge. Returning true keeps the WebView from
				// loading it.
				if (!CameraHelper.isHttpUrl(url) || (jsInterface != null && !url.startsWith(UrlBuilder.getBaseUrl()))) {
					// Blank URLs and the one scheme prefix tested here are swallowed with no
					// intent sent.
					if (!StringUtil.isBlank(url) && !url.startsWith("openapp.jdmobile://")) {
						try {
							Intent intent = new Intent();
							// NEW_TASK is needed because the activity is started from the
							// application context, not from an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							TycApplication.getInstance().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					return true;
				}

				return false;
			}

		});

		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The download URL is opened by whichever app handles it; any exception, for
				// example when no app does, is ignored.
				if (!TextUtils.isEmpty(url)) {

					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						TycApplication.getInstance().startActivity(intent);
					} catch (Exception e) {

					}
				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (isDestroyed) {
					return;
				}

				if (h5ViewListener != null) {
					h5ViewListener.onProgressChanged(view, newProgress);
				}
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return false;
			}
		});

		// JavaScript and DOM storage are on for the page's own scripts; form and password saving
		// are off; a wide viewport with overview mode fits the page to the view width; pinch zoom
		// works without on-screen buttons.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(false);
		webSettings.setAppCacheEnabled(false);
		if (jsInterface != null) {
			mWebView.addJavascriptInterface(jsInterface, "androidLdApi");
		}
		// Index 0 puts the WebView as the first child of the layout.
		addView(mWebView, 0);
		setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
	}

	public Object getJsInterface() {
		return jsInterface;
	}

	public String getPageUrl() {
		if (mWebView != null) {
			return mWebView.getUrl();
		}
		return null;
	}

	public void goBack() {
		if (isDestroyed) {
			return;
		}
		if (mWebView != null) {
			mWebView.goBack();
		}
	}

	public boolean isPageFinished() {
		return isPageFinished;
	}

	private boolean isDialog;

	private boolean isDestroyed;

	/**
	 * isDialog is set before initWebView, so it only affects a WebView built by this call. Using
	 * the base URL as origin lets relative links resolve against it.
	 */
	public void loadData(String html) {
		if (isDestroyed) {
			return;
		}
		isDialog = true;
		initWebView();
		if ((mWebView == null) || TextUtils.isEmpty(html)) {
			return;
		}
		isPageFinished = false;
		isPageDataFinished = false;
		mWebView.loadDataWithBaseURL(UrlBuilder.getBaseUrl(), html, "text/html", "utf-8", null);
	}

	/**
	 * The code runs as a javascript: URL in the current page and is dropped unless the page data
	 * is marked ready.
	 */
	public void loadJavascript(final String code) {
		if (isDestroyed) {
			return;
		}
		if (!isPageDataFinished) {
			return;
		}
		if ((mWebView == null) || TextUtils.isEmpty(code)) {
			return;
		}
		mWebView.loadUrl("javascript:" + code);
	}

	/**
	 * The refresh gesture is updated before the WebView exists, so it is set even when the url is
	 * empty and nothing loads.
	 */
	public void loadUrl(String url, boolean pullDownEnabled) {
		if (isDestroyed) {
			return;
		}
		this.pullDownEnabled = pullDownEnabled;
		setRefreshing(false);
		setEnabled(pullDownEnabled);
		initWebView();
		if ((mWebView == null) || TextUtils.isEmpty(url)) {
			return;
		}
		currentPageUrl = url;
		isPageFinished = false;
		isPageDataFinished = false;
		mWebView.loadUrl(url);
	}

	/**
	 * With page data ready the page is told the network type; otherwise a full reload happens only
	 * when there is a network (networkType is positive).
	 */
	public void netStateChanged() {
		if (isDestroyed) {
			return;
		}
		if (isPageDataFinished) {
			try {
				loadJavascript("syncNetworkState(" + TycApplication.networkType + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (TycApplication.networkType > 0) {
			reload();
		}
	}

	private boolean mIsHorizontalDrag;

	/**
	 * Once a move covers more than the touch slop horizontally and more than it does vertically,
	 * the layout stops intercepting for the rest of that gesture, so the WebView keeps sideways
	 * scrolls. With a slop of 16, a move of 20 by 5 is horizontal; 20 by 30 goes on to the
	 * pull-to-refresh check.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isDestroyed) {
			return false;
		}

		final int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				mIsHorizontalDrag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float endX;
				float endY;
				if (mIsHorizontalDrag) {
					return false;
				}

				endX = ev.getX();
				endY = ev.getY();
				float distanceX = Math.abs(endX - startX);
				float distanceY = Math.abs(endY - startY);
				if (distanceX > mTouchSlop && distanceX > distanceY) {
					mIsHorizontalDrag = true;
					return false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsHorizontalDrag = false;
				break;

			case MotionEvent.ACTION_UP:
				mIsHorizontalDrag = false;
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * After this, canGoBack, getPageUrl and stopLoading find a null WebView and do nothing, while
	 * the other methods return early on isDestroyed.
	 */
	public void recycle() {
		if (isDestroyed) {
			return;
		}
		isDestroyed = true;
		if (mWebView != null) {
			try {
				removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void reload() {
		if (isDestroyed) {
			return;
		}
		if (mWebView != null) {
			// A page with ready data refreshes through its syncPageContent function; otherwise the
			// last URL is loaded again. With no WebView nothing happens, and the spinner keeps
			// spinning until a page finishes or fails.
			if (isPageDataFinished) {
				loadJavascript("syncPageContent('onRefresh')");
			} else if (!TextUtils.isEmpty(currentPageUrl)) {
				mWebView.loadUrl(currentPageUrl);
			}
		}
	}

	public void scrollToTop() {
		if (isDestroyed) {
			return;
		}
		if (mWebView != null) {
			// Animates the WebView's scrollY from its current value to 0 over 300 ms.
			ObjectAnimator.ofInt(mWebView, "scrollY", new int[] { mWebView.getScrollY(), 0 }).setDuration(300).start();
		}
	}

	public void setH5ViewListener(H5ViewListener h5ViewListener) {
		this.h5ViewListener = h5ViewListener;
	}

	public void setJsInterface(Object jsInterface) {
		this.jsInterface = jsInterface;
	}

	public void setPullDownEnabled(boolean pullDownEnabled) {
		if (isDestroyed) {
			return;
		}
		// Repeating the current value returns early, so a running refresh spinner is not cleared.
		if (this.pullDownEnabled == pullDownEnabled) {
			return;
		}
		this.pullDownEnabled = pullDownEnabled;

		setRefreshing(false);
		setEnabled(pullDownEnabled);
	}

	/**
	 * Only 1 turns the spinner on; any other value turns it off.
	 */
	public void setRefreshing(int refreshing) {
		if (isDestroyed) {
			return;
		}
		setRefreshing(refreshing == 1);
	}

	public void stopLoading() {
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}
}
