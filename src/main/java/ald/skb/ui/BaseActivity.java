/*
 * Base class for every page. It registers with ActivityStack on create and unregisters on destroy.
 * It also handles runtime permission requests with one listener per request code, a single
 * reusable loading dialog, warning toasts, status-bar flags, and the actions a web page can
 * trigger. Subclasses override callPageFunc, doMyWxLogin and netStateChanged. The payment,
 * download and login helpers here report outcomes through callPageFunc, which does nothing in this
 * base class. Status-bar style changes and QQ share re-post themselves to the UI thread when
 * called from another thread.
 */
package ald.skb.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;
import com.pay.paytypelibrary.OrderInfo;


import org.json.JSONException;
import org.json.JSONObject;

import ald.skb.service.LdOutterService;
import app.common.ActivityStack;
import app.common.AppConstants;
import app.common.UpdateHelper;
import app.dialog.LoadingDialog;
import app.dialog.WarningToast;
import app.share.QqShare;
import app.wxshare.WxApiManager;
import bank.image.task.ImageTaskStarter;

/**
 * 所有页面的基类：运行时权限、加载框、提示、状态栏，以及H5桥接共用的功能
 * （剪贴板、短信、打开其他应用、微信/QQ分享、微信/杉德支付、分享图、下载、新窗口、登录）。
 */
public class BaseActivity extends Activity {

	/** 请求码：相册（读取图片） */
	public static final int REQUEST_ALBUM = 351;
	/** 请求码：相机 */
	public static final int REQUEST_CAMERA = 352;

	/** 9 表示本页面去了第三方应用（微信支付、小程序），回到前台时由TycApplication记录 */
	public int thirdBackFlag;
	/** 2 表示由应用自己发起的微信登录，结果经getWxloginResultWithCode交给页面 */
	protected int mLoginType;
	protected boolean isWxLogining;
	/**
	 * Set when a WeChat payment or mini program is launched, and cleared again when the launch
	 * fails.
	 */
	protected boolean isWxPaying;
	/**
	 * Set in onDestroy. showProgressBar and showWarningInfo check it so they never open a window
	 * on a destroyed page.
	 */
	protected boolean isFinished;
	/**
	 * Cleared both by closeProgressBar and by the dialog's own close callback.
	 */
	protected boolean isProgressBarVisible;
	/** 页面是否布局到状态栏下面 */
	protected boolean isFullScreen;

	/**
	 * Created lazily on the first showProgressBar and reused afterwards, so only one loading
	 * dialog exists per page.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Holds a listener from requestPermissions until its result arrives. A second request with the
	 * same code before the result replaces the earlier listener.
	 */
	private SparseArray<PermissionListener> permissionListeners = new SparseArray<PermissionListener>();

	/**
	 * Callback for checkPermissionGranted: onSucceed runs at once when the permissions are already
	 * held; otherwise one of the two methods runs after the user answers.
	 */
	public interface PermissionListener {
		void onSucceed();

		void onFailed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets ActivityStack.exit and netStateChanged reach this page.
		ActivityStack.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the dialog is closed, so UI work queued from background threads can see that
		// the page is gone.
		isFinished = true;
		closeProgressBar();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to QqShare so QQ share callbacks are delivered; subclasses
		// that override this must call super.
		QqShare.onActivityResult(requestCode, resultCode, data);
	}

	/* ================================ 权限 ================================ */

	private String[] getPermissions(int requestCode) {
		if (requestCode == REQUEST_ALBUM) {
			// The image permission is used only when the device and the app's target SDK are both
			// Android 13 or later; otherwise storage read permission is requested.
			boolean mediaImages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
			return new String[] { mediaImages ? Manifest.permission.READ_MEDIA_IMAGES
					: Manifest.permission.READ_EXTERNAL_STORAGE };
		}
		if (requestCode == REQUEST_CAMERA) {
			return new String[] { Manifest.permission.CAMERA };
		}
		// Unknown codes get an empty array, which isAllGranted treats as granted, so the listener
		// succeeds at once.
		return new String[0];
	}

	private boolean isAllGranted(String[] permissions) {
		// Below Android 6 permissions are granted at install time, so there is nothing to check at
		// runtime.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String p : permissions) {
			if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 已有权限时直接回调onSucceed，否则向用户申请，结果在onRequestPermissionsResult中回调
	 */
	public void checkPermissionGranted(int requestCode, PermissionListener listener) {
		String[] permissions = getPermissions(requestCode);
		if (isAllGranted(permissions)) {
			if (listener != null) {
				listener.onSucceed();
			}
			return;
		}
		// Stored before the request so onRequestPermissionsResult can find the listener by its
		// code.
		permissionListeners.put(requestCode, listener);
		requestPermissions(permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionListener listener = permissionListeners.get(requestCode);
		// Removed immediately so a repeated result for the same code cannot call the listener
		// twice.
		permissionListeners.remove(requestCode);
		// An empty result array, as when the request is interrupted, counts as denied.
		boolean granted = grantResults != null && grantResults.length > 0;
		if (granted) {
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
		}
		if (granted) {
			if (listener != null) {
				listener.onSucceed();
			}
		} else {
			// Any code other than the camera code shows the album message.
			showWarningInfo(requestCode == REQUEST_CAMERA ? getString(R.string.act_perm_camera)
					: getString(R.string.act_perm_album), 1);
			if (listener != null) {
				listener.onFailed();
			}
		}
	}

	public boolean isMainLooper() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/* ================================ 加载框、提示 ================================ */

	public void showProgressBar(String text) {
		showProgressBar(text, false);
	}

	/**
	 * @param cancelable 返回键能否关闭
	 */
	public void showProgressBar(String text, boolean cancelable) {
		// Showing a dialog on a finishing or destroyed page would fail, so the call is ignored.
		if (isFinishing() || isFinished) {
			return;
		}
		if (loadingDialog == null) {
			// Keeps the visible flag correct when the dialog reports that it closed itself.
			loadingDialog = new LoadingDialog(this, new LoadingDialog.LoadingCloseListener() {
				@Override
				public void onClose(String content, int type) {
					isProgressBarVisible = false;
				}
			});
		}
		// Empty text falls back to the default loading string.
		loadingDialog.show("", TextUtils.isEmpty(text) ? getString(R.string.act_loading) : text, cancelable);
		isProgressBarVisible = true;
	}

	public void closeProgressBar() {
		if (loadingDialog != null) {
			loadingDialog.close();
		}
		isProgressBarVisible = false;
	}

	/**
	 * @param duration 0 短时，1 长时
	 */
	public void showWarningInfo(String msg, int duration) {
		if (isFinished) {
			return;
		}
		// Callers pass Toast.LENGTH_SHORT or LENGTH_LONG, whose values are 0 and 1, matching the
		// duration codes above.
		new WarningToast(this, 0).showMessage(msg, duration);
	}

	/* ================================ 状态栏 ================================ */

	/**
	 * 页面布局到透明状态栏下面。
	 *
	 * @param immersive    隐藏状态栏（欢迎页）
	 * @param darkFonts    状态栏深色字体
	 * @param hideNavigation 同时隐藏导航栏
	 */
	public void fullScreenMyPage(boolean immersive, boolean darkFonts, boolean hideNavigation) {
		// setStatusBarColor and drawing behind the status bar need Android 5.0, so older versions
		// keep the default bars.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		// LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps the
		// insets steady when bars show or hide.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		if (immersive) {
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else if (darkFonts && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		if (hideNavigation) {
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		// The transparent status-bar color takes effect only when the window draws the system bar
		// backgrounds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().getDecorView().setSystemUiVisibility(flags);
		isFullScreen = true;
	}

	/**
	 * @param showLightFonts true 浅色（白色）状态栏字体，false 深色
	 */
	public void changeStatusBarStyle(final boolean showLightFonts) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// Decor view flags must be changed on the UI thread, so a call from another thread
		// re-posts itself and returns.
		if (!isMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeStatusBarStyle(showLightFonts);
				}
			});
			return;
		}
		View decorView = getWindow().getDecorView();
		// The current flags are read so only the light-status-bar bit changes. For example,
		// LAYOUT_FULLSCREEN|LIGHT_STATUS_BAR with showLightFonts true becomes LAYOUT_FULLSCREEN,
		// keeping the layout set by fullScreenMyPage.
		int flags = decorView.getSystemUiVisibility();
		if (showLightFonts) {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decorView.setSystemUiVisibility(flags);
	}

	/* ================================ 子类覆盖 ================================ */

	/**
	 * 调用页面的syncPageContent(action, param)；基类没有页面
	 */
	public void callPageFunc(String action, String paramJson, boolean rawParam) {
	}

	/**
	 * 记录登录方式；子类发起微信登录
	 *
	 * @param checkAgreement true 为应用自己的登录（用户已同意协议），结果经getWxloginResultWithCode交给页面
	 */
	public void doMyWxLogin(boolean checkAgreement, String appId) {
		// 2 marks the app's own login and 1 any other; getWxloginResultWithCode resets it to 0.
		mLoginType = checkAgreement ? 2 : 1;
	}

	/**
	 * 网络变化（LdNetStateReceiver调用）；子类通知页面
	 */
	public void netStateChanged() {
	}

	/**
	 * 把微信登录得到的code交给页面
	 */
	public void getWxloginResultWithCode(String code, String appid) {
		// Reset before forwarding, so the next login starts with no type recorded.
		mLoginType = 0;
		JSONObject json = new JSONObject();
		try {
			// errCode is always 1 here; a null or empty code is sent as an empty string.
			json.put("errCode", 1);
			json.put("code", TextUtils.isEmpty(code) ? "" : code);
			if (!TextUtils.isEmpty(appid)) {
				json.put("appid", appid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// rawParam true passes the JSON string to the page as is.
		callPageFunc("wxLoginResult", json.toString(), true);
	}

	/* ================================ H5 功能 ================================ */

	public void copyToClipboardFunc(String text) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		}
	}

	public void sendSmsFunc(String phoneNumber) {
		// A null number is sent as an empty recipient, not the text null.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber == null ? "" : phoneNumber)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param packageAndClass 包名，或 包名/类名
	 */
	public void openOtherApp(String packageAndClass) {
		if (TextUtils.isEmpty(packageAndClass)) {
			return;
		}
		Intent intent;
		int slash = packageAndClass.indexOf('/');
		// slash > 0 requires a package before the slash; a leading slash falls through to the
		// launch-intent lookup. For example, "pkg.x/.Main" starts component pkg.x/pkg.x.Main,
		// because a class starting with a dot is prefixed with the package.
		if (slash > 0) {
			String pkg = packageAndClass.substring(0, slash);
			String cls = packageAndClass.substring(slash + 1);
			if (cls.startsWith(".")) {
				cls = pkg + cls;
			}
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(pkg, cls));
		} else {
			// Returns null when the package is not installed or has no launcher activity, which
			// leads to the not-installed warning.
			intent = getPackageManager().getLaunchIntentForPackage(packageAndClass);
		}
		if (intent != null) {
			// NEW_TASK starts the other app in its own task instead of this app's.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached both when no intent could be built and when starting it threw.
		showWarningInfo(getString(R.string.act_app_not_installed), Toast.LENGTH_SHORT);
	}

	public void doMyQQShare(final String params) {
		if (!isMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doMyQQShare(params);
				}
			});
			return;
		}
		// toString() serves as this page's identifier, as in receFlag and sandPayOwner. A result
		// of 0 is reported as QQ not installed.
		if (QqShare.getInstance().share(this, toString(), params) == 0) {
			showWarningInfo(getString(R.string.act_qq_not_installed), Toast.LENGTH_LONG);
		}
	}

	public void doMyWxShare(String params) {
		if (WxApiManager.getInstance().share(this, toString(), params) == 0) {
			showWarningInfo(getString(R.string.act_wx_not_installed), Toast.LENGTH_LONG);
		}
	}

	public void doMyWxPay(String params) {
		// The WeChat package is checked first; if it is missing, the page is told the payment was
		// cancelled.
		if (!UpdateHelper.isPackageInstalled("com.tencent.mm")) {
			showWarningInfo(getString(R.string.act_wx_not_installed), Toast.LENGTH_LONG);
			callPageFunc("onCancelPay", "", false);
			return;
		}
		// Flag and dialog are set before launching. The dialog is cancelable so back can close it
		// while waiting for WeChat.
		isWxPaying = true;
		showProgressBar("", true);
		if (WxApiManager.getInstance().payFromJsonString(params, toString())) {
			// Marks that this page went to a third-party app; TycApplication records it when the
			// app returns to the foreground.
			thirdBackFlag = 9;
		} else {
			// The launch failed: the flag and dialog are undone and the page is told the payment
			// was cancelled.
			isWxPaying = false;
			closeProgressBar();
			callPageFunc("onCancelPay", "", false);
		}
	}

	/**
	 * 杉德支付：按支付JSON {tokenId, wxAppId, ghOriId, pathUrl, miniProgramType} 拉起微信小程序；
	 * 结果经/sdalipayresult链接或小程序回调广播回来
	 */
	public void doMySandPay(String params) {
		OrderInfo orderInfo = new OrderInfo();
		try {
			// Malformed JSON cancels the payment. Missing keys become empty strings, except
			// miniProgramType, which defaults to "0".
			JSONObject json = new JSONObject(params);
			orderInfo.setTokenId(json.optString("tokenId"));
			orderInfo.setWxAppId(json.optString("wxAppId"));
			orderInfo.setGhOriId(json.optString("ghOriId"));
			orderInfo.setPathUrl(json.optString("pathUrl"));
			orderInfo.setMiniProgramType(json.optString("miniProgramType", "0"));
		} catch (Exception e) {
			e.printStackTrace();
			callPageFunc("onCancelPay", "", false);
			return;
		}
		// Owner is set before launching so a result arriving from the mini program can be matched
		// to this page; it is cleared again if the launch fails.
		TycApplication.sandPayOwner = toString();
		boolean started = false;
		try {
			started = WxApiManager.getInstance().launchMiniProgram(orderInfo, toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (started) {
			isWxPaying = true;
			thirdBackFlag = 9;
		} else {
			TycApplication.sandPayOwner = "";
			// The WeChat warning is shown only when the package is missing; other launch failures
			// only report a cancellation.
			if (!UpdateHelper.isPackageInstalled("com.tencent.mm")) {
				showWarningInfo(getString(R.string.act_wx_not_installed), Toast.LENGTH_LONG);
			}
			callPageFunc("onCancelPay", "", false);
		}
	}

	public void showSharePicFunc(String params) {
		ImageTaskStarter.startGeneration(this, params);
	}

	/**
	 * JSON {url, name}：由下载服务下载并安装
	 */
	public void doMyDlsometh(String paramJson) {
		if (TextUtils.isEmpty(paramJson)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(paramJson);
			String url = json.optString("url");
			if (TextUtils.isEmpty(url)) {
				return;
			}
			Intent intent = new Intent(this, LdOutterService.class);
			intent.putExtra("url", url);
			// The name is used only in the service's toast and defaults to the app label.
			intent.putExtra("name", json.optString("name", TycApplication.appLabel));
			// Not silent, so the service shows toasts and opens the install page when done.
			intent.putExtra("isSlient", false);
			startService(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JSON {url, title, showHeader, isOut, pullDownEnabled, btnMode, titleMode, syncLogin}
	 */
	public void openNewPageFunc(String paramJson) {
		if (TextUtils.isEmpty(paramJson)) {
			return;
		}
		try {
			openNewPage(new JSONObject(paramJson), false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openNewPage(JSONObject json, boolean fromTabbar) {
		// Missing keys default to showHeader true, other flags false and modes 0. A missing url
		// opens nothing.
		String url = json.optString("url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(this, LdH5Activity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", json.optString("title"));
		intent.putExtra("showHeader", json.optBoolean("showHeader", true));
		intent.putExtra("isOut", json.optBoolean("isOut", false));
		intent.putExtra("pullDownEnabled", json.optBoolean("pullDownEnabled", false));
		intent.putExtra("btnMode", json.optInt("btnMode", 0));
		intent.putExtra("titleMode", json.optInt("titleMode", 0));
		intent.putExtra("syncLogin", json.optBoolean("syncLogin", false));
		// Tells the new page which page opened it.
		intent.putExtra("receFlag", toString());
		if (fromTabbar) {
			intent.putExtra("fromTabbar", true);
		}
		startActivity(intent);
	}

	/**
	 * 同步底部菜单红点，MainActivity收到广播后更新
	 */
	public void syncLdTabbarDotFunc(String paramJson) {
		Intent intent = new Intent(AppConstants.actionSyncTabBarDot);
		intent.putExtra("param", paramJson);
		// Sent as a local broadcast through the application context, so it stays inside this
		// process.
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
	}

	/**
	 * 打开H5登录页；登录成功后页面关闭时带回fromTabbar
	 */
	public void startOneKeyLogin(boolean fromTabbar) {
		try {
			JSONObject json = new JSONObject();
			// The login page is opened like any new page, with fromTabbar passed through.
			json.put("url", getString(R.string.act_login_url));
			openNewPage(json, fromTabbar);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
