/*
 * Hosts a web page in an H5View under a native header, and connects the page's JavaScript to
 * native features such as dialogs, uploads, payments, login, sharing and navigation. Page script
 * calls H5Interface, which is registered only when the page is not an out link. Most bridge
 * methods repost their work to the UI thread and hand it to a private helper. Asynchronous
 * outcomes come back in two ways: MyHandler messages (pay thread, upload thread, version check,
 * timeouts) and local broadcasts to MyBroadcastReceiver. The receiver acts only when the
 * broadcast's owner tag equals this activity's toString(). Every result goes back to the page as a
 * syncPageContent(...) call, and finish() runs its teardown once, guarded by isFinished.
 */
package ald.skb.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.evtavik.view.H5View;
import cn.evtavik.view.SlowlyProgressBar;

import com.alipay.sdk.app.PayTask;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import app.ui.tool.DoubleClickListener;
import app.ui.tool.LoadingController;

import app.dialog.H5PopupDialog;
import app.dialog.QrCodeDialog;

import app.common.ActivityStack;
import app.common.AppConstants;
import app.common.CameraHelper;
import app.common.DeviceReporter;
import app.common.FilePart;
import app.common.HttpUtil;
import app.common.ImageUtils;
import app.common.StorageUtil;
import app.common.StringUtil;
import app.common.UpdateHelper;
import app.common.UrlBuilder;

import app.location.LocationInfo;

import app.pay.PayResult;

import app.wxshare.WxApiManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class LdH5Activity extends BaseActivity implements LoadingController.ReloadCallback {
	/**
	 * Message code for the Alipay result posted by doMyAlipay's worker thread; it is kept apart
	 * from the small codes 10–17 and 301/302 that MyHandler also handles.
	 */
	private static final int SDK_PAY_FLAG = 2000;

	/**
	 * Holds the activity weakly so the registered receiver does not keep a closed page reachable;
	 * onCreate registers it for four actions and finish or onDestroy unregisters it.
	 */
	private static class MyBroadcastReceiver extends BroadcastReceiver {
		WeakReference<LdH5Activity> mActivity;

		public MyBroadcastReceiver(WeakReference<LdH5Activity> activity) {
			mActivity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LdH5Activity theActivity = mActivity.get();
			// Broadcasts that arrive after finish() has set isFinished are dropped, because the
			// view may already be recycled.
			if (theActivity == null || theActivity.isFinished) {
				return;
			}
			H5View h5View = theActivity.mH5View;
			String action = intent.getAction();
			String receFlag = intent.getStringExtra("receFlag");

			if (action.equalsIgnoreCase(AppConstants.actionCloseResult)) {
				// Only the page whose toString() equals the receFlag in the broadcast runs the
				// method. closeMyWindow sends the receFlag this page was started with, so a
				// closing page addresses exactly one other page.
				if (!theActivity.toString().equals(receFlag)) {
					return;
				}

				try {
					String method = intent.getStringExtra("method");
					if (h5View != null && !TextUtils.isEmpty(method)) {
						h5View.loadJavascript(method);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(AppConstants.actionWeixinLogin)) {
				// WxApiManager stores the toString() passed to login() in doMyWxLogin, so only the
				// page that started the login consumes its result.
				if (!theActivity.toString().equals(WxApiManager.getInstance().getAuthState())) {
					return;
				}
				theActivity.isWxLogining = false;

				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				String wxAppid = intent.getStringExtra("appid");
				// mLoginType is inherited; with value 2 the code is exchanged natively and only
				// when errCode is 1, otherwise the raw result goes to the page.
				if (theActivity.mLoginType == 2) {
					if (errCode == 1) {
						theActivity.getWxloginResultWithCode(code, wxAppid);
					}
				} else {
					JSONObject jsonRes = new JSONObject();
					try {
						jsonRes.put("errCode", errCode);
						jsonRes.put("code", !TextUtils.isEmpty(code) ? code : "");
						if (!TextUtils.isEmpty(wxAppid)) {
							jsonRes.put("appid", wxAppid);
						}
						if (h5View != null) {
							// Here the JSON is passed as an object literal, while the pay and
							// share branches wrap it in quotes so the page receives a string.
							h5View.loadJavascript("syncPageContent('wxLoginResult'," + jsonRes.toString() + ")");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals(AppConstants.actionTpResult)) {
				// These two flags are reset for every result broadcast, before the owner check, so
				// a result meant for another page clears them too.
				TycApplication.isThirdBackFlag = false;
				theActivity.thirdBackFlag = 0;

				String payType = intent.getStringExtra("payType");
				if ("weixin".equals(payType) && theActivity.toString().equals(WxApiManager.getInstance().getAuthState())) {
					theActivity.isWxPaying = false;
					theActivity.closeProgressBar();

					// A missing result extra defaults to -1 and is therefore treated as a cancel;
					// any value other than 0 or -1 sends nothing to the page, though the progress
					// bar is still closed.
					int payResult = intent.getIntExtra("result", -1);
					String wxAppid = intent.getStringExtra("appid");
					try {
						if (payResult == 0) {
							JSONObject jsonRes = new JSONObject();
							jsonRes.put("result", payResult);
							if (!TextUtils.isEmpty(wxAppid)) {
								jsonRes.put("appid", wxAppid);
							}

							if (h5View != null) {
								h5View.loadJavascript("syncPageContent('wxPayResult','" + jsonRes.toString() + "')");
							}
						} else if (payResult == -1) {
							if (h5View != null) {
								h5View.loadJavascript("syncPageContent('onCancelPay')");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("sand".equals(payType) && theActivity.toString().equals(TycApplication.sandPayOwner)) {
					theActivity.isWxPaying = false;
					theActivity.closeProgressBar();

					int payResult = intent.getIntExtra("result", -1);
					try {
						if (payResult == 0) {
							JSONObject jsonRes = new JSONObject();
							jsonRes.put("result", payResult);
							if (h5View != null) {
								h5View.loadJavascript("syncPageContent('thirdPayResult','" + jsonRes.toString() + "')");
							}
						} else if (payResult == -1) {
							if (h5View != null) {
								h5View.loadJavascript("syncPageContent('onCancelPay')");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A broadcast for neither this page's wx pay nor its sand pay returns here, so
					// sandPayOwner is left for the page that owns it.
					return;
				}

				// Cleared only after this page handled its own result, so a later sand payment
				// needs a new owner.
				TycApplication.sandPayOwner = "";
			} else if (action.equals(AppConstants.actionWeixinShare)) {
				if (!theActivity.toString().equals(WxApiManager.getInstance().getAuthState())) {
					return;
				}

				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				String wxAppid = intent.getStringExtra("appid");
				// The share type defaults to 1 when the sender omits it and is echoed back to the
				// page.
				int type = intent.getIntExtra("type", 1);

				JSONObject jsonRes = new JSONObject();
				try {
					jsonRes.put("errCode", errCode);
					jsonRes.put("code", !TextUtils.isEmpty(code) ? code : "");
					if (!TextUtils.isEmpty(wxAppid)) {
						jsonRes.put("appid", wxAppid);
					}
					jsonRes.put("type", type);
					if (h5View != null) {
						h5View.loadJavascript("syncPageContent('shareResult','" + jsonRes.toString() + "')");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delivers work to the UI thread: 10 and 12 show the progress bar (12 cancelable), 11 closes
	 * it, 15 shows a QR dialog, 16 is the load-error timeout, 17 ends a stalled wx login, and
	 * 301/302 report version checks.
	 */
	private static class MyHandler extends Handler {
		WeakReference<LdH5Activity> mActivity;

		public MyHandler(WeakReference<LdH5Activity> activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			LdH5Activity theActivity = mActivity.get();
			if (theActivity == null || theActivity.isFinished) {
				return;
			}

			switch (msg.what) {
			case 10:
				theActivity.showProgressBar(msg.obj != null ? msg.obj.toString() : "");
				break;
			case 12:
				theActivity.showProgressBar(msg.obj != null ? msg.obj.toString() : "", true);
				break;
			case 11:
				theActivity.closeProgressBar();
				break;
			case 15:
				// obj is always a non-empty string here because showQrcode returns early on empty
				// content.
				String url = msg.obj.toString();
				new QrCodeDialog(theActivity).show(url);
				break;
			case 16:
				// Message 16 is posted one second after onReceivedError; if the page script
				// already reported success through closeLdPageLoading, the error is ignored.
				if (theActivity.isPageDataFinished) {
					return;
				}
				theActivity.loadResult(false);
				break;
			case 17:
				// Posted one second after a login launch; if no login broadcast has cleared
				// isWxLogining by then, the flag is reset so another login can start.
				if (theActivity.isWxLogining) {
					theActivity.isWxLogining = false;
					theActivity.closeProgressBar();
				}
				break;
			case SDK_PAY_FLAG: {
				theActivity.closeProgressBar();
				TycApplication.isThirdBackFlag = false;

				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// Status "9000" is reported to the page as aliPayResult with result 0, "6001" as
				// onCancelPay, and any other status sends nothing beyond closing the progress bar.
				if (TextUtils.equals(resultStatus, "9000")) {
					JSONObject jsonRes = new JSONObject();
					try {
						jsonRes.put("result", 0);
						if (theActivity.mH5View != null) {
							theActivity.mH5View.loadJavascript("syncPageContent('aliPayResult','" + jsonRes.toString() + "')");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (TextUtils.equals(resultStatus, "6001")) {
					if (theActivity.mH5View != null) {
						theActivity.mH5View.loadJavascript("syncPageContent('onCancelPay')");
					}
				}
			}
				break;
			case 301:
				theActivity.closeProgressBar();
				// Sent with a 1.5 second delay by checkVersionFunc when the check succeeds with
				// code 0.
				theActivity.showWarningInfo("您的版本已经是最新的,无需升级", Toast.LENGTH_SHORT);
				break;
			case 302:
				theActivity.closeProgressBar();
				// Sent by checkVersionFunc when the update check itself fails.
				theActivity.showWarningInfo("版本信息获取失败", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Overlay on the header, shown and hidden by showMask/hideMask according to whether
	 * keybackDlFunc is set.
	 */
	private View header_mask;
	private TextView titleView;
	private TextView btn_right;
	/**
	 * For out links, 0 shows the back button and any other value hides it; the close button is
	 * shown either way.
	 */
	private int btnMode;
	/**
	 * When non-zero, or when no title was passed in, onProgressChanged copies the page's document
	 * title into the header.
	 */
	private int titleMode;
	private String outTitle;
	/**
	 * Out links get no JS bridge and no loading page but do get a progress bar, and back navigates
	 * the page history instead of running page hooks.
	 */
	private boolean isOutLink;
	private boolean fromTabbar;
	/**
	 * Tag received from the opener and sent back in the close broadcast so that the opener can
	 * recognise it.
	 */
	private String receFlag;

	/**
	 * Set up by assistActivity and used by the resize methods to fit the content to the visible
	 * window height; usableHeightPrevious prevents re-layout when nothing changed.
	 */
	private View mChildOfContent;
	private FrameLayout.LayoutParams frameLayoutParams;
	private int usableHeightPrevious;

	private MyHandler mHandler;
	private BroadcastReceiver mReceiver;

	private SlowlyProgressBar slowlyProgressBar;
	private boolean isPageFinished;
	/**
	 * Set true only when page script reports success; once true, later load reports and error
	 * timeouts are ignored until openLocalPage resets it.
	 */
	private boolean isPageDataFinished;

	/**
	 * JavaScript run on back. keybackDlFunc takes priority, and a value starting with "noback."
	 * blocks back; each hook is cleared after it runs.
	 */
	private String keybackFunc;
	private String keybackDlFunc;
	/**
	 * Time of the previous back press, used by doMyBack to tell a quick double press on an out
	 * link from a single one.
	 */
	private long lastBackTime;
	private String mFailingUrl;
	/**
	 * Target for image uploads; each album or camera request overwrites it, and the upload thread
	 * reads the latest value.
	 */
	private String uploadUrl;

	private H5View mH5View;
	private View myH5Content;
	private LoadingController loadingController;
	private View myHeader;
	private H5View.H5ViewListener h5ViewListener = new H5View.H5ViewListener() {
		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			if (slowlyProgressBar != null) {
				slowlyProgressBar.onProgressStart();
			}
		}

		@Override
		public void shouldOverrideUrlLoading(WebView webView, String url) {
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			// Does not fail immediately: it gives the page one second to report success before
			// message 16 reports a failed load.
			mHandler.sendEmptyMessageDelayed(16, 1000);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// A finished load only records isPageFinished; the loading view stays until page
			// script calls closeLdPageLoading, or until the error timeout fires.
			loadResult(true);
			if (null != slowlyProgressBar) {
				int height = webView.getContentHeight();
				// The bar jumps to 100 only when some content has rendered; a page with zero
				// content height keeps its last value.
				if (height > 0) {
					slowlyProgressBar.onProgressChange(100);
				}
			}
		}

		@Override
		public void onProgressChanged(WebView webView, int progress) {
			if (null != slowlyProgressBar) {
				if (titleMode != 0 || TextUtils.isEmpty(outTitle)) {
					String title = webView.getTitle();
					// Empty titles, the current title and titles starting with "http" are skipped,
					// so a URL shown as the title never replaces a real one.
					if (!TextUtils.isEmpty(title) && !title.equals(outTitle) && !title.startsWith("http")) {
						outTitle = title;
						titleView.setText(title);
					}
				}

				// Any progress reported before the content has height is shown as 10, so the bar
				// does not read complete over an empty page.
				if (webView.getContentHeight() <= 0) {
					progress = 10;
				}
				slowlyProgressBar.onProgressChange(progress);
			}
		}
	};

	/**
	 * Popup dialogs return JavaScript, which is run in this page's view once the dialog completes.
	 */
	private H5PopupDialog.CompleteCallback dialogListener = new H5PopupDialog.CompleteCallback() {
		@Override
		public void onComplete(String code) {
			if (mH5View != null) {
				mH5View.loadJavascript(code);
			}
		}
	};

	@Override
	public void tryReload() {
		if (mH5View != null) {
			mH5View.reload();
		}
	}

	/**
	 * Exposed to page script by onCreate for in-app pages only. Bridge calls may arrive off the
	 * main thread, so methods that touch views check isMainLooper() and repost to the UI thread;
	 * the others act directly on the calling thread.
	 */
	private class H5Interface {
		@JavascriptInterface
		public void copyToLdClipboard(final String text) {
			if (isMainLooper()) {
				copyToClipboardFunc(text);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						copyToClipboardFunc(text);
					}
				});
			}
		}

		@JavascriptInterface
		public void closeLdPage(final String func) {
			if (isMainLooper()) {
				closeMyWindow(func);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeMyWindow(func);
					}
				});
			}
		}

		@JavascriptInterface
		public void closeLdProgressBar() {
			if (isMainLooper()) {
				closeProgressBar();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
					}
				});
			}
		}

		@JavascriptInterface
		public void closeLdPageLoading(final boolean success) {
			// Only the first success counts: it sets the flag on both the activity and the view so
			// later calls return here. A failure leaves the flag unset, so the page can still
			// report success afterwards.
			if (isPageDataFinished) {
				return;
			}
			if (success) {
				isPageDataFinished = true;
				mH5View.isPageDataFinished = true;
			}

			if (isMainLooper()) {
				closePageLoading(success);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closePageLoading(success);
					}
				});
			}
		}

		@JavascriptInterface
		public void doMyDlsometh(final String jsonStr) {
			if (TextUtils.isEmpty(jsonStr)) {
				return;
			}

			if (isMainLooper()) {
				LdH5Activity.this.doMyDlsometh(jsonStr);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LdH5Activity.this.doMyDlsometh(jsonStr);
					}
				});
			}
		}

		@JavascriptInterface
		public void logoutLd() {
			DeviceReporter.refreshTabBarDot(TycApplication.getInstance());
		}

		@JavascriptInterface
		public void loginLd(String token) {
			if (TextUtils.isEmpty(token)) {
				// A null or empty token is normalised to "" before the report.
				token = "";
			}
			DeviceReporter.updateWithParam(TycApplication.getInstance(), token);
		}

		@JavascriptInterface
		public String getLdEffectId() {
			if (!TextUtils.isEmpty(TycApplication.effectId)) {
				return TycApplication.effectId;
			} else {
				return "";
			}
		}

		@JavascriptInterface
		public void openLdNewWin(final String json) {
			if (isMainLooper()) {
				openNewPageFunc(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openNewPageFunc(json);
					}
				});
			}

			// Runs on the bridge thread right after the open is posted, not after the new page has
			// opened.
			DeviceReporter.reportDevice();
		}

		@JavascriptInterface
		public void openLdOtherApp(final String packageAndClass) {
			if (isMainLooper()) {
				openOtherApp(packageAndClass);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openOtherApp(packageAndClass);
					}
				});
			}
		}

		@JavascriptInterface
		public void openLdAlbum(String url, int imgNum, boolean isPersonal) {
			// Personal uploads take exactly one image and use codes 101/102, which lead to
			// cropping; other uploads use 201/202 and go straight to upload (see uploadAvatar).
			if (isPersonal) {
				imgNum = 1;
			}
			uploadUrl = url;

			final int req = isPersonal ? 101 : 201;
			final int num = imgNum;
			if (isMainLooper()) {
				openAlbumFunc(req, num);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openAlbumFunc(req, num);
					}
				});
			}
		}

		@JavascriptInterface
		public void openLdCamera(String url, boolean isPersonal) {
			uploadUrl = url;

			// 102 goes on to cropping; 202 uploads the photo compressed.
			final int req = isPersonal ? 102 : 202;
			if (isMainLooper()) {
				openCameraFunc(req);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openCameraFunc(req);
					}
				});
			}
		}

		@JavascriptInterface
		public void sendLdSms(String phoneNumber) {
			sendSmsFunc(phoneNumber);
		}

		@JavascriptInterface
		public void redirectToLdHome(final String code) {
			if (isMainLooper()) {
				Intent intent = new Intent();
				intent.setClass(LdH5Activity.this, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
				// activities above it, including this page; code goes along as an extra.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isRedirect", true);
				intent.putExtra("code", code);
				startActivity(intent);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(LdH5Activity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("isRedirect", true);
						intent.putExtra("code", code);
						startActivity(intent);
					}
				});
			}
		}

		@JavascriptInterface
		public void updateUserNotice(int num) {
			ActivityStack.getInstance().updateUserNotice(num);
		}

		@JavascriptInterface
		public void syncLdTabbarDot(String json) {
			syncLdTabbarDotFunc(json);
		}

		@JavascriptInterface
		public void changeLdBarStyle(boolean isWhiteStyle) {
			changeStatusBarStyle(isWhiteStyle);
		}

		@JavascriptInterface
		public void checkLdVersion(final String loadingText) {
			if (isMainLooper()) {
				checkVersionFunc(loadingText);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkVersionFunc(loadingText);
					}
				});
			}
		}

		@JavascriptInterface
		public String getLdAppInfo() {
			// Builds a JSON string of device and app fields for the page. Blank build fields are
			// left out, and city and cityCode appear only when a province is known. If a put
			// fails, the JSON built so far is still returned.
			String product = Build.PRODUCT;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String manufacturer = Build.MANUFACTURER;
			JSONObject jsonValue = new JSONObject();
			try {
				jsonValue.put("androidID", TycApplication.androidId);
				jsonValue.put("imei", TycApplication.imei);
				jsonValue.put("imsi", TycApplication.imsi);
				jsonValue.put("utdid", TycApplication.utdid);
				if (!StringUtil.isBlank(TycApplication.serial)) {
					jsonValue.put("serial", TycApplication.serial);
				}
				if (!StringUtil.isBlank(product)) {
					jsonValue.put("product", product);
				}
				if (!StringUtil.isBlank(model)) {
					jsonValue.put("model", model);
				}
				if (!StringUtil.isBlank(device)) {
					jsonValue.put("device", device);
				}
				if (!StringUtil.isBlank(manufacturer)) {
					jsonValue.put("manufacturer", manufacturer);
				}

				jsonValue.put("channel", TycApplication.channelId);
				jsonValue.put("vnname", TycApplication.versionName);
				jsonValue.put("vncode", TycApplication.versionCode);
				jsonValue.put("subvncode", TycApplication.subVersionCode);
				jsonValue.put("devuid", TycApplication.deviceUid);
				jsonValue.put("chluid", TycApplication.channelUid);
				jsonValue.put("pkg", TycApplication.packageName);

				LocationInfo info = TycApplication.location;
				if (null != info) {
					if (!TextUtils.isEmpty(info.getProvince())) {
						jsonValue.put("province", info.getProvince());
						if (!TextUtils.isEmpty(info.getCity())) {
							jsonValue.put("city", info.getCity());
						}
						if (!TextUtils.isEmpty(info.getCityCode())) {
							jsonValue.put("cityCode", info.getCityCode());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonValue.toString();
		}

		@JavascriptInterface
		public String getFailingUrl() {
			return mFailingUrl;
		}

		@JavascriptInterface
		public void clearLdKeybackFunc() {
			// Clears both back hooks but leaves the header mask as it is.
			keybackFunc = null;
			keybackDlFunc = null;
		}

		@JavascriptInterface
		public void setLdKeybackFunc(final String func) {
			keybackFunc = func;
			// The mask follows keybackDlFunc, not the new value, and is only updated when the new
			// value is null or lacks "keyback".
			if (null == func || !func.contains("keyback")) {
				if (isMainLooper()) {
					if (TextUtils.isEmpty(keybackDlFunc)) {
						hideMask();
					} else {
						showMask();
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(keybackDlFunc)) {
								hideMask();
							} else {
								showMask();
							}
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void updateLdHeaderTitle(final String title) {
			// An empty title is ignored, so the header keeps its current text.
			if (!TextUtils.isEmpty(title)) {
				if (isMainLooper()) {
					titleView.setText(title);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							titleView.setText(title);
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void updateLdHeaderBtn(final String json) {
			if (isMainLooper()) {
				updateHeaderBtnFunc(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateHeaderBtnFunc(json);
					}
				});
			}
		}

		@JavascriptInterface
		public void showLdProgressBar(final String title, final boolean cancelable) {
			if (isMainLooper()) {
				showProgressBar(title, cancelable);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressBar(title, cancelable);
					}
				});
			}
		}

		@JavascriptInterface
		public void showLdCustomDialog(final String html) {
			if (isMainLooper()) {
				// A custom dialog uses animation type 0 and showLdDialog uses 2, while the bottom
				// and URL dialogs pass the page's own value.
				showDialogFunc(html, 0);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, 0);
					}
				});
			}
		}

		@JavascriptInterface
		public void showLdDialog(final String html) {
			if (isMainLooper()) {
				showDialogFunc(html, 2);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, 2);
					}
				});
			}
		}

		@JavascriptInterface
		public void showLdBottomDialog(final String html, final int animType) {
			if (isMainLooper()) {
				showDialogFunc(html, animType);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialogFunc(html, animType);
					}
				});
			}
		}

		@JavascriptInterface
		public void showLdUrlDialog(final String url, final int animType) {
			if (isMainLooper()) {
				showUrlDialogFunc(url, animType);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUrlDialogFunc(url, animType);
					}
				});
			}
		}

		@JavascriptInterface
		public void qqLdShare(final String json) {
			// Called on the bridge thread without reposting to the UI thread.
			doMyQQShare(json);
		}

		@JavascriptInterface
		public void wxLdShare(final String json) {
			if (isMainLooper()) {
				doMyWxShare(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxShare(json);
					}
				});
			}
		}

		@JavascriptInterface
		public void wxLdInit(final String appid) {
			if (isMainLooper()) {
				WxApiManager.init(appid);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WxApiManager.init(appid);
					}
				});
			}
		}

		@JavascriptInterface
		public void wxLdLogin(final String appid) {
			if (isMainLooper()) {
				// Passes false for checkAgreement; results arrive through the wx login broadcast
				// or the page callback in doMyWxLogin.
				doMyWxLogin(false, appid);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxLogin(false, appid);
					}
				});
			}
		}

		@JavascriptInterface
		public void wxLdPay(final String json) {
			if (isMainLooper()) {
				doMyWxPay(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxPay(json);
					}
				});
			}
		}

		@JavascriptInterface
		public void sandLdPay(final String json) {
			if (isMainLooper()) {
				doMySandPay(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMySandPay(json);
					}
				});
			}
		}

		@JavascriptInterface
		public void aliLdPay(final String orderInfo) {
			if (isMainLooper()) {
				doMyAlipay(orderInfo);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyAlipay(orderInfo);
					}
				});
			}
		}

		@JavascriptInterface
		public void onekeyLdLogin() {
			startOneKeyLogin(false);
		}

		@JavascriptInterface
		public void setLdKeybackDlFunc(final String func) {
			keybackDlFunc = func;
			// Same toggle as setLdKeybackFunc, but here the new value drives it: "noback.x" shows
			// the mask, null or "" hides it, and "keyback.y" leaves it unchanged.
			if (null == func || !func.contains("keyback")) {
				if (isMainLooper()) {
					if (TextUtils.isEmpty(keybackDlFunc)) {
						hideMask();
					} else {
						showMask();
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(keybackDlFunc)) {
								hideMask();
							} else {
								showMask();
							}
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void showQrcode(String content) {
			if (TextUtils.isEmpty(content)) {
				return;
			}

			// Goes through handler message 15, so the QrCodeDialog is shown on the handler's
			// thread rather than the bridge thread.
			Message msg = new Message();
			msg.what = 15;
			msg.obj = content;
			mHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void showLdSharePic(final String json) {
			if (isMainLooper()) {
				showSharePicFunc(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSharePicFunc(json);
					}
				});
			}
		}

		@JavascriptInterface
		public void openLdLocal(final String json) {
			if (TextUtils.isEmpty(json)) {
				return;
			}

			if (isMainLooper()) {
				openLocalPage(json);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openLocalPage(json);
					}
				});
			}
		}

		@JavascriptInterface
		public void setLdPullDownEnabled(final boolean enabled) {
			if (isMainLooper()) {
				if (mH5View != null) {
					mH5View.setPullDownEnabled(enabled);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mH5View != null) {
							mH5View.setPullDownEnabled(enabled);
						}
					}
				});
			}
		}

		@JavascriptInterface
		public void setLdRefreshing(final boolean isShowing) {
			if (isMainLooper()) {
				if (mH5View != null) {
					mH5View.setLdPullDownRefreshing(isShowing);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mH5View != null) {
							mH5View.setLdPullDownRefreshing(isShowing);
						}
					}
				});
			}
		}
	}

	private void showMask() {
		// Visibility is set before the fade-in is attached, and the end callback sets it again.
		// clearAnimation runs first, so a running hide cannot leave the mask gone.
		if (header_mask.getVisibility() != View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.sharein_0);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					header_mask.setVisibility(View.VISIBLE);
				}
			});

			header_mask.clearAnimation();
			header_mask.setVisibility(View.VISIBLE);
			header_mask.setAnimation(animation);
		}
	}

	private void hideMask() {
		// The mask stays visible while it fades out and is set GONE only when the animation ends;
		// an already gone mask is left alone.
		if (header_mask.getVisibility() == View.GONE) {
			return;
		}
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.shareout_0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				header_mask.setVisibility(View.GONE);
			}
		});
		header_mask.clearAnimation();
		header_mask.setAnimation(animation);
	}

	/**
	 * Wired to a double tap on the title in initViews.
	 */
	private void dealHeadDoubleClick() {
		if (mH5View != null) {
			mH5View.scrollToTop();
		}
	}

	private void showDialogFunc(final String html, int animType) {
		// Empty HTML opens nothing; each call creates a new dialog whose result is routed through
		// dialogListener.
		if (TextUtils.isEmpty(html)) {
			return;
		}
		H5PopupDialog dialog = new H5PopupDialog(this, dialogListener);
		dialog.showHtml(html, animType);
	}

	private void showUrlDialogFunc(final String url, int animType) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		H5PopupDialog dialog = new H5PopupDialog(this, dialogListener);
		dialog.showUrl(url, animType);
	}

	private void updateHeaderBtnFunc(String json) {
		// An empty argument hides the button. For example, {"name":"Save","color":"#ff0000"} shows
		// "Save" in red. Malformed JSON shows an empty button, and an unparsable colour keeps the
		// previous colour.
		if (TextUtils.isEmpty(json)) {
			btn_right.setVisibility(View.GONE);
			return;
		}

		String name = "";
		String color = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			name = jsonObject.optString("name", "");
			color = jsonObject.optString("color", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(color)) {
			try {
				btn_right.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		btn_right.setText(name);
		btn_right.setVisibility(View.VISIBLE);
	}

	private void loadResult(boolean isSucceed) {
		isPageFinished = isSucceed;
		// Success only records state. A failure closes the loading view unless page data already
		// loaded; since that check returned, closePageLoading always gets false here.
		if (!isSucceed) {
			if (isPageDataFinished) {
				return;
			}

			closePageLoading(isPageDataFinished);
		}
	}

	private void closePageLoading(boolean success) {
		// Cancels the pending error timeout so it cannot report a second outcome after this one.
		if (mHandler.hasMessages(16)) {
			mHandler.removeMessages(16);
		}

		if (loadingController != null) {
			loadingController.onLoadFinished(success);
		}
	}

	private void checkVersionFunc(String loadingText) {
		// The callback only posts handler messages, keeping UI work on the handler thread. Success
		// with code 0 becomes 301 after 1.5 seconds, other successes become 11 (close the bar),
		// and failure becomes 302.
		showProgressBar(loadingText);
		UpdateHelper.runCallback(true, false, new UpdateHelper.Callback() {
			@Override
			public void onCallback(boolean success, int code) {
				if (success && code == 0) {
					mHandler.sendEmptyMessageDelayed(301, 1500);
				} else {
					mHandler.sendEmptyMessage(success ? 11 : 302);
				}
			}
		});
	}

	private void openCameraFunc(final int req) {
		checkPermissionGranted(REQUEST_CAMERA, new PermissionListener() {
			@Override
			public void onSucceed() {
				try {
					// The photo is written under TycApplication.avatarFileName, and uploadAvatar
					// reads that same name back for requests 102 and 202.
					CameraHelper.openCamera(LdH5Activity.this, req, TycApplication.avatarFileName);
				} catch (Exception e) {
					CameraHelper.showToast(getApplicationContext(), "相机无法调用");
				}
			}

			@Override
			public void onFailed() {
			}
		});
	}

	private void openAlbumFunc(final int req, final int imgNum) {
		checkPermissionGranted(REQUEST_ALBUM, new PermissionListener() {
			@Override
			public void onSucceed() {
				// The album returns its paths through onActivityResult under the same request
				// code, which uploadAvatar routes.
				Intent intent = new Intent(LdH5Activity.this, LdAlbumActivity.class);
				intent.putExtra("imgNum", imgNum);
				intent.putExtra("requestCode", req);
				startActivityForResult(intent, req);
			}

			@Override
			public void onFailed() {
			}
		});
	}

	/**
	 * 结束当前Activity
	 *
	 * @param callbackJs
	 *            结束后加载方法
	 */
	private void closeMyWindow(String callbackJs) {
		// The close broadcast is sent only when a callback is given, but the page always finishes;
		// fromTabbar is added only when true.
		if (!TextUtils.isEmpty(callbackJs)) {
			Intent intent = new Intent();
			intent.setAction(AppConstants.actionCloseResult);
			intent.putExtra("receFlag", receFlag);
			intent.putExtra("method", callbackJs);
			if (fromTabbar) {
				intent.putExtra("fromTabbar", fromTabbar);
			}
			LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
		}

		finish();
	}

	private void initViews() {
		myHeader = findViewById(R.id.my_header);
		titleView = (TextView) myHeader.findViewById(R.id.second_title);

		View headerInner = myHeader.findViewById(R.id.my_headerInner);
		btn_right = (TextView) myHeader.findViewById(R.id.btn_right);
		ImageView back_white = (ImageView) findViewById(R.id.back_white);
		ImageView btn_close_page = (ImageView) findViewById(R.id.btn_close_page);
		// Header sizes scale from a 375-unit design width using integer division. For example,
		// with screenWidth 1080 the height is 44*1080/375 = 126 and the padding is 15*1080/375 =
		// 43.
		int headerHeight = 44 * TycApplication.screenWidth / 375;
		ViewGroup.LayoutParams lp = headerInner.getLayoutParams();
		lp.height =headerHeight;
		headerInner.setLayoutParams(lp);
		header_mask = findViewById(R.id.my_header_mask);

		int padding = 15 * TycApplication.screenWidth / 375;
		LinearLayout layout = (LinearLayout) back_white.getParent();
		layout.setPadding(padding, 0, padding, 0);
		layout = (LinearLayout) btn_close_page.getParent();
		layout.setPadding(padding, 0, padding, 0);
		// Out links show the close button and create the slowly filling progress bar. In-app pages
		// show only the back button and get no progress bar, so the listener's progress callbacks
		// do nothing for them.
		if (isOutLink) {
			if (btnMode == 0) {
				layout = (LinearLayout) back_white.getParent();
				layout.setVisibility(View.VISIBLE);
			} else {
				layout = (LinearLayout) back_white.getParent();
				layout.setVisibility(View.GONE);
			}

			layout = (LinearLayout) btn_close_page.getParent();
			layout.setVisibility(View.VISIBLE);

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.h5PageProgressBar);
			if (null != progressBar) {
				slowlyProgressBar = new SlowlyProgressBar(progressBar);
			}
		} else {
			layout = (LinearLayout) back_white.getParent();
			layout.setVisibility(View.VISIBLE);

			layout = (LinearLayout) btn_close_page.getParent();
			layout.setVisibility(View.GONE);
		}
		lp = back_white.getLayoutParams();
		lp.width = 10 * TycApplication.screenWidth / 375;
		back_white.setLayoutParams(lp);

		lp = btn_close_page.getLayoutParams();
		lp.width = 17 * TycApplication.screenWidth / 375;
		btn_close_page.setLayoutParams(lp);

		// Padding of twice the header height on each side keeps the centred title clear of the
		// side buttons.
		titleView.setPadding(2 * headerHeight, 0, 2 * headerHeight, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * TycApplication.screenWidth / 375);

		btn_right.setMinWidth(headerHeight);
		// The right button's width stays between one header height and a third of the screen.
		btn_right.setMaxWidth(TycApplication.screenWidth / 3);
		btn_right.setPadding(padding, 0, padding, 0);
		btn_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * TycApplication.screenWidth / 375);

		titleView.setOnTouchListener(new DoubleClickListener(new DoubleClickListener.OnDoubleClickListener() {
			@Override
			public void onDoubleClick() {
				dealHeadDoubleClick();
			}
		}));
	}

	private void cropPictureZoom(int requestCode, String path) {
		try {
			// Ensures the photo cache directory exists, then opens the clipper; its result returns
			// under request code 103.
			String photoCacheDirPath = StorageUtil.getCacheDirPath(AppConstants.dirPhotoCache);
			File photoCacheDir = new File(photoCacheDirPath);
			if (!photoCacheDir.exists()) {
				photoCacheDir.mkdirs();
			}
			Intent intent = new Intent(this, LdClipPicActivity.class);
			intent.putExtra("photoTempPath", path);
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadAvatar(int requestCode, int resultCode, Intent data) {
		// Routes picker results. 101 (album, personal) and 102 (camera, personal) go to cropping
		// as 103. 103 uploads the clipped file, 201 uploads the album paths, and 202 uploads the
		// camera file compressed. A result code of 102 or 202 is handled like the matching camera
		// request.
		if (resultCode != RESULT_CANCELED) {
			String imagePath = null;
			String[] imagePaths = null;
			// With requestCode 101 and resultCode 102 this branch is skipped and the next one
			// handles it as a camera photo.
			if (requestCode == 101 && resultCode != 102) {
				if (null == data) {
					return;
				}

				imagePath = data.getStringExtra("filePath");
				if (!TextUtils.isEmpty(imagePath)) {
					cropPictureZoom(103, imagePath);
				}
				return;
			} else if (requestCode == 102 || resultCode == 102) {
				imagePath = StorageUtil.getExternalCachePath(AppConstants.dirCamera) + File.separator + TycApplication.avatarFileName;
				cropPictureZoom(103, imagePath);
				return;
			} else if (requestCode == 103) {
				// Only a clipped result uploads. If the clipper returns an empty path, upload gets
				// null and reports an empty result to the page.
				if (resultCode == LdClipPicActivity.RESULT_CLIPPED) {
					imagePath = data.getStringExtra("filePath");
					if (!TextUtils.isEmpty(imagePath)) {
						imagePaths = new String[1];
						imagePaths[0] = imagePath;
					}
					upload(imagePaths, false);
				}
				return;
			} else if (requestCode == 201 && resultCode != 202) {
				if (null == data) {
					return;
				}

				imagePaths = data.getStringArrayExtra("filePaths");
				upload(imagePaths, false);
			} else if (requestCode == 202 || resultCode == 202) {
				imagePath = StorageUtil.getExternalCachePath(AppConstants.dirCamera) + File.separator + TycApplication.avatarFileName;
				if (!TextUtils.isEmpty(imagePath)) {
					imagePaths = new String[1];
					imagePaths[0] = imagePath;
				}
				upload(imagePaths, true);
				return;
			}
		}
	}

	private void upload(String[] files, final boolean needCompress) {
		// No files or a blank uploadUrl reports an empty result to the page at once, without
		// starting a thread.
		if (files == null || files.length == 0 || StringUtil.isBlank(uploadUrl)) {
			mH5View.loadJavascript("syncPageContent('callback.uploadPic','')");
			return;
		}

		showProgressBar("上传中...", true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<FilePart> fileParts = new Vector<>();
				// Each file becomes an "img[]" JPEG part; compression is used only for camera
				// photos, on this background thread.
				for (String f : files) {
					String path = needCompress ? ImageUtils.compressAndSave(f) : f;
					fileParts.add(new FilePart(new File(path), "img[]", "image/jpeg"));
				}
				String result = "";
				try {
					result = HttpUtil.httpPostMultipart(uploadUrl, null, fileParts);
				} catch (Exception e) {
					// A failed request leaves result empty, and the page then receives ''.
					e.printStackTrace();
				}

				final String ret = result;
				// The response is handed back to the handler's thread so the progress bar and the
				// view are touched there.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
						// The progress bar is closed first, so it goes away even when the page has
						// finished in the meantime.
						if (isFinished || null == mH5View) {
							return;
						}

						// A JSON response is re-serialised and passed as an object literal, e.g.
						// syncPageContent('callback.uploadPic',{"code":0}). An empty or non-JSON
						// response passes ''.
						String jsonStr = "''";
						if (!TextUtils.isEmpty(ret)) {
							try {
								JSONObject jsobj = new JSONObject(ret);
								jsonStr = jsobj.toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mH5View.loadJavascript("syncPageContent('callback.uploadPic'," + jsonStr + ")");
					}
				});
			}
		}).start();
	}

	private void doMyAlipay(final String orderInfo) {
		// Clears the third-party return flags so a result broadcast or back check cannot confuse
		// this payment; the progress bar is shown only if it is not already visible.
		thirdBackFlag = 0;
		isWxPaying = false;
		TycApplication.isThirdBackFlag = false;
		if (!isProgressBarVisible) {
			showProgressBar("", true);
		}

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(LdH5Activity.this);
				// payV2 blocks until the user finishes, which is why it runs on a new thread and
				// hands its result map to the handler.
				Map<String, String> result = alipay.payV2(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		new Thread(payRunnable).start();
	}

	private void openLocalPage(String params) {
		// Loads another URL in this same view. Relative URLs go through UrlBuilder, the loading
		// view is shown again and isPageDataFinished is reset, so the next page must report
		// success itself.
		try {
			JSONObject jsonObject = new JSONObject(params);
			String url = jsonObject.optString("url");
			String title = jsonObject.optString("title");
			boolean showHeader = jsonObject.optBoolean("showHeader");

			if (!TextUtils.isEmpty(url) && null != mH5View) {
				if (null != loadingController) {
					loadingController.showLoading();
				}
				isPageDataFinished = false;

				String urlStr = url;
				if (!url.startsWith("http")) {
					urlStr = UrlBuilder.buildUrl(url);
				}
				btn_right.setVisibility(View.GONE);
				titleView.setText(TextUtils.isEmpty(title) ? "" : title);
				mH5View.loadUrl(urlStr, jsonObject.optBoolean("pullDownEnabled", false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The back hooks are cleared even when parsing fails, so a hook from the previous page
		// never runs on the new one.
		keybackDlFunc = null;
		keybackFunc = null;
	}

	private void possiblyResizeChildOfContent() {
		// Usable height is the visible frame plus the status bar. For example, with root 1920,
		// visible 1000 and status 60, usable is 1060, the difference is 860 and the content height
		// becomes 1060. Without a shrink the content uses the full root height.
		int statusBarHeight = TycApplication.statusBarHeight;
		int usableHeightNow = computeUsableHeight() + statusBarHeight;
		if (usableHeightNow != usableHeightPrevious) {
			int rootViewHeight = mChildOfContent.getRootView().getHeight();
			int heightDifference = rootViewHeight - usableHeightNow;
			if (heightDifference > 0) {
				frameLayoutParams.height = rootViewHeight - heightDifference;
			} else {
				frameLayoutParams.height = rootViewHeight;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	// Resizes the page content whenever the visible window area changes, e.g. when the soft keyboard opens
	private void assistActivity(Activity activity) {
		// The first child of the content frame is the layout set by setContentView, so this must
		// run after it; onCreate calls it only on Lollipop and later.
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		// The visible frame is taken from the window, so it shrinks when the soft keyboard covers
		// part of the screen.
		mChildOfContent.getWindowVisibleDisplayFrame(r);

		return (r.bottom - r.top);
	}

	private void possiblyResizeChildOfContentForKeyboard() {
		int statusBarHeight = TycApplication.statusBarHeight;
		int usableHeightNow = computeUsableHeight() + statusBarHeight;
		if (usableHeightNow != usableHeightPrevious) {
			int rootViewHeight = mChildOfContent.getRootView().getHeight();
			int heightDifference = rootViewHeight - usableHeightNow;
			// The content shrinks only when more than a quarter of the root is lost. With root
			// 1920 the threshold is 480: a difference of 860 shrinks the content, while 120 keeps
			// the full height.
			if (heightDifference > (rootViewHeight / 4)) {
				frameLayoutParams.height = rootViewHeight - heightDifference;
			} else {
				frameLayoutParams.height = rootViewHeight;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	private void dismissDialogFunc() {
	}

	public void doMyBack(View v) {
		// Out links go back in page history, but two presses within 300 ms finish the page. The
		// first press always goes back, since lastBackTime starts at 0; a press 200 ms later has
		// delta 200 and finishes.
		if (isOutLink) {
			long current = System.currentTimeMillis();
			long delta = current - lastBackTime;
			lastBackTime = current;
			if (delta > 300 && mH5View != null && mH5View.canGoBack()) {
				mH5View.goBack();
				return;
			}
		} else {
			if (!TextUtils.isEmpty(keybackDlFunc)) {
				// A "noback." hook swallows the press and is kept, so back stays blocked until the
				// page changes it.
				if (keybackDlFunc.startsWith("noback.")) {
					return;
				} else {
					mH5View.loadJavascript(keybackDlFunc);
				}

				// Hooks are one-shot: after running once, the next back press falls through to the
				// other hook or finishes.
				keybackDlFunc = null;
				return;
			} else if (!TextUtils.isEmpty(keybackFunc)) {
				mH5View.loadJavascript(keybackFunc);
				keybackFunc = null;
				return;
			}
		}

		finish();
	}

	public void doMyClosePage(View v) {
		finish();
	}

	public void doMyRightClick(View v) {
		if (null == mH5View) {
			return;
		}
		// Tells the page that the header's right button was tapped; the page decides what it does.
		mH5View.loadJavascript("syncPageContent('onRightBtnTap')");
	}

	@Override
	public void callPageFunc(String func, String params, boolean hasJson) {
		super.callPageFunc(func, params, hasJson);
		if (null == mH5View) {
			return;
		}
		if (StringUtil.isBlank(func)) {
			return;
		}
		if (StringUtil.isBlank(params)) {
			params = "";
		}

		// With hasJson the params are inserted raw as a JS value, or null when blank; otherwise
		// they are quoted. For example, func a with {"x":1} gives syncPageContent('a',{"x":1}) or
		// syncPageContent('a','{"x":1}').
		if (hasJson) {
			if (TextUtils.isEmpty(params)) {
				mH5View.loadJavascript("syncPageContent('" + func + "',null)");
				return;
			} else {
				mH5View.loadJavascript("syncPageContent('" + func + "'," + params + ")");
			}
		} else {
			mH5View.loadJavascript("syncPageContent('" + func + "','" + params + "')");
		}
	}

	@Override
	public void doMyWxLogin(final boolean checkAgreement, String wxAppid) {
		super.doMyWxLogin(checkAgreement, wxAppid);
		// Guards against a second login while one is pending; the flag is cleared by the login
		// broadcast, by message 17 or by a failed launch.
		if (isWxLogining) {
			return;
		} else {
			isWxLogining = true;
		}
		
		// A return of 1 means the login was launched. toString() becomes the auth state that the
		// receiver matches later.
		int result = WxApiManager.getInstance().login(wxAppid, toString());
		if (result != 1) {
			isWxLogining = false;
			JSONObject jsonRes = new JSONObject();
			try {
				jsonRes.put("errCode", result);
				if (wxAppid != null) {
					jsonRes.put("appid", wxAppid);
				}
				// A failed launch is reported with the appid, and a result of 0 also shows a
				// warning toast.
				mH5View.loadJavascript("syncPageContent('wxLoginResult','" + jsonRes.toString() + "')");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result == 0) {
				showWarningInfo("请检查是否安装微信", Toast.LENGTH_LONG);
			}
		} else {
			// Starts the one-second guard handled as message 17.
			mHandler.sendEmptyMessageDelayed(17, 1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always goes through doMyBack and is consumed, so page hooks and out-link
		// history apply to it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doMyBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void netStateChanged() {
		super.netStateChanged();
		if (null != mH5View) {
			mH5View.netStateChanged();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// finish can be reached from several paths, such as closeMyWindow, doMyBack, a redirect or
		// onCreate's early return, so the cleanup is guarded to run once. mHandler may be null
		// when onCreate returned before creating it.
		if (!isFinished) {
			isFinished = true;
			ActivityStack.getInstance().removeActivity(this);

			if (null != mHandler) {
				mHandler.removeMessages(2);
				if (mHandler.hasMessages(16)) {
					mHandler.removeMessages(16);
				}
			}
			
			if (mH5View != null) {
				mH5View.recycle();
			}

			if (null != loadingController) {
				loadingController.dismiss();
			}

			if (null != slowlyProgressBar) {
				slowlyProgressBar.destroy();
				slowlyProgressBar = null;
			}
			// The receiver is unregistered here or in onDestroy, whichever comes first, and
			// nulling it prevents a second attempt.
			if (mReceiver != null) {
				try {
					LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);
					mReceiver = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (null != mH5View) {
			// The page is told about resume and pause through the same syncPageContent channel.
			mH5View.loadJavascript("syncPageContent('onResume')");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != mH5View) {
			mH5View.loadJavascript("syncPageContent('onPause')");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The activity is added to the stack before the network check, so exit(99) also covers
		// this page.
		ActivityStack.getInstance().addActivity(this);

		if (!TycApplication.isNetworkListening) {
			ActivityStack.getInstance().exit(99);
			return;
		}
		setContentView(R.layout.h5_layout);

		Intent intent;
		boolean showHeader = true;
		boolean isOutLink = false;
		boolean pullDownEnabled = false;
		boolean syncLogin = false;
		String url = "";
		String title = "";

		if ((intent = getIntent()) != null) {
			url = intent.getStringExtra("url");
			showHeader = intent.getBooleanExtra("showHeader", true);
			receFlag = intent.getStringExtra("receFlag");
			title = intent.getStringExtra("title");
			pullDownEnabled = intent.getBooleanExtra("pullDownEnabled", false);
			isOutLink = intent.getBooleanExtra("isOut", false);
			btnMode = intent.getIntExtra("btnMode", 0);
			titleMode = intent.getIntExtra("titleMode", 0);
			fromTabbar = intent.getBooleanExtra("fromTabbar", false);
			syncLogin = intent.getBooleanExtra("syncLogin", false);
		}

		// The local isOutLink shadows the field, so the field is copied here before initViews
		// reads it.
		this.isOutLink = isOutLink;
		if (isOutLink) {
			outTitle = title;
		}

		// Without a url there is nothing to show, so the page finishes before any views, handler
		// or receiver exist.
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		initViews();
		myH5Content = findViewById(R.id.myH5Content);

		// On Lollipop and later the header is padded by the status bar height, the page is made
		// full screen, and the keyboard resize is installed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (showHeader) {
				int statusBarHeight = TycApplication.statusBarHeight;
				myHeader.setPadding(0, statusBarHeight, 0, 0);
			}

			fullScreenMyPage(false, true, false);
			assistActivity(this);
		}

		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		if (showHeader) {
			myHeader.setVisibility(View.VISIBLE);
		}
		// The handler must exist before the page loads, because the listener's error callback
		// posts to it.
		mHandler = new MyHandler(new WeakReference<LdH5Activity>(this));
		View loadingPage = findViewById(R.id.myLoadingPage);
		String pageUrl = url;
		// Out links hide the loading page and create no LoadingController, so closePageLoading and
		// finish skip it.
		if (isOutLink) {
			loadingPage.setVisibility(View.GONE);
		} else {
			loadingController = new LoadingController(loadingPage, this);
			loadingController.showLoading();

			if (!url.startsWith("http")) {
				pageUrl = UrlBuilder.buildUrl(url);
			}
		}

		mH5View = (H5View) findViewById(R.id.myH5View);
		if (!this.isOutLink) {
			mH5View.setJsInterface(new H5Interface());
		}
		mH5View.setH5ViewListener(h5ViewListener);
		mH5View.setFullScreen(!showHeader);
		// With syncLogin the real page is not loaded here: a small script stores the login value
		// and then calls openLdLocal, so the page loads through openLocalPage using the raw url.
		if (syncLogin) {
			syncLoginFunc(url, showHeader, title, pullDownEnabled);
		} else {
			mH5View.loadUrl(pageUrl, pullDownEnabled);
		}
		
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(AppConstants.actionCloseResult);
		myFilter.addAction(AppConstants.actionWeixinLogin);
		myFilter.addAction(AppConstants.actionTpResult);
		myFilter.addAction(AppConstants.actionWeixinShare);
		mReceiver = new MyBroadcastReceiver(new WeakReference<LdH5Activity>(this));
		// Registered last, so the early returns above leave mReceiver null and finish skips
		// unregistering it.
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(mReceiver, myFilter);
	}

	private void syncLoginFunc(String url, boolean showHeader, String title, boolean pullDownEnabled) {
		// Packs the launch parameters into JSON, for example
		// {"url":"...","showHeader":true,"pullDownEnabled":false}, with the title added only when
		// present.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("url", url);
			jsonObject.put("showHeader", showHeader);
			if (!TextUtils.isEmpty(title)) {
				jsonObject.put("title", title);
			}
			jsonObject.put("pullDownEnabled", pullDownEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String localStorage = "if(window.localStorage){window.localStorage.setItem('l7Q10R2ZB8IL6TCQG_USER','" + TycApplication.prvSign + "');}";
		String local = "window.androidLdApi.openLdLocal(JSON.stringify(" + jsonObject.toString() + "));";
		// The inline script needs the androidLdApi bridge, which onCreate registers only for
		// in-app pages.
		mH5View.loadData("<script>" + localStorage + local + "</script>");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver if finish() did not already do so, for example when the system
		// destroys the activity.
		if (mReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);
				mReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the picker, camera and clipper request codes reach uploadAvatar; other results are
		// left to the base class.
		if (requestCode == 101 || requestCode == 102 || requestCode == 103 || requestCode == 201 || requestCode == 202) {
			uploadAvatar(requestCode, resultCode, data);
		}
	}
}
