/*
 * Wraps a lazily created WebView in a pull-to-refresh frame. The first loadUrl or loadData builds
 * the web view through initWebView, which installs the clients, settings, JS interface and refresh
 * header. For that reason setJsInterface and setDialog only take effect if called before the first
 * load. Page events go to the H5ViewListener. Once recycle sets isDestroyed, most public methods
 * do nothing. reload and netStateChanged choose between calling page JavaScript and reloading the
 * URL, based on isPageDataFinished, which is public and only ever cleared here.
 */
package cn.evtavik.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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

import cn.evtavik.pullrefresh.widget.PtrClassicDefaultHeader;
import cn.evtavik.pullrefresh.widget.PtrDefaultHandler;
import cn.evtavik.pullrefresh.widget.PtrFrameLayout;
import cn.evtavik.pullrefresh.widget.PtrHandler;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import app.common.CameraHelper;
import app.common.StringUtil;
import app.common.UrlBuilder;

public class H5View extends PtrFrameLayout {
	/**
	 * Last URL passed to loadUrl; reload falls back to it while the page data is not finished.
	 */
	private String currentPageUrl;
	private H5ViewListener h5ViewListener;
	/**
	 * Registered as androidLdApi when the web view is created. It also narrows routing: while it
	 * is set, only http URLs under the base URL load in place.
	 */
	private Object jsInterface;
	private WebView mWebView;
	/**
	 * Passed to the refresh header when it is built.
	 */
	private boolean isFullScreen = true;

	private PtrClassicDefaultHeader mPtrClassicHeader;
	private boolean pullDownEnabled = false;
	/**
	 * When true, initPulldownView skips the loading background. loadData forces it to true.
	 */
	private boolean isDialog;

	// 页面资源是否已经加载完毕
	public boolean isPageDataFinished;
	/**
	 * Set only by onPageFinished with a non-null URL, and cleared by each load.
	 */
	private boolean isPageFinished;
	private boolean isDestroyed;

	public H5View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void clearCacheFunc() {
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();
	}

	/**
	 * Runs once, at the end of initWebView. The web view becomes the frame's content and the
	 * classic header acts as both header and UI handler.
	 */
	private void initPulldownView() {
		if (!isDialog) {
			setBackgroundColor(getResources().getColor(R.color.loading_page_bg));
		}
		setContentView(mWebView);
		mPtrClassicHeader = new PtrClassicDefaultHeader(getContext(), isFullScreen);
		setHeaderView(mPtrClassicHeader);
		addPtrUIHandler(mPtrClassicHeader);

		setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				if (pullDownEnabled) {
					// A pull starts a refresh only while pull-down is enabled, with the web view
					// passed as the content to test.
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, mWebView, header);
				} else {
					return false;
				}
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The header is closed again when onPageFinished calls
				// setLdPullDownRefreshing(false).
				reload();
			}

		});

		setResistance(1.9f);
		setRatioOfHeaderHeightToRefresh(1f);
		setDurationToClose(200);
		setDurationToCloseHeader(500);
		setPullToRefresh(false);
		setKeepHeaderWhenRefresh(true);
	}

	/**
	 * method to initiate the JS related configuration
	 */
	@SuppressLint("JavascriptInterface")
	private synchronized void initWebView() {
		// Makes creation idempotent. After onRenderProcessGone clears mWebView, the next load
		// builds a fresh one.
		if (mWebView != null) {
			return;
		}

		// Built on the application context rather than this view's context.
		mWebView = new WebView(TycApplication.getInstance());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(layoutParams);

		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setBackgroundColor(isDialog ? getResources().getColor(R.color.transparent) : getResources().getColor(R.color.transparent));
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
				// Ends the refresh indicator even when the URL is null.
				setLdPullDownRefreshing(false);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (h5ViewListener != null) {
					h5ViewListener.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				if (isDestroyed) {
					return;
				}
				// Replaces the failed page with a blank one before stopping the refresh and
				// notifying the listener.
				view.loadUrl("about:blank");
				setLdPullDownRefreshing(false);
				if (h5ViewListener != null) {
					h5ViewListener.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so that page is not shown.
				handler.cancel();
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// 返回 true 表示已处理，避免应用随渲染进程一起退出; 死掉的 WebView 移除销毁, 下次 loadUrl 新建
				removeView(view);
				view.destroy();
				// Until the next load recreates it, every method that checks for a null web view
				// does nothing.
				mWebView = null;
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType,
										  SafeBrowsingResponse callback) {
				// Navigates back to safety and reports the hit.
				callback.backToSafety(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isDestroyed) {
					return true;
				}
				// http URLs load in place when no JS interface is set, or when they are under the
				// base URL. Example: with an interface set, an external https page, or any
				// non-http scheme, is handed to another app, and true is returned.
				if (CameraHelper.isHttpUrl(url) && (jsInterface == null || url.startsWith(UrlBuilder.getBaseUrl()))) {
					return false;
				} else {
					if (!StringUtil.isBlank(url)) {
						// URLs with this prefix are consumed without launching anything.
						if (url.startsWith("openapp.jdmobile://")) {
						} else {
							try {
								Intent intent = new Intent();
								// Starting an activity from a non-activity context requires
								// FLAG_ACTIVITY_NEW_TASK.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setData(Uri.parse(url));
								TycApplication.getInstance().startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return true;
				}
			}

		});
		// Downloads are handed to an external viewer for the URL. Failures, such as no matching
		// activity, are ignored.
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {

				if (!TextUtils.isEmpty(url)) {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						TycApplication.getInstance().startActivity(intent);
					} catch (Exception e) {

					}
				}

			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				// Confirms beforeunload prompts automatically, so leaving a page never waits on
				// the user.
				result.confirm();
				return false;
			}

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
		});

		// Form and password saving are off. JavaScript, DOM storage, file access, zoom without
		// on-screen controls, and autoplay without a gesture are on.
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
		webSettings.setMediaPlaybackRequiresUserGesture(false);

		// Registered only at creation, so an interface set after the first load is never added.
		if (jsInterface != null) {
			mWebView.addJavascriptInterface(jsInterface, "androidLdApi");// 添加js交互接口类
		}

		// Enables or disables the frame according to the current pull-down flag.
		setEnabled(pullDownEnabled);
		initPulldownView();
	}

	public boolean canGoBack() {
		if (mWebView != null) {
			return mWebView.canGoBack();
		}
		return false;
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

	public void loadData(String data) {
		if (isDestroyed) {
			return;
		}
		isDialog = true;
		initWebView();
		// Uses the base URL as origin, so relative links resolve against it and the routing rule
		// treats them as in-app.
		if (mWebView != null && !TextUtils.isEmpty(data)) {
			isPageFinished = false;
			isPageDataFinished = false;
			mWebView.loadDataWithBaseURL(UrlBuilder.getBaseUrl(), data, "text/html", "utf-8", null);
		}
	}

	public void loadJavascript(String script) {
		if (isDestroyed) {
			return;
		}
		// Scripts sent before the page data is finished are dropped silently.
		if (isPageDataFinished && mWebView != null && !TextUtils.isEmpty(script)) {
			mWebView.loadUrl("javascript:" + script);
		}
	}

	public void loadUrl(String url, boolean pullDownEnabled) {
		if (isDestroyed) {
			return;
		}
		// The flag is stored before initWebView so that a first-time creation enables the frame to
		// match it.
		this.pullDownEnabled = pullDownEnabled;
		setLdPullDownRefreshing(false);
		setEnabled(pullDownEnabled);
		initWebView();
		if (mWebView != null && !TextUtils.isEmpty(url)) {
			currentPageUrl = url;
			isPageFinished = false;
			isPageDataFinished = false;
			mWebView.loadUrl(url);
		}
	}

	public void netStateChanged() {
		if (isDestroyed) {
			return;
		}
		if (isPageDataFinished) {
			try {
				// Example: networkType 1 sends syncNetworkState(1) to the page.
				loadJavascript("syncNetworkState(" + TycApplication.networkType + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When the page is not ready, it is reloaded only if a positive network type is
			// reported.
			if (TycApplication.networkType > 0) {
				reload();
			}
		}
	}

	public void recycle() {
		if (isDestroyed) {
			return;
		}
		// Set before the teardown so that callbacks and calls during destruction return early; a
		// second recycle does nothing.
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
			// Refreshes in-page through JavaScript once the data is finished; otherwise it reloads
			// the stored URL, or does nothing without one.
			if (isPageDataFinished) {
				loadJavascript("syncPageContent('onRefresh')");
			} else {
				if (!TextUtils.isEmpty(currentPageUrl)) {
					mWebView.loadUrl(currentPageUrl);
				}
			}
		}
	}

	public void scrollToTop() {
		if (isDestroyed) {
			return;
		}

		if (mWebView != null) {
			// Animates the web view's scrollY from its current offset to 0 over 300 ms.
			@SuppressLint("ObjectAnimatorBinding") ObjectAnimator animator = ObjectAnimator.ofInt(mWebView, "scrollY", mWebView.getScrollY(), 0);
			animator.setDuration(300);
			animator.start();
		}
	}

	/**
	 * Only affects a web view not yet created.
	 */
	public void setDialog(boolean dialog) {
		isDialog = dialog;
	}

	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
		// Updates an existing header; otherwise the value is used when the header is built.
		if (mPtrClassicHeader != null) {
			mPtrClassicHeader.setFullScreen(isFullScreen);
		}
	}

	public void setH5ViewListener(H5ViewListener h5ViewListener) {
		this.h5ViewListener = h5ViewListener;
	}

	/**
	 * 设置和js交互的实现类,该方法需要在loadurl之前使用才能生效
	 *
	 * @param jsInterface
	 */
	public void setJsInterface(Object jsInterface) {
		this.jsInterface = jsInterface;
	}

	public void setLdPullDownRefreshing(boolean refresh) {
		if (isDestroyed) {
			return;
		}
		if (refresh) {
			if (!isRefreshing()) {
				// autoRefresh leads to onRefreshBegin and therefore reload.
				autoRefresh();
			}
		} else {
			if (isRefreshing()) {
				refreshComplete();
			}
		}
	}

	/**
	 * 设置mWebView的scroll监听
	 *
	 * @param listener view
	 */
	@SuppressLint("ObsoleteSdkInt")
	public void setWebViewScrollListener(View.OnScrollChangeListener listener) {
		// Applies only on API 23 and later, and only to an existing web view, so it must follow
		// the first load. A recreated web view does not get the listener again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mWebView != null) {
				mWebView.setOnScrollChangeListener(listener);
			}
		}
	}

	public void setPullDownEnabled(boolean enabled) {
		if (isDestroyed) {
			return;
		}
		// Returns early when the flag is unchanged, so a refresh in progress is not closed.
		if (pullDownEnabled == enabled) {
			return;
		}
		pullDownEnabled = enabled;
		setLdPullDownRefreshing(false);
		setEnabled(pullDownEnabled);
	}

	public void stopLoading() {
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	/**
	 * Receives events forwarded from the web view clients. Finish, error and progress events are
	 * skipped after recycle.
	 */
	public interface H5ViewListener {
		void onPageFinished(WebView view, String url);

		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onProgressChanged(WebView view, int newProgress);

		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		void shouldOverrideUrlLoading(WebView view, String url);
	}
}
