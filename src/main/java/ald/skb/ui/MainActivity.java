/*
 * Runs the app's main screen: a splash image, an optional guide pager, a bottom bar of up to five
 * tabs that each host an H5 page fragment, and the native side of the bridge those pages call.
 * onCreate registers a local broadcast receiver, starts a footer-menu check on a worker thread,
 * and runs the privacy consent step; once consent is given, a timer in mHandler decides when to
 * replace the splash with the home tabs. Worker threads never touch views directly: they post
 * numbered messages to mHandler or use runOnUiThread. Boolean flags shared by those threads and
 * handler steps, such as isIntoHome, isShowWelcome and isMenuInit, keep each startup phase from
 * running twice. Results from payment, login, share and upload flows return to the visible page as
 * syncPageContent JavaScript calls on mH5View.
 */
package ald.skb.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evtavik.frame.FifthFragment;
import cn.evtavik.frame.FourthFragment;
import cn.evtavik.frame.HomeFragment;
import cn.evtavik.frame.SecondFragment;
import cn.evtavik.frame.ThirdFragment;
import cn.evtavik.frame.TyBaseFragment;
import cn.evtavik.view.H5View;

import com.alipay.sdk.app.PayTask;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.common.ActivityStack;
import app.common.AppConstants;
import app.common.CameraHelper;
import app.common.ClipboardHelper;
import app.common.DeviceQuery;
import app.common.DeviceReporter;
import app.common.FileDownloader;
import app.common.FilePart;
import app.common.HttpUtil;
import app.common.ImageUtils;
import app.common.PrefsUtil;
import app.common.StorageUtil;
import app.common.StringUtil;
import app.common.UpdateHelper;
import app.common.UrlBuilder;
import app.dialog.H5PopupDialog;
import app.dialog.PrivacyDialog;
import app.dialog.QrCodeDialog;
import app.dialog.WarningToast;
import app.location.LocationFetcher;
import app.location.LocationInfo;
import app.location.LocationListener;
import app.menu.FooterMenu;
import app.pay.PayResult;
import app.wxshare.WxApiManager;
import app.ui.tool.ChildViewPager;
import app.ui.tool.ItemProvider;
import app.ui.tool.LoopPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the guide pager; reaching the last guide page and dragging past it ends the
 * guide through goHome.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Preferences file that holds isFirstIn, agreePrivacy, the cached footer menu, its expiry and
	 * the per-channel effect id.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	/**
	 * Message code for the Alipay result; it shares mHandler's switch with the small literal codes
	 * below, so it must not reuse one of them.
	 */
	private static final int SDK_PAY_FLAG = 2000;

	private SharedPreferences preferences;
	/**
	 * Read with a default of true and then written false in onCreate before any UI is built, so it
	 * is true only on the first launch after install.
	 */
	private boolean isFirstIn = false;// 引导

	/**
	 * Set in updateWelImg when a downloaded splash is displayed; from then on the polling timer
	 * stops and message 3 ends the splash instead.
	 */
	private boolean isShowWelcome = false;// 是否已经开始展示欢迎画面
	/**
	 * Becomes true in showHomePage; together with isMainPageOk it gates the page's onShow
	 * notification.
	 */
	private boolean isShowHome = false; // 是否已经展示主页，展示了home后，onShow不再做更新
	private boolean isMainPageOk = false; // 主页渲染是否ok
	/**
	 * Back presses are ignored until showHome sets this.
	 */
	private boolean isInitFinished = false;// 主体是否加载完毕，加载过程中不响应返回键

	private ImageView img_welcome, img_welcome_new;
	private View mChildOfContent;

	private boolean isIntoHome = false;// 是否已经进入主页
	private boolean isGoHome = false;// 是否已点引导页的进入按钮
	/**
	 * Set in welcomeAfterUserAllow; the splash polling, download delay and display time are all
	 * measured from it.
	 */
	private long welStartTime; // 欢迎画面开始时间
	private int welTimes = 0;

	private boolean isGuide = false;// 引导页

	private DisplayMetrics dm;
	private ImageView[] dots;
	/**
	 * Four guide bitmap slots; goHome recycles them and nulls the array, so guide views cannot be
	 * built after the guide ends.
	 */
	private Bitmap[] guides = new Bitmap[4];
	private Map<Integer, JSONObject> headerBtnMap;
	private int largeDotGap;
	private int smallDotGap;
	private RelativeLayout mGuideView;
	private ChildViewPager pager; // 滑动控件
	private LoopPagerAdapter adapter;
	private LinearLayout group; // 圆点图片的父控件
	/**
	 * Index of the last guide page, matching the four slots in guides.
	 */
	private int maxIndex = 3;
	private int currentIndex;

	private Resources resources;
	private View main_menu_home, main_menu_second, main_menu_third, main_menu_fourth, main_menu_fifth;
	private View[] menuViewItems; // menu对象数组

	private ImageView menuHomeImageView, menuSecondImageView, menuThirdImageView, menuFourthImageView,
			menuFifthImageView; // menu图片对象
	private TextView menuHomeText, menuSecondText, menuThirdText, menuFourthText, menuFifthText; // menu标题对象
	private TextView headerTitleText;
	private View mainNoticeView;
	private LinearLayout menuCenterView;
	private ImageView menuCenterImgView;
	private TextView menuCenterText;
	private TextView[] menuDots;
	private ImageView[] menuImages; // menu图片数组
	private TextView[] menuTexts; // menu标题数组
	private boolean isMenuInit = false; // menu是否初始化完成
	/**
	 * Starts true and is cleared when a network menu item lacks icon URLs or an icon download
	 * fails; initMenus then falls back to the default two tabs.
	 */
	private boolean isPrepareOk = true; // menu配置是否成功
	private TextView btn_right;
	private View menu_mask;
	private List<FooterMenu> footerMenus; // footerMenu数组，里面是菜单对象
	/**
	 * Currently selected tab. It starts at 0, so the first setTabSelection(0, 0) counts as the
	 * same tab and skips hiding fragments.
	 */
	private int tabIndex; // 菜单选择前的序号
	/**
	 * Written by the menu-check thread just before it posts message 1002, which reads it on the
	 * main thread.
	 */
	private JSONArray menuItems; // footerMenu服务端接口获取的数据
	/**
	 * The loop adapter can ask for any position, so the index is reduced modulo the real count;
	 * with 4 guides, position 6 shows guide 2.
	 */
	private ItemProvider guidePageProvider = new ItemProvider() {
		@Override
		public View instantiateItem(ViewPager container, int index) {
			int realSize = guides.length;
			ImageView realView = null;
			if (container != null && realSize > 0) {
				index %= realSize;
				realView = buildGuideImg(index);
			}
			return realView;
		}
	};
	/**
	 * Dialog held back while the privacy dialog is open; shown only after the user agrees.
	 */
	public H5PopupDialog deferredDialog;
	public boolean isPrivacyDlgShow;

	public HomeFragment homeFragment; // 主页
	public SecondFragment secondFragment;
	public ThirdFragment thirdFragment;
	public FourthFragment fourthFragment;
	public FifthFragment fifthFragment; // 第五个fragment

	private FragmentManager fragmentManager;
	private FrameLayout.LayoutParams frameLayoutParams; // 主布局
	private int usableHeightPrevious; // 布局高度
	private WarningToast exitWarn;// 退出警告

	TyBaseFragment mCurrentFragment; // 当前Fragment
	private int currentPageScrollState = ViewPager.SCROLL_STATE_IDLE;

	/**
	 * JavaScript the page registered to run on the next back press; it is used once and then
	 * cleared, and openLocalPage also clears it.
	 */
	private String keybackFunc;
	private String uploadUrl;// 多图/头像上传URL
	private boolean isInShaking;// 正在中间菜单机械振动中
	private String mFailingUrl; // 当前加载失败url

	private long welTimeOut = 100 * 1000;
	private String newWelUrl = "";
	private Bitmap newBitmap;
	private boolean isMenuChecking; // 菜单是否正在检查
	private boolean showPrivacy; // 是否需要展示隐私

	/**
	 * Height of the centre menu item, computed in initViews from the scaled image, text and
	 * padding.
	 */
	private int menuCenterH = 0;
	/**
	 * True while a downloaded splash image is loading; it keeps the polling timer waiting, up to
	 * waitTimeout.
	 */
	private boolean isInLoadWelImg = false;
	/**
	 * Longest time, in ms after welStartTime, that the splash timer waits for menus, the main page
	 * and the splash download.
	 */
	private long waitTimeout = 1500;
	private LocationInfo lastLocation;
	private String effectName; // 效果名称

	private H5View mH5View;

	/**
	 * Main-thread handler; worker threads post these codes so that every view change happens on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Polls every 300 ms until menus are built, the main page has loaded and no splash
			// download is pending, but never past waitTimeout. For example, a check at 1400 ms
			// that is still waiting reschedules itself, and the check at 1700 ms calls showHome
			// anyway.
			case 2: // 欢迎画面计时
				// A downloaded splash is on screen, and message 3 ends it.
				if (isShowWelcome) {
					return;
				}
				long pastTime = System.currentTimeMillis() - welStartTime;
				if ((!isMenuInit || !isMainPageOk || isInLoadWelImg) && pastTime < waitTimeout) {
					sendEmptyMessageDelayed(2, 300);
					return;
				}
				showHome();
				break;

			// Sent by updateWelImg once the downloaded splash has been shown for its computed
			// time.
			case 3: // 新欢迎图展示结束
				showHome();
				break;

			// arg1 carries a notice count; any positive value shows the notice view.
			case 14:
				if (mainNoticeView == null) {
					return;
				}
				if (msg.arg1 > 0) {
					mainNoticeView.setVisibility(View.VISIBLE);
				} else {
					mainNoticeView.setVisibility(View.GONE);
				}
				break;

			// Sent 1.5 s after a version check that found no newer version.
			case 301: {
				closeProgressBar();
				showWarningInfo("您的版本已经是最新的,无需升级", Toast.LENGTH_SHORT);
			}
				break;

			case 10:
				showProgressBar(msg.obj != null ? msg.obj.toString() : "");
				break;

			case 12:
				showProgressBar(msg.obj != null ? msg.obj.toString() : "", true);
				break;

			case 11:
				closeProgressBar();
				break;

			// Posted 1 s after a WeChat login starts; it closes the progress bar only if no login
			// result has arrived in the meantime.
			case 17: // 微信登录等待结束
				if (!isWxLogining) {
					return;
				}
				isWxLogining = false;
				closeProgressBar();
				break;

			case 302:
				closeProgressBar();
				showWarningInfo("版本信息获取失败", Toast.LENGTH_SHORT);
				break;

			// Status "9000" is reported to the page as aliPayResult and "6001" as onCancelPay; any
			// other status only closes the progress bar.
			case SDK_PAY_FLAG: // 支付宝回调
				closeProgressBar();
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {// 支付成功
					JSONObject json = new JSONObject();
					try {
						json.put("result", 0);
						if (mH5View != null) {
							mH5View.loadJavascript("syncPageContent('aliPayResult','" + json.toString() + "')");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (TextUtils.equals(resultStatus, "6001")) {// 未支付
					if (mH5View != null) {
						mH5View.loadJavascript("syncPageContent('onCancelPay')");
					}
				}
				break;
			// Re-checks menus without a location, unless a check has already started, and reports
			// the device.
			case 13:
				if (isMenuChecking) {
					return;
				}
				checkFooterMenus(null);
				DeviceReporter.reportDevice();
				break;

			/*
			 * welcome图片加载成功消息
			 */
			case 1000:
				updateWelImg();
				break;

			// Fallback sent 1 s after a location request, using whatever lastLocation holds.
			// Because isMenuChecking is never cleared in this class, whichever of this message and
			// the location callback comes first does the check.
			case 1001:
				checkFooterMenus(lastLocation);
				break;

			// 1002 means the server returned menu data; 1003 makes prepareMenuInfo fall back to
			// the cached menu.
			case 1002:
				prepareMenuInfo(menuItems, true);
				break;

			case 1003:
				prepareMenuInfo(null, false);
				break;
			}
		}
	};

	/**
	 * Each branch first checks that the broadcast belongs to this instance by comparing toString()
	 * with an owner value stored when the flow began, so results from flows started by another
	 * instance are ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String receFlag = intent.getStringExtra("receFlag");
			boolean fromTabbar = intent.getBooleanExtra("fromTabbar", false);

			if (action.equalsIgnoreCase(AppConstants.actionCloseResult)) {
				// The sender echoes this activity's toString() in receFlag.
				if (!MainActivity.this.toString().equals(receFlag)) {
					return;
				}
				// 获取action
				try {
					String method = intent.getStringExtra("method");
					if (!TextUtils.isEmpty(method)) {
						// A login success reported from the tab bar opens the farm page with
						// syncLogin instead of running the method in the page.
						if (fromTabbar && method.contains("loginSuccessed")) {
							goToFarmPage(true);
							return;
						}
						if (mH5View != null) {
							mH5View.loadJavascript(method);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(AppConstants.actionWeixinLogin)) { // 微信登录结果回调
				// WxApiManager.login stores the caller's toString() as the auth state; see
				// doMyWxLogin.
				if (!MainActivity.this.toString().equals(WxApiManager.getInstance().getAuthState())) {
					return;
				}
				isWxLogining = false;
				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				String appid = intent.getStringExtra("appid");
				// For login type 2 the code is exchanged natively, and only when errCode is 1;
				// every other type forwards the raw result to the page.
				if (mLoginType == 2) {
					if (errCode == 1) {
						getWxloginResultWithCode(code, appid);
					}
					return;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("errCode", errCode);
					json.put("code", TextUtils.isEmpty(code) ? "" : code);
					if (!TextUtils.isEmpty(appid)) {
						json.put("appid", appid);
					}
					if (mH5View != null) {
						// The JSON is passed as an object literal here, while the pay and share
						// results below are passed as quoted strings.
						mH5View.loadJavascript("syncPageContent('wxLoginResult'," + json.toString() + ")");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (action.equals(AppConstants.actionTpResult)) { // 微信支付结果回调或者杉德结果回调
				// Reset for every third-party pay result, including unknown pay types.
				thirdBackFlag = 0;
				String payType = intent.getStringExtra("payType");
				// Result 0 reports wxPayResult and -1 reports onCancelPay; other values only close
				// the progress bar.
				if ("weixin".equals(payType)) { // 微信回调
					if (!MainActivity.this.toString().equals(WxApiManager.getInstance().getAuthState())) {
						return;
					}
					isWxPaying = false;
					closeProgressBar();
					int result = intent.getIntExtra("result", -1);
					JSONObject json = new JSONObject();
					try {
						if (result == 0) {
							json.put("result", result);
							if (mH5View != null) {
								mH5View.loadJavascript("syncPageContent('wxPayResult','" + json.toString() + "')");
							}
						} else if (result == -1) {
							if (mH5View != null) {
								mH5View.loadJavascript("syncPageContent('onCancelPay')");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("sand".equals(payType)) { // 杉德回调
					// The owner of a "sand" payment is kept in TycApplication.sandPayOwner.
					if (!MainActivity.this.toString().equals(TycApplication.sandPayOwner)) {
						return;
					}
					isWxPaying = false;
					closeProgressBar();
					int result = intent.getIntExtra("result", -1);
					JSONObject json = new JSONObject();
					try {
						if (result == 0) {
							json.put("result", result);
							if (mH5View != null) {
								mH5View.loadJavascript("syncPageContent('thirdPayResult','" + json.toString() + "')");
							}
						} else if (result == -1) {
							if (mH5View != null) {
								mH5View.loadJavascript("syncPageContent('onCancelPay')");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Unknown pay types return before the owner is cleared.
					return;
				}
				// Reached after either the weixin or the sand branch handles a result.
				TycApplication.sandPayOwner = "";

			} else if (action.equals(AppConstants.actionWeixinShare)) { // 分享H5结果回调
				if (!MainActivity.this.toString().equals(WxApiManager.getInstance().getAuthState())) {
					return;
				}
				int errCode = intent.getIntExtra("errCode", 0);
				String code = intent.getStringExtra("code");
				JSONObject json = new JSONObject();
				try {
					json.put("errCode", errCode);
					json.put("code", TextUtils.isEmpty(code) ? "" : code);
					if (mH5View != null) {
						// Share result handed to the page as a quoted JSON string.
						mH5View.loadJavascript("syncPageContent('" + "wxShareResult'," + "'" + json.toString() + "')");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(AppConstants.actionSyncTabBarDot)) {
				onDealSyncTabbarDot(intent.getStringExtra("param"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStack.mainActivity = this;
		// Without the application-level network listener, the whole activity stack exits with code
		// 99 and none of the setup below runs.
		if (!TycApplication.isNetworkListening) {
			ActivityStack.getInstance().exit(99);
			return;
		}
		setContentView(R.layout.main_activity);
		fullScreenMyPage(true, true, true);
		initStatusBarHeight();

		// In full-screen mode the content is resized by hand when the soft keyboard changes the
		// visible area.
		if (isFullScreen) {
			assistActivity(this);
		}

		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		fragmentManager = getFragmentManager();
		resources = getResources();
		img_welcome = (ImageView) findViewById(R.id.img_welcome);
		img_welcome_new = (ImageView) findViewById(R.id.img_welcome_new);
		headerBtnMap = new HashMap<Integer, JSONObject>();

		// 引导页
		mGuideView = (RelativeLayout) findViewById(R.id.my_guide);
		pager = (ChildViewPager) findViewById(R.id.guideViewPager);
		group = (LinearLayout) findViewById(R.id.guidePointGroup);
		dm = getResources().getDisplayMetrics();
		// dip2px reads the resources field, so resources has to be assigned first.
		largeDotGap = dip2px(10);
		smallDotGap = dip2px(6);

		// The flag is saved as false right away, so a relaunch after a crash on the first run is
		// no longer treated as the first launch.
		preferences.edit().putBoolean("isFirstIn", false).commit();

		// Views are looked up before welcome() sets the splash image and the menu check starts.
		initViews();
		initMainPage();

		welcome();

		// Drops the window background once the layout covers the screen.
		getWindow().setBackgroundDrawable(null);
	}

	@SuppressWarnings("static-access")
	private void initMainPage() {
		// The exit toast is created once and reused for the press-back-twice check in
		// toKeyEventBack.
		if (exitWarn == null) {
			exitWarn = new WarningToast(this, 1);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.actionCloseResult);
		filter.addAction(AppConstants.actionWeixinLogin);
		filter.addAction(AppConstants.actionTpResult);
		filter.addAction(AppConstants.actionWeixinShare);
		filter.addAction(AppConstants.actionSyncTabBarDot);
		// Registered on the application-wide LocalBroadcastManager; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(TycApplication.getInstance()).registerReceiver(mReceiver, filter);
	}

	/**
	 * 读取效果ID并检查隐私政策
	 */
	private void checkEffect() {
		// On the first launch nothing is stored yet, so the effect id is not loaded, and the
		// privacy check is posted to the decor view so its dialog opens only after the window is
		// attached.
		if (isFirstIn) {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					checkUserPrivacy();
				}
			});
			return;
		}
		// The effect id is stored per channel under "effectId_" plus the channel id.
		TycApplication.effectId = preferences.getString("effectId_" + TycApplication.channelId, "");
		checkUserPrivacy();
	}

	/**
	 * 检查菜单信息
	 */
	private synchronized void checkFooterMenus(LocationInfo loc) {
		/*
		 * 可能短期内多次调用，这里需要先检查是否正在处理
		 */
		if (isMenuChecking) {
			return;
		}
		isMenuChecking = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlStr = UrlBuilder.getBaseUrl() + "iploc/checkMenus?vncode=" + TycApplication.versionCode
						+ "&channel=" + TycApplication.channelId;
				urlStr += "&pkg=" + TycApplication.packageName;
				urlStr += DeviceQuery.buildDeviceQuery();
				urlStr += "&sdkint=" + Build.VERSION.SDK_INT;
				if (loc != null) {
					urlStr += loc.buildQuery();
				}
				if (!TextUtils.isEmpty(TycApplication.prvSign)) {
					urlStr += "&prv_sign=" + StringUtil.encodeUrl(TycApplication.prvSign);
				}
				String content = HttpUtil.httpGet(urlStr);
				if (!TextUtils.isEmpty(content)) {
					try {
						JSONObject object = new JSONObject(content);
						showPrivacy = object.optBoolean("showPrivacy", false);
						JSONArray items = null;
						// When status is false the menus are cached as an empty string, so a later
						// offline start finds no cached menu.
						if (object.optBoolean("status")) {
							items = object.optJSONArray("menus");
						}
						menuItems = items;
						SharedPreferences.Editor prefEditor = preferences.edit();
						prefEditor.putString("menuItems", items == null ? "" : items.toString());
						prefEditor.putLong("menuEndTime", object.optLong("endTime", 0));
						// Stored as channel plus ":YES" or ":NO", so prepareMenuInfo can ignore a
						// value saved under another channel.
						prefEditor.putString("showPrivacy",
								TycApplication.channelId + ":" + (showPrivacy ? "YES" : "NO"));
						prefEditor.commit();

						// optString gives "" when welImgUrl is absent, and loadNewWel then does
						// nothing.
						newWelUrl = object.optString("welImgUrl");

						mHandler.sendEmptyMessage(1002);

						loadNewWel();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				mHandler.sendEmptyMessage(1003);
			}
		}).start();
	}

	private void checkFooterMenusFunc() {
		// A saved location older than 24 hours is stale; one saved 25 h ago is 90000 s old, which
		// is at least 86400, so a fresh one is requested.
		lastLocation = PrefsUtil.loadLocation(TycApplication.getInstance());
		boolean isOverdue = false;
		if (lastLocation != null) {
			isOverdue = (System.currentTimeMillis() - lastLocation.getTimestamp()) / 1000 >= 24 * 60 * 60;
		}
		TycApplication.location = lastLocation;
		if (lastLocation == null || isOverdue) {
			// If the location request is slow, the menu check still runs 1 s later with the old or
			// null location.
			mHandler.sendEmptyMessageDelayed(1001, 1000);
			LocationFetcher.requestLocation(null, new LocationListener() {

				@Override
				public void onReceiveLocation(LocationInfo loc) {
					if (loc != null) {
						lastLocation = loc;
						TycApplication.location = lastLocation;
						PrefsUtil.saveLocation(TycApplication.getInstance(), loc);
					}
					checkFooterMenus(lastLocation);
				}
			});
		} else {
			checkFooterMenus(lastLocation);
		}
	}

	/**
	 * 检查IP位置信息
	 */
	private void checkIpLocation() {
		lastLocation = PrefsUtil.loadLocation(TycApplication.getInstance());
		boolean isOverdue = false;
		if (lastLocation != null) {
			isOverdue = (System.currentTimeMillis() - lastLocation.getTimestamp()) / 1000 >= 24 * 60 * 60;
		}
		TycApplication.location = lastLocation;
		if (lastLocation == null || isOverdue) {
			LocationFetcher.requestLocation(null, new LocationListener() {

				@Override
				public void onReceiveLocation(LocationInfo loc) {
					if (loc != null) {
						lastLocation = loc;
						TycApplication.location = lastLocation;
						PrefsUtil.saveLocation(TycApplication.getInstance(), loc);
					}
				}
			});
		}
	}

	private void checkUserPrivacy() {
		// Channels for which isValidCode is true always require the privacy dialog.
		if (PrefsUtil.isValidCode(TycApplication.channelId)) {
			showPrivacy = true;
		}
		// If consent is needed and not yet stored, the dialog decides: "yes" saves agreement,
		// shows any deferred dialog and continues startup, and any other answer exits the app.
		if (showPrivacy && !preferences.getBoolean("agreePrivacy", false)) {
			isPrivacyDlgShow = true;
			new PrivacyDialog(MainActivity.this, new PrivacyDialog.OnCloseListener() {

				@Override
				public void onClose(String data, int buttonIndex) {
					isPrivacyDlgShow = false;
					if ("yes".equals(data)) {
						preferences.edit().putBoolean("agreePrivacy", true).commit();
						if (deferredDialog != null) {
							deferredDialog.showDeferred();
							deferredDialog = null;
						}
						welcomeAfterUserAllow();
					} else {
						ActivityStack.getInstance().exit(0);
					}
				}
			}).show(0);
		} else {
			welcomeAfterUserAllow();
		}
	}

	private void checkVersionFunc(String loadingStr) {
		showProgressBar(loadingStr);
		UpdateHelper.runCallback(true, false, new UpdateHelper.Callback() {

			@Override
			public void onCallback(boolean isChecked, int newState) {
				// Checked with state 0 reports the up-to-date message after 1.5 s; checked with
				// another state just closes the bar; an unchecked result reports failure.
				if (isChecked && newState == 0) {
					mHandler.sendEmptyMessageDelayed(301, 1500);
				} else {
					mHandler.sendEmptyMessage(isChecked ? 11 : 302);
				}
			}
		});
	}

	/**
	 * Asks the server for a welcome image; only a response with showGuide set supplies welUrl and
	 * starts loadNewWel.
	 */
	private void checkWelcome() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlStr = UrlBuilder.getBaseUrl() + "iploc/checkWelcome?vncode=" + TycApplication.versionCode
						+ "&channel=" + TycApplication.channelId;
				urlStr += "&pkg=" + TycApplication.packageName;
				urlStr += DeviceQuery.buildDeviceQuery();
				urlStr += "&sdkint=" + Build.VERSION.SDK_INT;
				if (!TextUtils.isEmpty(TycApplication.prvSign)) {
					urlStr += "&prv_sign=" + StringUtil.encodeUrl(TycApplication.prvSign);
				}
				String content = HttpUtil.httpGet(urlStr);
				if (!TextUtils.isEmpty(content)) {
					try {
						JSONObject object = new JSONObject(content);
						if (object.optBoolean("showGuide")) {
							newWelUrl = object.optString("welUrl");
							loadNewWel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Every tab label gets the unselected colour and its unselected icon, and the header's right
	 * button is hidden; the caller then marks the new tab.
	 */
	private void clearCurrSelection() {
		int color = resources.getColor(R.color.menu_tab_unselected);
		menuHomeText.setTextColor(color);
		menuSecondText.setTextColor(color);
		menuThirdText.setTextColor(color);
		menuFourthText.setTextColor(color);
		menuFifthText.setTextColor(color);

		resetMenuIcon();
		btn_right.setVisibility(View.GONE);
	}

	/**
	 * The visible frame shrinks when the soft keyboard is open, so this returns the height left
	 * for content.
	 */
	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}

	/**
	 * 裁剪图片操作
	 */
	private void cropPictureZoom(int requestCode, String photoPath) {

		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.dirPhotoCache);
			// 判断是否创建文件夹
			if (!file.exists()) {
				file.mkdirs();
			}

			Intent intent = new Intent(MainActivity.this, LdClipPicActivity.class);
			intent.putExtra("photoTempPath", photoPath);
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Watches every layout pass of the content's first child so its height can follow the
	 * keyboard; the layout params are kept for possiblyResizeChildOfContent.
	 */
	private void assistActivity(Activity activity) {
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

	/**
	 * White rectangle under the centred welcome image, both filling the whole bounds.
	 */
	private Drawable buildDefDrawable() {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(resources.getColor(R.color.font_white));
		BitmapDrawable welDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.welcome, null);
		welDrawable.setGravity(Gravity.CENTER);

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { shape, welDrawable });
		layerDrawable.setLayerInset(1, 0, 0, 0, 0);
		return layerDrawable;
	}

	/**
	 * Returns null for an index past maxIndex; otherwise a full-size, centre-cropped view of that
	 * guide bitmap, left empty if the slot holds none.
	 */
	private ImageView buildGuideImg(int index) {
		ImageView iv = null;
		if (index <= maxIndex) {
			/*
			 * 只加载引导图
			 */
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			iv = new ImageView(this);
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bmp = guides[index];
			if (bmp != null) {
				iv.setImageBitmap(bmp);
				guides[index] = bmp;
			}
		}
		return iv;
	}

	// 切换到下一屏
	private void goHome() {
		// Checked again inside the lock, so two back presses or swipes at the same moment leave
		// the guide only once.
		if (isGoHome) {
			return;
		}
		synchronized (MainActivity.class) {
			if (isGoHome) {
				return;
			}
			isGoHome = true;
			isGuide = false;
			setGuided();
			adapter.notifyDataSetChanged();
			pager.destroyDrawingCache();
			mGuideView.setVisibility(View.GONE);
			mGuideView.removeAllViews();
			showHomePage();
			try {
				// Recycles the guide bitmaps and drops the array after the guide is hidden, since
				// no guide page is shown again.
				for (Bitmap b : guides) {
					if (b != null)
						b.recycle();
				}
				guides = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void hideFragments(FragmentTransaction ft, boolean sameTab) {
		// Re-selecting the visible tab keeps it shown rather than hiding and showing it again.
		if (sameTab) {
			return;
		}
		if (homeFragment != null && !homeFragment.isHidden()) {
			ft.hide(homeFragment);
		}
		if (secondFragment != null && !secondFragment.isHidden()) {
			ft.hide(secondFragment);
		}
		if (thirdFragment != null && !thirdFragment.isHidden()) {
			ft.hide(thirdFragment);
		}
		if (fourthFragment != null && !fourthFragment.isHidden()) {
			ft.hide(fourthFragment);
		} 
		if (fifthFragment != null && !fifthFragment.isHidden()) {
			ft.hide(fifthFragment);
		}
	}

	private void initDots() {
		// Depends on guides still being set, that is, on running before goHome.
		dots = new ImageView[guides.length];
	}

	private void initGuideViews() {
		adapter = new LoopPagerAdapter(guidePageProvider, guides.length);
		pager.setIntercept(false);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
	}

	private void initMenuDots() {
		// Sizes are scaled from a 375-wide design. On a 1080-wide screen: dotSize is 9.5*1080/375
		// = 27.36, so 27; badgeSize is 17*1080/375 in integer maths, 48; textSize is 36;
		// badgeLeftMargin is -7560/750, which truncates to -10.
		int dotSize = BigDecimal.valueOf(9.5 * TycApplication.screenWidth / 375).intValue();
		int topMargin = 4 * TycApplication.screenWidth / 375;
		int leftMargin = -1 * TycApplication.screenWidth / 375;

		int badgeSize = BigDecimal.valueOf(17 * TycApplication.screenWidth / 375).intValue();
		int badgeTopMargin = 3 * TycApplication.screenWidth / 375;
		int badgeLeftMargin = -7 * TycApplication.screenWidth / 750;
		int textSize = BigDecimal.valueOf(12.5 * TycApplication.screenWidth / 375).intValue();
		int padding = 5 * TycApplication.screenWidth / 375;

		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(dotSize);
		shape.setColor(resources.getColor(R.color.ld_tabbar_dot));

		int menuCount = footerMenus != null ? footerMenus.size() : 0;
		int i = 0;
		for (TextView dot : menuDots) {
			// Only a tab whose code is "funbag" gets a numeric badge; every other dot stays a
			// small plain dot.
			boolean hasNum = i < menuCount && "funbag".equals(footerMenus.get(i).getCode());
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dot.getLayoutParams();
			params.width = hasNum ? RelativeLayout.LayoutParams.WRAP_CONTENT : dotSize;
			params.height = hasNum ? badgeSize : dotSize;
			params.topMargin = hasNum ? badgeTopMargin : topMargin;
			params.leftMargin = hasNum ? badgeLeftMargin : leftMargin;
			if (hasNum) {
				dot.setPadding(padding, 0, padding, 0);
				dot.setMinWidth(badgeSize);
				dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				dot.setBackground(shape);
			} else {
				dot.setBackgroundResource(R.drawable.ld_tabbar_dot);
			}
			dot.setLayoutParams(params);
			i++;
		}
	}

	/**
	 * 初始化菜单
	 * 
	 * @param menus
	 */
	private void initMenus(List<FooterMenu> menus) {
		if (isMenuInit) {
			return;
		}

		synchronized (MainActivity.class) {
			if (isMenuInit) {
				return;
			}
			if (menus != null && menus.size() > 1) {
				footerMenus = menus;
			} else {
				initMenusOfDef();
			}
			initMenusInfo();
			isMenuInit = true;
		}
	}

	private void initMenusInThread(final List<FooterMenu> menuList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isPrepareOk is read again here, so an icon download that failed on the worker
				// thread still leads to the default tabs.
				initMenus(isPrepareOk ? menuList : null);
			}
		});
	}

	/**
	 * Makes the first footerMenus.size() tab views visible, up to five, and hides the rest. Local
	 * icons come from drawables named after the code; for code "my" these are menu_my1 when
	 * selected and menu_my2 when not.
	 */
	private void initMenusInfo() {
		// 生成 menu对象
		if (footerMenus != null && footerMenus.size() > 0) {
			int menuSize = footerMenus.size();
			for (int i = 0; i < menuViewItems.length; i++) {
				if (i < menuSize) {
					menuViewItems[i].setVisibility(View.VISIBLE);
					FooterMenu menu = footerMenus.get(i);
					int flag = menu.getFlag();
					// 标志位1表示使用网络图标，否则按code取本地资源
					if ((flag & 1) != 1) {
						String icoName = "menu_" + menu.getCode();
						// getIdentifier returns 0 when no drawable has that name.
						int imgId = resources.getIdentifier(icoName + "1", "drawable", TycApplication.packageName);
						int imgIdUns = resources.getIdentifier(icoName + "2", "drawable", TycApplication.packageName);
						menu.setIconRes(imgId);
						menu.setIconUnselRes(imgIdUns);
					}
					setMenuIcon(i, i == 0);
					menuTexts[i].setText(menu.getName() == null ? "" : menu.getName());
				} else {
					menuViewItems[i].setVisibility(View.GONE);
				}
			}
			initMenuDots();
			setTabSelection(0, 0);
		}
		// A second consent point: the menu response may set showPrivacy after checkUserPrivacy
		// already ran, and isPrivacyDlgShow keeps two dialogs from opening.
		if (showPrivacy && !preferences.getBoolean("agreePrivacy", false) && !isPrivacyDlgShow) {
			isPrivacyDlgShow = true;
			new PrivacyDialog(MainActivity.this, new PrivacyDialog.OnCloseListener() {

				@Override
				public void onClose(String data, int buttonIndex) {
					isPrivacyDlgShow = false;
					if ("yes".equals(data)) {
						preferences.edit().putBoolean("agreePrivacy", true).commit();
						if (deferredDialog != null) {
							deferredDialog.showDeferred();
							deferredDialog = null;
						}
					} else {
						ActivityStack.getInstance().exit(0);
					}
				}
			}).show(0);
		} else if (isFirstIn && !isPrivacyDlgShow) {
			preferences.edit().putBoolean("agreePrivacy", true).commit();
		}
	}

	/**
	 * 初始化默认的菜单：首页，我的
	 */
	private void initMenusOfDef() {
		footerMenus = new ArrayList<FooterMenu>();

		footerMenus.add(new FooterMenu(resources.getString(R.string.menu_text_home), "funbox",
				TycApplication.homeTabName + "/index.htm", R.drawable.menu_funbox2,
				R.drawable.menu_funbox1));
		footerMenus.add(new FooterMenu(resources.getString(R.string.menu_text_my), "my",
				TycApplication.homeTabName + "/my.htm", R.drawable.menu_my2, R.drawable.menu_my1));
	}

	private void initViews() {
		// All sizes scale from a 375-wide design. On a 1080-wide screen navH is 48*1080/375 = 138,
		// and the header, footer and menu mask all get that height.
		int navH = 48 * TycApplication.screenWidth / 375;
		View contentHeader = findViewById(R.id.main_header);
		ViewGroup.LayoutParams layoutParams = contentHeader.getLayoutParams();
		layoutParams.height = navH;
		contentHeader.setLayoutParams(layoutParams);

		int padding = 15 * TycApplication.screenWidth / 375;
		btn_right = (TextView) contentHeader.findViewById(R.id.btn_right);
		btn_right.setMinWidth(navH);
		btn_right.setMaxWidth(TycApplication.screenWidth / 3);
		btn_right.setPadding(padding, 0, padding, 0);
		btn_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * TycApplication.screenWidth / 375);

		View mainFooter = findViewById(R.id.main_footer);
		layoutParams = mainFooter.getLayoutParams();
		layoutParams.height = navH;
		mainFooter.setLayoutParams(layoutParams);

		menu_mask = findViewById(R.id.menu_mask);
		layoutParams = menu_mask.getLayoutParams();
		layoutParams.height = navH;
		menu_mask.setLayoutParams(layoutParams);

		// 标题
		headerTitleText = (TextView) findViewById(R.id.main_header_title);
		headerTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * TycApplication.screenWidth / 375);

		// 初始化底部5个tab
		main_menu_home = findViewById(R.id.main_menu_home);
		main_menu_second = findViewById(R.id.main_menu_second);
		main_menu_third = findViewById(R.id.main_menu_third);
		main_menu_fourth = findViewById(R.id.main_menu_fourth);
		main_menu_fifth = findViewById(R.id.main_menu_fifth);
		menuViewItems = new View[] { main_menu_home, main_menu_second, main_menu_third, main_menu_fourth,
				main_menu_fifth };
		menuHomeImageView = (ImageView) findViewById(R.id.menu_image_home);
		menuSecondImageView = (ImageView) findViewById(R.id.menu_image_second);
		menuThirdImageView = (ImageView) findViewById(R.id.menu_image_third);
		menuFourthImageView = (ImageView) findViewById(R.id.menu_image_fourth);
		menuFifthImageView = (ImageView) findViewById(R.id.menu_image_fifth);
		menuHomeText = (TextView) findViewById(R.id.menu_text_home);
		menuSecondText = (TextView) findViewById(R.id.menu_text_second);
		menuThirdText = (TextView) findViewById(R.id.menu_text_third);
		menuFourthText = (TextView) findViewById(R.id.menu_text_fourth);
		menuFifthText = (TextView) findViewById(R.id.menu_text_fifth);
		menuCenterView = (LinearLayout) findViewById(R.id.menu_center);
		menuCenterImgView = (ImageView) findViewById(R.id.menu_center_img);
		menuCenterText = (TextView) findViewById(R.id.menu_center_text);

		int menuIconPadding = 5 * TycApplication.screenWidth / 375;
		int menuIconSize = 22 * TycApplication.screenWidth / 375;
		menuImages = new ImageView[] { menuHomeImageView, menuSecondImageView, menuThirdImageView, menuFourthImageView,
				menuFifthImageView };
		for (ImageView iconView : menuImages) {
			RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
			iconParams.width = menuIconSize;
			iconParams.height = menuIconSize;
			iconParams.bottomMargin = menuIconPadding;
			iconView.setLayoutParams(iconParams);
		}

		int menuTitlePadding = 5 * TycApplication.screenWidth / 375;
		int menuTitleSize = 10 * TycApplication.screenWidth / 375;
		menuTexts = new TextView[] { menuHomeText, menuSecondText, menuThirdText, menuFourthText, menuFifthText };
		for (TextView titleView : menuTexts) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTitleSize);
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
			titleParams.bottomMargin = menuTitlePadding;
			titleView.setLayoutParams(titleParams);
		}

		menuDots = new TextView[] { (TextView) findViewById(R.id.menu_dot_home),
				(TextView) findViewById(R.id.menu_dot_second), (TextView) findViewById(R.id.menu_dot_third),
				(TextView) findViewById(R.id.menu_dot_fourth), (TextView) findViewById(R.id.menu_dot_fifth) };

		// The centre image is 107 of 750 design units wide with a 107:91 aspect ratio; at 1080
		// wide that is 154 and then 154*91/107 = 130.
		int menuCenterW = 107 * TycApplication.screenWidth / 750;
		LinearLayout.LayoutParams mcParams = (LinearLayout.LayoutParams) menuCenterImgView.getLayoutParams();
		int centerImgH = menuCenterW * 91 / 107;
		mcParams.height = centerImgH;
		mcParams.width = menuCenterW;
		mcParams.bottomMargin = menuIconPadding;
		menuCenterImgView.setLayoutParams(mcParams);

		menuCenterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTitleSize);
		LinearLayout.LayoutParams ctParams = (LinearLayout.LayoutParams) menuCenterText.getLayoutParams();
		ctParams.bottomMargin = menuIconPadding;
		menuCenterText.setLayoutParams(ctParams);

		// At 1080 wide this is 130 + 14 + 28 + 14 + 28/5 (5), which is 191.
		this.menuCenterH = centerImgH + menuIconPadding + menuTitleSize + menuIconPadding + 2 * menuIconPadding / 5;
	}

	/**
	 * Downloads and decodes the server's splash image on a worker thread. The result is dropped if
	 * the splash phase has ended; otherwise message 1000 is delivered no earlier than 500 ms after
	 * welStartTime.
	 */
	private void loadNewWel() {
		if (!TextUtils.isEmpty(newWelUrl)) {
			isInLoadWelImg = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					String fileName = FileDownloader.downloadFile(newWelUrl);
					// Clears the loading flag on every early exit, so the splash timer does not
					// keep waiting for it.
					if (TextUtils.isEmpty(fileName) || isShowHome || isShowWelcome) {
						isInLoadWelImg = false;
						return;
					}
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					opts.inSampleSize = 1;
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					// inJustDecodeBounds ends up false, so the call below returns a full RGB_565
					// bitmap.
					opts.inJustDecodeBounds = false;
					opts.inInputShareable = true;
					opts.inPurgeable = true;
					newBitmap = BitmapFactory.decodeFile(fileName, opts);
					if (isIntoHome) {
						isInLoadWelImg = false;
						return;
					}
					// Decoded at 200 ms means a 300 ms delay; at 450 ms only 50 ms remain, which
					// is under 100, so it is sent at once.
					long remainingDelay = 500 - (System.currentTimeMillis() - welStartTime);
					if (remainingDelay >= 100) {
						mHandler.sendEmptyMessageDelayed(1000, remainingDelay);
						return;
					}
					mHandler.sendEmptyMessage(1000);
				}
			}).start();
		}
	}

	/**
	 * Applies the button saved for the current tab by updateHeaderBtn; an empty name hides it, and
	 * a missing or unparsable colour falls back to black.
	 */
	private void modifyRightBtn() {
		JSONObject btnObject = headerBtnMap.get(tabIndex);
		String name = "";
		String color = "";
		if (btnObject != null) {
			name = btnObject.optString("name");
			color = btnObject.optString("color");
		}
		if (TextUtils.isEmpty(name)) {
			btn_right.setVisibility(View.GONE);
			return;
		}
		if (TextUtils.isEmpty(color)) {
			btn_right.setTextColor(resources.getColor(R.color.font_all_black));
		} else {
			try {
				btn_right.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				btn_right.setTextColor(resources.getColor(R.color.font_all_black));
			}
		}
		btn_right.setText(name);
		btn_right.setVisibility(View.VISIBLE);
	}

	/**
	 * Fires onShow only when both the home screen is shown and the first page has loaded;
	 * whichever happens second triggers it, and it may be called from any thread.
	 */
	private void notifyPageShowFunc() {
		if (isShowHome && isMainPageOk) {
			if (isMainLooper()) {
				callPageFunc("onShow", "", false);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callPageFunc("onShow", "", false);
					}
				});
			}
		}
	}

	/**
	 * Updates the dots of the tabs named in the JSON and leaves the others alone; codes with no
	 * tab give -1 and are skipped. An empty parameter hides every dot.
	 */
	private void onDealSyncTabbarDot(String paramJson) {
		if (menuDots == null) {
			return;
		}
		if (!TextUtils.isEmpty(paramJson)) {
			try {
				JSONObject json = new JSONObject(paramJson);
				int visibility;
				if (json.has("funboxNum")) {
					int idx = getTabIndexByCode("funbox", -1);
					if (idx > -1) {
						visibility = json.optInt("funboxNum") > 0 ? View.VISIBLE : View.GONE;
						menuDots[idx].setVisibility(visibility);
					}
				}

				if (json.has("marketNum")) {
					int idx = getTabIndexByCode("market", -1);
					if (idx > -1) {
						visibility = json.optInt("marketNum") > 0 ? View.VISIBLE : View.GONE;
						menuDots[idx].setVisibility(visibility);
					}
				}

				if (json.has("funbagNum")) {
					int num = json.optInt("funbagNum");
					int idx = getTabIndexByCode("funbag", -1);
					if (idx > -1) {
						// The badge shows at most 99; a count of 150 displays "99".
						num = num > 99 ? 99 : num;
						visibility = num > 0 ? View.VISIBLE : View.GONE;
						menuDots[idx].setVisibility(visibility);
						menuDots[idx].setText(String.valueOf(num));
					}
				}

				if (json.has("myNum")) {
					int idx = getTabIndexByCode("my", -1);
					if (idx > -1) {
						visibility = json.optInt("myNum") > 0 ? View.VISIBLE : View.GONE;
						menuDots[idx].setVisibility(visibility);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			for (TextView dot : menuDots) {
				dot.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tells the page which tab was tapped, whether it was already selected, and the page flag.
	 */
	private void onTabClickFunc(boolean sameTab, int pgFlag) {
		if (mH5View != null) {
			mH5View.loadJavascript(
					"syncPageContent('onTabClick'," + (sameTab ? "true" : "false") + "," + pgFlag + ")");
		}
	}

	/**
	 * Opens the album only after BaseActivity grants the album permission; on refusal nothing
	 * happens and no upload starts.
	 */
	private void openAlbumFunc(final int req, final int imgNum) {
		checkPermissionGranted(REQUEST_ALBUM, new BaseActivity.PermissionListener() {

			@Override
			public void onSucceed() {
				Intent intent = new Intent(MainActivity.this, LdAlbumActivity.class);
				intent.putExtra("imgNum", imgNum);
				intent.putExtra("requestCode", req);
				startActivityForResult(intent, req);
			}

			@Override
			public void onFailed() {
			}
		});
	}

	private void openCameraFunc(final int req) {
		checkPermissionGranted(REQUEST_CAMERA, new BaseActivity.PermissionListener() {

			@Override
			public void onSucceed() {
				try {
					// The photo is written under avatarFileName, which uploadAvatar reads back for
					// request 102 or 202.
					CameraHelper.openCamera(MainActivity.this, req, TycApplication.avatarFileName);
				} catch (Exception e) {
					CameraHelper.showToast(getApplicationContext(), "相机无法调用");
				}
			}

			@Override
			public void onFailed() {
			}
		});
	}

	private void openLocalPage(String paramJson) {
		if (TextUtils.isEmpty(paramJson)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(paramJson);
			String url = json.optString("url");
			// Relative paths become full URLs through UrlBuilder; any value starting with "http"
			// is loaded as given.
			if (!url.startsWith("http")) {
				url = UrlBuilder.buildUrl(url);
			}
			if (mH5View != null) {
				mH5View.loadUrl(url, json.optBoolean("pullDownEnabled", false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any pending back-key JavaScript belongs to the old page, so it is cleared even if
		// loading failed.
		keybackFunc = null;
	}

	/**
	 * 从JSON配置中解析对象成FooterMenu对象
	 * 
	 * @param item
	 * @return
	 */
	private FooterMenu parseMenuInfo(JSONObject item) {
		FooterMenu menu = new FooterMenu();
		menu.setCode(item.optString("code"));
		menu.setName(item.optString("name"));
		menu.setUrl(item.optString("url"));
		menu.setIconUrl(item.optString("icon"));
		menu.setIconUnselUrl(item.optString("iconUnsel"));
		menu.setTitle(menu.getName());
		menu.setFlag(item.optInt("flag"));
		return menu;
	}

	/**
	 * Only acts when the visible height changes. With a 1920 root and a 1000 visible frame plus a
	 * 60 status bar, now is 1060 and the content height becomes 1060; after the keyboard closes,
	 * 1860 + 60 = 1920 restores the full 1920.
	 */
	private void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		usableHeightNow += TycApplication.statusBarHeight;
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			if (heightDifference > 0) {
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	/**
	 * 准备菜单信息
	 * 
	 */
	private void prepareMenuInfo(JSONArray items, boolean isNetOk) {
		if (!isNetOk) {
			String menuItemsStr = preferences.getString("menuItems", "");
			long menuEndTime = preferences.getLong("menuEndTime", 0);
			long nowTime = System.currentTimeMillis() / 1000;
			if (!TextUtils.isEmpty(menuItemsStr) && (menuEndTime == 0 || nowTime < menuEndTime)) {
				try {
					items = new JSONArray(menuItemsStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String showPrivacyStr = preferences.getString("showPrivacy", "");
			if (showPrivacyStr == null) {
				showPrivacyStr = "";
			}
			if (showPrivacyStr.startsWith(TycApplication.channelId + ":")) {
				if ((TycApplication.channelId + ":YES").equals(showPrivacyStr)) {
					showPrivacy = true;
				}
			} else if (PrefsUtil.isValidCode(TycApplication.channelId)) {
				showPrivacy = true;
			}
		}
		final List<String> imgUrlList = new ArrayList<String>();
		final List<FooterMenu> menuList = new ArrayList<FooterMenu>();
		// A single-item array is ignored, matching initMenus, which needs more than one menu.
		if (items != null && items.length() > 1) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = null;
				try {
					item = items.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item != null) {
					FooterMenu menu = parseMenuInfo(item);
					int flag = menu.getFlag();
					if ((flag & 1) == 1) {
						if (StringUtil.isBlank(menu.getIconUrl()) || StringUtil.isBlank(menu.getIconUnselUrl())) {
							isPrepareOk = false;
							break;
						}
						imgUrlList.add(menu.getIconUrl());
						imgUrlList.add(menu.getIconUnselUrl());
					} else if (!",funbox,plaza,market,funbag,my,".contains("," + menu.getCode() + ",")) {
						// 非内置菜单需使用网络图标
						if (StringUtil.isBlank(menu.getIconUrl()) || StringUtil.isBlank(menu.getIconUnselUrl())) {
							isPrepareOk = false;
							break;
						}
						flag |= 1;
						imgUrlList.add(menu.getIconUrl());
						imgUrlList.add(menu.getIconUnselUrl());
					}
					menu.setFlag(flag);
					menuList.add(menu);
				}
			}
		}

		if (!isPrepareOk) {
			initMenus(null);
			return;
		}
		// Downloads the queued icons on a worker thread. Each bitmap goes to the first menu whose
		// selected or unselected URL matches, and the first failed download stops the loop.
		if (!imgUrlList.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (String url : imgUrlList) {
						String path = FileDownloader.downloadFile(url);
						if (TextUtils.isEmpty(path)) {
							isPrepareOk = false;
							break;
						}
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						opts.inSampleSize = 1;
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						opts.inJustDecodeBounds = false;
						opts.inInputShareable = true;
						opts.inPurgeable = true;
						Bitmap bmp = BitmapFactory.decodeFile(path, opts);
						for (FooterMenu menu : menuList) {
							if (url.equals(menu.getIconUrl())) {
								menu.setIconBitmap(bmp);
								break;
							}
							if (url.equals(menu.getIconUnselUrl())) {
								menu.setIconUnselBitmap(bmp);
								break;
							}
						}
					}
					// If the splash timer already built menus, these icons are left unused.
					if (!isMenuInit) {
						initMenusInThread(menuList);
					}
				}
			}).start();
		} else {
			initMenus(menuList);
		}
	}

	private void resetMenuIcon() {
		if (footerMenus != null && footerMenus.size() > 0) {
			int menuSize = footerMenus.size();
			for (int i = 0; i < menuImages.length; i++) {
				if (i < menuSize) {
					setMenuIcon(i, false);
				}
			}
		}
	}

	/**
	 * Records the page index for onPageScrollStateChanged; no dot views are updated here.
	 */
	private void setCurrentDot(int position) {
		currentIndex = position;
	}

	private void setGuided() {
	}

	/**
	 * 设置菜单图标
	 * 
	 * @param index
	 * @param isOn
	 */
	private void setMenuIcon(int index, boolean isOn) {
		if (index < footerMenus.size()) {
			FooterMenu menu = footerMenus.get(index);
			int flag = menu.getFlag();
			if ((flag & 1) == 1) {
				menuImages[index].setImageBitmap(isOn ? menu.getIconBitmap() : menu.getIconUnselBitmap());
			} else {
				menuImages[index].setImageResource(isOn ? menu.getIconRes() : menu.getIconUnselRes());
			}
		}
	}

	/**
	 * 设置底部动作
	 *
	 */
	private boolean setTabSelection(int index, int pgFlag) {
		FooterMenu menu = getFooterMenuByTabIndex(index);
		if (menu == null) {
			return false;
		}
		if ("farm".equals(menu.getCode())) {
			return false;
		}
		clearCurrSelection();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		boolean sameTab = tabIndex == index;
		// 切换到其它tab时隐藏掉所有的Fragment
		hideFragments(transaction, sameTab);
		tabIndex = index;
		String homePage = menu.getUrl();
		setMenuIcon(index, true);
		switch (index) {
			case 0:
				menuHomeText.setTextColor(resources.getColor(R.color.menu_tab_selected));
				if (homeFragment == null) {
					homeFragment = new HomeFragment();
					homeFragment.setSiteUrl(homePage);
					transaction.add(R.id.content, homeFragment);
				} else {
					transaction.show(homeFragment);
					homeFragment.checkPageCache(sameTab);
					mH5View = homeFragment.getH5View();
					onTabClickFunc(sameTab, pgFlag);
				}
				mCurrentFragment = homeFragment;
				break;
			case 1:
				menuSecondText.setTextColor(resources.getColor(R.color.menu_tab_selected));
				if (secondFragment == null) {
					secondFragment = new SecondFragment();
					secondFragment.setSiteUrl(homePage);
					transaction.add(R.id.content, secondFragment);
				} else {
					transaction.show(secondFragment);
					secondFragment.checkPageCache(sameTab);
					mH5View = secondFragment.getH5View();
					onTabClickFunc(sameTab, pgFlag);
				}
				mCurrentFragment = secondFragment;
				break;
			case 2:
				menuThirdText.setTextColor(resources.getColor(R.color.menu_tab_selected));
				if (thirdFragment == null) {
					thirdFragment = new ThirdFragment();
					thirdFragment.setSiteUrl(homePage);
					transaction.add(R.id.content, thirdFragment);
				} else {
					transaction.show(thirdFragment);
					thirdFragment.checkPageCache(sameTab);
					mH5View = thirdFragment.getH5View();
					onTabClickFunc(sameTab, pgFlag);
				}
				mCurrentFragment = thirdFragment;
				break;
			case 3:
				menuFourthText.setTextColor(resources.getColor(R.color.menu_tab_selected));
				if (fourthFragment == null) {
					fourthFragment = new FourthFragment();
					fourthFragment.setSiteUrl(homePage);
					transaction.add(R.id.content, fourthFragment);
				} else {
					transaction.show(fourthFragment);
					fourthFragment.checkPageCache(true);
					mH5View = fourthFragment.getH5View();
					onTabClickFunc(sameTab, pgFlag);
				}
				mCurrentFragment = fourthFragment;
				break;
			case 4:
				menuFifthText.setTextColor(resources.getColor(R.color.menu_tab_selected));
				if (fifthFragment == null) {
					fifthFragment = new FifthFragment();
					fifthFragment.setSiteUrl(homePage);
					transaction.add(R.id.content, fifthFragment);
				} else {
					transaction.show(fifthFragment);
					fifthFragment.checkPageCache(true);
					mH5View = fifthFragment.getH5View();
					onTabClickFunc(sameTab, pgFlag);
				}
				mCurrentFragment = fifthFragment;
				break;
		}
		// The right button is refreshed for the new tab before the transaction is committed.
		modifyRightBtn();
		// Allows the commit after the activity's state is saved, when a plain commit would throw,
		// though the change may then be lost.
		transaction.commitAllowingStateLoss();
		return true;
	}

	/**
	 * Scales the image to cover the screen and offsets it with a matrix. A 1080x2400 image on a
	 * 1080x1920 screen is narrower, so it scales by 1, and transH = 1920 - 2400 = -480 aligns its
	 * bottom. A 1440x1920 image is wider, so it scales by 1 and transW = (1080 - 1440)/2 = -180
	 * centres it.
	 */
	private void setWelcomeImgBitmap(Bitmap bitmap) {
		int oImgW = bitmap.getWidth();
		int oImgH = bitmap.getHeight();
		int displayW = TycApplication.screenWidth;
		int displayH = TycApplication.screenHeight;
		float oImgRate = oImgW / (float) oImgH;
		float displayRate = displayW / (float) displayH;

		float scaleRate = oImgRate > displayRate ? displayH / (float) oImgH : displayW / (float) oImgW;
		int showW = Math.round(oImgW * scaleRate);
		int showH = Math.round(oImgH * scaleRate);
		int transW = showW > displayW ? (displayW - showW) / 2 : 0;
		int transH = showH > displayH ? (displayH - showH) : 0;
		Matrix matrix = new Matrix();
		matrix.preScale(scaleRate, scaleRate);
		matrix.postTranslate(transW, transH);
		img_welcome_new.setScaleType(ImageView.ScaleType.MATRIX);
		img_welcome_new.setImageMatrix(matrix);
		img_welcome_new.setImageBitmap(bitmap);

		img_welcome.setVisibility(View.GONE);
	}

	/**
	 * Runs once. It builds default menus if none were built, marks startup finished, shows the
	 * guide or the home page, and then removes both splash views and recycles the downloaded
	 * bitmap to free memory.
	 */
	private void showHome() {
		if (isIntoHome) {
			return;
		}

		isIntoHome = true;

		initMenus(null);

		isInitFinished = true;

		if (isGuide) {
			mGuideView.setVisibility(View.VISIBLE);
		} else {
			showHomePage();
		}

		// 显示完毕，去掉欢迎页引用，以便GC
		if (img_welcome != null) {
			img_welcome.setVisibility(View.GONE);
			img_welcome.setBackgroundResource(0);
			try {
				((ViewGroup) img_welcome.getParent()).removeView(img_welcome);
			} catch (Exception e) {
			}

			img_welcome_new.setVisibility(View.GONE);
			img_welcome_new.setImageBitmap(null);
			try {
				((ViewGroup) img_welcome_new.getParent()).removeView(img_welcome_new);
			} catch (Exception e) {
			}
			if (newBitmap != null) {
				newBitmap.recycle();
				newBitmap = null;
			}

			img_welcome = null;
		}
	}

	private void showHomePage() {
		isShowHome = true;
		TycApplication.isBackFlagEnabled = true;
		fullScreenMyPage(false, false, false);
		ClipboardHelper.checkClipboardShare();
		notifyPageShowFunc();
	}

	/**
	 * 切换menu
	 */
	private void switchMenuFunc(String tabCode, int pgFlag) {
		// An unknown code maps to tab 0.
		setTabSelection(getTabIndexByCode(tabCode), pgFlag);
	}

	/**
	 * Handles back in order: ignored during startup, ends the guide, runs the page's one-shot
	 * dialog action (a value starting with "noback." blocks back), runs the registered back
	 * function once, and otherwise needs a second press while the exit toast is visible to quit.
	 */
	private void toKeyEventBack() {
		if (!isInitFinished) {
			return;
		}
		if (isGuide) {
			this.goHome();
			return;
		}

		if (mCurrentFragment != null) {
			String backAction = mCurrentFragment.getKeybackDlFunc();
			if (!TextUtils.isEmpty(backAction)) {
				if (backAction.startsWith("noback.")) {
					return;
				}
				mCurrentFragment.clearKeybackDlFunc();
				mCurrentFragment.loadJavascript(backAction);
				return;
			} else if (!TextUtils.isEmpty(keybackFunc)) {
				mCurrentFragment.loadJavascript(keybackFunc);
				keybackFunc = null;
				return;
			}
		}
		if (exitWarn != null) {
			if (exitWarn.isVisible()) {
				exitWarn.cancel();
				ActivityStack.getInstance().exit(0);
			} else {
				exitWarn.showMessage(getString(R.string.exitapp), 0);
			}
		}
	}

	/**
	 * 检测欢迎画面加载完毕，立即更新图片
	 * 
	 */
	private void updateWelImg() {
		isInLoadWelImg = false;
		if (isIntoHome) {
			return;
		}
		if (isShowWelcome) {
			return;
		}
		if (newBitmap != null && img_welcome != null) {
			long remainingMs = 3500 - (System.currentTimeMillis() - welStartTime);

			long showTime = 2000 >= remainingMs ? 2000 : remainingMs;

			isShowWelcome = true;

			mHandler.sendEmptyMessageDelayed(3, showTime);
			try {
				setWelcomeImgBitmap(newBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends every path as an "img[]" part of one multipart POST, compressing each image first when
	 * needThumb is set. The page gets the response re-serialized as a JSON object, or '' if the
	 * upload failed or the reply was not JSON.
	 */
	private void upload(final String[] paths, final boolean needThumb) {
		if (paths == null || paths.length == 0 || StringUtil.isBlank(uploadUrl)) {
			mH5View.loadJavascript("syncPageContent('callback.uploadPic','')");
			return;
		}
		showProgressBar("上传中...", true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<FilePart> fpList = new Vector<FilePart>();
				for (String filePath : paths) {
					if (needThumb) {
						filePath = ImageUtils.compressAndSave(filePath);
					}
					fpList.add(new FilePart(new File(filePath), "img[]", "image/jpeg"));
				}
				String response;
				try {
					response = HttpUtil.httpPostMultipart(uploadUrl, null, fpList);
				} catch (Exception e) {
					e.printStackTrace();
					response = "";
				}
				final String jsonStr = response;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						closeProgressBar();
						if (isFinished || mH5View == null) {
							return;
						}
						String data = "''";
						if (!TextUtils.isEmpty(jsonStr)) {
							try {
								data = new JSONObject(jsonStr).toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mH5View.loadJavascript("syncPageContent('callback.uploadPic'," + data + ")");
					}
				});
			}
		}).start();
	}

	/**
	 * Routes camera, album and clip results by request code. 101 and 102 are the single-image
	 * flows and go to the crop screen; 103 is the cropped result, which is uploaded; 201 uploads
	 * the album selection as is; 202 compresses and uploads the camera photo.
	 */
	private void uploadAvatar(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		String picPath;
		if (requestCode == 101 && resultCode != 102) {
			if (data == null) {
				return;
			}
			picPath = data.getStringExtra("filePath");
			if (TextUtils.isEmpty(picPath)) {
				return;
			}
		} else if (requestCode == 102 || resultCode == 102) {
			if (!StorageUtil.isExternalStorageMounted()) {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				picPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.dirCamera + "/"
						+ TycApplication.avatarFileName;
			}
		} else if (requestCode == 103) {
			if (resultCode == LdClipPicActivity.RESULT_CLIPPED) {
				picPath = data.getStringExtra("filePath");
				upload(!TextUtils.isEmpty(picPath) ? new String[] { picPath } : null, false);
			}
			return;
		} else if (requestCode == 201 && resultCode != 202) {
			if (data != null) {
				upload(data.getStringArrayExtra("filePaths"), false);
			}
			return;
		} else if (requestCode == 202 || resultCode == 202) {
			if (!StorageUtil.isExternalStorageMounted()) {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
				return;
			}
			picPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.dirCamera + "/"
					+ TycApplication.avatarFileName;
			upload(!TextUtils.isEmpty(picPath) ? new String[] { picPath } : null, true);
			return;
		} else {
			return;
		}
		// Only the 101 and 102 branches reach this point, and both crop with request code 103.
		cropPictureZoom(103, picPath);
	}

	/**
	 * 加载欢迎画面
	 */
	private void welcome() {
		// Shows the bundled splash, then starts the menu check and the consent step in parallel.
		img_welcome.setImageResource(R.drawable.welcome);
		checkFooterMenusFunc();
		checkEffect();
	}

	private void welcomeAfterUserAllow() {
		// App setup and the device report run only after the user has consented.
		TycApplication.getInstance().setupApp(); // 这里初始化的。
		DeviceReporter.reportDevice();
		welStartTime = System.currentTimeMillis();
		TycApplication.startTime = welStartTime;
		// The first splash check is 500 ms after consent; see message 2.
		mHandler.sendEmptyMessageDelayed(2, 500);

		UpdateHelper.runCallback(false, false, null);
	}

	@Override
	public void callPageFunc(String action, String paramJson, boolean rawParam) {
		super.callPageFunc(action, paramJson, rawParam);
		if (mH5View == null) {
			return;
		}
		if (StringUtil.isBlank(action)) {
			return;
		}
		paramJson = StringUtil.isBlank(paramJson) ? "" : paramJson;
		if (rawParam) {
			if (TextUtils.isEmpty(paramJson)) {
				mH5View.loadJavascript("syncPageContent('" + action + "'," + null + ")");
			} else {
				mH5View.loadJavascript("syncPageContent('" + action + "'," + paramJson + ")");
			}
		} else {
			mH5View.loadJavascript("syncPageContent('" + action + "'," + "'" + paramJson + "'" + ")");
		}
	}

	/**
	 * Ignores taps while a shake is in progress; goToFarmPage clears the flag. Without a sign it
	 * navigates at once; otherwise it navigates when the shake ends, and a repeat count of 2 plays
	 * the shake three times.
	 */
	public void doCenterViewClick(View view) {
		if (isInShaking) {
			return;
		}
		isInShaking = true;
		menuCenterImgView.clearAnimation();
		
		Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.tree_shaking);
		shakeAnim.setRepeatCount(2);
		if (TextUtils.isEmpty(TycApplication.prvSign)) {
			goToFarmPage(false);
		} else {
			shakeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					goToFarmPage(false);
				}
			});
		}
		menuCenterImgView.setAnimation(shakeAnim);
	}

	/**
	 * 底部tab,menu点击时触发此方法
	 * 
	 * @param view
	 */
	public void doFooterMenuClick(View view) {
		if (isFinishing()) {
			return;
		}
		int tabIdx = -1;
		switch (view.getId()) {
		case R.id.main_menu_home:
			setTabSelection(tabIdx = 0, 0);
			break;
		case R.id.main_menu_second:
			setTabSelection(tabIdx = 1, 0);
			break;
		case R.id.main_menu_third:
			// The third tab animates only if it was really selected, because a "farm" tab refuses
			// selection.
			if (setTabSelection(2, 0)) {
				tabIdx = 2;
			}
			break;
		case R.id.main_menu_fourth:
			setTabSelection(tabIdx = 3, 0);
			break;
		case R.id.main_menu_fifth:
			setTabSelection(tabIdx = 4, 0);
			break;
		}
		doFooterMenuClickAnim(tabIdx);
		DeviceReporter.reportDevice();
	}

	public void doMyRightClick(View view) {
		if (mH5View != null) {
			mH5View.loadJavascript("syncPageContent('onRightBtnTap')");
		}
	}

	@Override
	public void doMyWxLogin(boolean checkAgreement, String appId) {
		super.doMyWxLogin(checkAgreement, appId);
		if (isWxLogining) {
			return;
		}
		isWxLogining = true;
		int result = WxApiManager.getInstance().login(appId, toString());
		if (result != 1) {
			isWxLogining = false;
			if (mH5View != null) {
				JSONObject json = new JSONObject();
				try {
					json.put("errCode", result);
					mH5View.loadJavascript("syncPageContent('wxLoginResult','" + json.toString() + "')");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (result == 0) {
				showWarningInfo("请检查是否安装微信", Toast.LENGTH_LONG);
			}
		} else {
			// 1秒后若仍在登录中则关闭进度条
			mHandler.sendEmptyMessageDelayed(17, 1000);
		}
	}

	public void exit() {
		if (mH5View != null) {
			mH5View.recycle();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Removes a pending splash check so showHome does not run after finishing.
		mHandler.removeMessages(2);
	}

	public TyBaseFragment.H5InterfaceDelegate getH5Delegate() {
		return h5Delegate;
	}

	/**
	 * Without a sign the one-key login opens instead of the farm page; either way the shake lock
	 * is released.
	 */
	public void goToFarmPage(boolean syncLogin) {
		if (TextUtils.isEmpty(TycApplication.prvSign)) {
			startOneKeyLogin(true);
		} else {
			openNewPageFunc("{\"url\":\"home/farm.htm?pgFlag=3\",\"showHeader\":false,\"syncLogin\":" + (syncLogin ? "true" : "false") + "}");
		}
		isInShaking = false;
	}

	/**
	 * Fades the mask out and hides it when the animation ends; does nothing if it is already
	 * hidden.
	 */
	public void hideMask(boolean animated) {
		if (menu_mask.getVisibility() == View.GONE) {
			return;
		}
		menu_mask.clearAnimation();
		if (animated) {
			Animation shareOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shareout_0);
			shareOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menu_mask.setVisibility(View.GONE);
				}
			});
			menu_mask.setAnimation(shareOut);
		} else {
			menu_mask.setVisibility(View.GONE);
		}
	}

	@Override
	public void netStateChanged() {
		super.netStateChanged();
		if (mH5View != null) {
			mH5View.netStateChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the five codes used by the camera, album and clip flows are forwarded to
		// uploadAvatar.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101 || requestCode == 102 || requestCode == 103 || requestCode == 201
				|| requestCode == 202) {
			uploadAvatar(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(TycApplication.getInstance()).unregisterReceiver(mReceiver);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Closing the main screen also closes every activity in the stack.
		ActivityStack.getInstance().exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so the platform never finishes this activity on a back press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toKeyEventBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			boolean isRedirect = intent.getBooleanExtra("isRedirect", false);
			String tabCode = intent.getStringExtra("code");
			// A redirect intent carrying a tab code switches to that tab, or to tab 0 if the code
			// is unknown.
			if (isRedirect && !TextUtils.isEmpty(tabCode)) {
				switchMenuFunc(tabCode, 0);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		currentPageScrollState = state;
		// The guide ends only when the last page settles while the pager's scrollDelta is below
		// -200 and below its previous value.
		if (currentIndex == maxIndex && state == ViewPager.SCROLL_STATE_IDLE) {
			if (pager.scrollDelta < (-200) && pager.scrollDelta < pager.prevScrollDelta) {
				goHome();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		setCurrentDot(position);
		// Reaching the last page resets both deltas, so drags on earlier pages do not count.
		if (maxIndex == position) {
			pager.scrollDelta = 0;
			pager.prevScrollDelta = 0;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setH5View(H5View h5View) {
		mH5View = h5View;
	}

	/**
	 * Sets the mask visible before the animation starts so the fade-in is drawn.
	 */
	public void showMask(boolean animated) {
		if (menu_mask.getVisibility() == View.VISIBLE) {
			return;
		}
		menu_mask.clearAnimation();

		if (animated) {
			Animation shareIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.sharein_0);
			shareIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					menu_mask.setVisibility(View.VISIBLE);
				}
			});
			menu_mask.setVisibility(View.VISIBLE);
			menu_mask.setAnimation(shareIn);
		} else {
			menu_mask.setVisibility(View.VISIBLE);
		}
	}

	public void updateUserNotice(int noticeCount) {
	}
	
	/**
	 * Bridge called by the H5 fragments, possibly off the main thread; every callback that touches
	 * views or starts a native flow runs it on the UI thread.
	 */
	private TyBaseFragment.H5InterfaceDelegate h5Delegate = new TyBaseFragment.H5InterfaceDelegate() {

		@Override
		public void aliPay(final String paramJson) {
			if (isMainLooper()) {
				doMyAlipay(paramJson);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyAlipay(paramJson);
					}
				});
			}
		}

		@Override
		public void checkVersion(final String loadingText) {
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

		@Override
		public void clearKeybackFunc() {
			keybackFunc = null;
		}

		@Override
		public void closePageLoading(boolean pageDataFinished, int pageIndex) {
			// Only the first completed load of page index 0 counts; after isMainPageOk is true,
			// later calls change nothing.
			if (!isMainPageOk && pageIndex == 0) {
				isMainPageOk = pageDataFinished;
				if (pageDataFinished) {
					notifyPageShowFunc();
				}
			}
		}

		@Override
		public void closeProgressBar() {
			if (isMainLooper()) {
				MainActivity.this.closeProgressBar();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.closeProgressBar();
					}
				});
			}
		}

		@Override
		public void doMyDlsometh(final String paramJson) {
			if (isMainLooper()) {
				MainActivity.this.doMyDlsometh(paramJson);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.doMyDlsometh(paramJson);
					}
				});
			}
		}

		@Override
		public String getAppInfo() {
			String product = Build.PRODUCT;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String manufacturer = Build.MANUFACTURER;
			JSONObject result = new JSONObject();
			try {
				result.put("androidID", TycApplication.androidId);
				result.put("imei", TycApplication.imei);
				result.put("imsi", TycApplication.imsi);
				if (!StringUtil.isBlank(TycApplication.serial)) {
					result.put("serial", TycApplication.serial);
				}
				if (!StringUtil.isBlank(product)) {
					result.put("product", product);
				}
				if (!StringUtil.isBlank(model)) {
					result.put("model", model);
				}
				if (!StringUtil.isBlank(device)) {
					result.put("device", device);
				}
				if (!StringUtil.isBlank(manufacturer)) {
					result.put("manufacturer", manufacturer);
				}
				result.put("channel", TycApplication.channelId);
				result.put("vnname", TycApplication.versionName);
				result.put("vncode", TycApplication.versionCode);
				result.put("subvncode", TycApplication.subVersionCode);
				result.put("devuid", TycApplication.deviceUid);
				result.put("chluid", TycApplication.channelUid);
				result.put("pkg", TycApplication.packageName);
				LocationInfo loc = TycApplication.location;
				if (loc != null) {
					if (!TextUtils.isEmpty(loc.getProvince())) {
						result.put("province", loc.getProvince());
						if (!TextUtils.isEmpty(loc.getCity())) {
							result.put("city", loc.getCity());
						}
						if (!TextUtils.isEmpty(loc.getCityCode())) {
							result.put("cityCode", loc.getCityCode());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result.toString();
		}

		@Override
		public String getEffectId() {
			if (!TextUtils.isEmpty(TycApplication.effectId)) {
				return TycApplication.effectId;
			}
			return "";
		}

		@Override
		public void onekeyLogin() {
			startOneKeyLogin(false);
		}

		@Override
		public void openLocal(final String paramJson) {
			if (TextUtils.isEmpty(paramJson)) {
				return;
			}
			if (isMainLooper()) {
				openLocalPage(paramJson);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openLocalPage(paramJson);
					}
				});
			}
		}

		@Override
		public void openNewWin(final String paramJson) {
			if (!TextUtils.isEmpty(paramJson)) {
				if (isMainLooper()) {
					openNewPageFunc(paramJson);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openNewPageFunc(paramJson);
						}
					});
				}
			}
			DeviceReporter.reportDevice();
		}

		@Override
		public void qqShare(String param) {
			doMyQQShare(param);
		}

		// "url" holds a tab code and "type" the page flag; nothing happens when that tab is
		// already selected, and an unknown code selects tab 0.
		@Override
		public void redirectToHome(String paramJson) {
			if (TextUtils.isEmpty(paramJson)) {
				return;
			}
			try {
				JSONObject json = new JSONObject(paramJson);
				int pgFlag = json.optInt("type");
				String tabCode = json.optString("url");
				final int toIndex = getTabIndexByCode(tabCode);
				if (toIndex != tabIndex) {
					if (isMainLooper()) {
						setTabSelection(toIndex, pgFlag);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setTabSelection(toIndex, pgFlag);
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void selectFromAlbum(String url, int num, boolean isPersonal) {
			if (isPersonal) {
				num = 1;
			}
			uploadUrl = url;
			final int req = isPersonal ? 101 : 201;
			final int imgNum = num;
			if (isMainLooper()) {
				openAlbumFunc(req, imgNum);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openAlbumFunc(req, imgNum);
					}
				});
			}
		}

		@Override
		public void selectFromCamera(String url, boolean isPersonal) {
			uploadUrl = url;
			// Request 102 crops the photo before upload; 202 compresses and uploads it directly.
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

		@Override
		public void setKeybackDlFunc(final String dialogJson) {
			if (isMainLooper()) {
				if (TextUtils.isEmpty(dialogJson)) {
					hideMask(true);
				} else {
					showMask(true);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(dialogJson)) {
							hideMask(true);
						} else {
							showMask(true);
						}
					}
				});
			}
		}

		@Override
		public void setKeybackFunc(String func) {
			keybackFunc = func;
		}

		@Override
		public void showProgressBar(final String tip, final boolean mask) {
			if (isMainLooper()) {
				MainActivity.this.showProgressBar(tip, mask);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.showProgressBar(tip, mask);
					}
				});
			}
		}

		@Override
		public void showQrcode(final String param) {
			if (TextUtils.isEmpty(param)) {
				return;
			}
			if (isMainLooper()) {
				new QrCodeDialog(MainActivity.this).show(param);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new QrCodeDialog(MainActivity.this).show(param);
					}
				});
			}
		}

		/**
		 * 更新右上角button
		 * 
		 * @param paramJson
		 */
		@Override
		public void updateHeaderBtn(int tabIdx, String paramJson) {
			// The size check runs before put, so at most 11 tabs can hold a button, and once it is
			// exceeded even existing tabs cannot be updated. An empty name is ignored, so a button
			// cannot be cleared this way.
			if (headerBtnMap.size() > 10) {
				return;
			}
			if (TextUtils.isEmpty(paramJson)) {
				return;
			}
			try {
				JSONObject json = new JSONObject(paramJson);
				String name = json.optString("name");
				if (TextUtils.isEmpty(name)) {
					return;
				}

				headerBtnMap.put(tabIdx, json);

				// Only the selected tab's button is redrawn now; other tabs pick theirs up in
				// modifyRightBtn when selected.
				if (tabIdx == tabIndex) {
					if (isMainLooper()) {
						modifyRightBtn();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								modifyRightBtn();
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void updateHeaderTitle(String param) {

		}

		@Override
		public void wxInit(final String appId) {
			if (isMainLooper()) {
				WxApiManager.init(appId);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WxApiManager.init(appId);
					}
				});
			}
		}

		@Override
		public void wxLogin(final String appId) {
			if (isMainLooper()) {
				doMyWxLogin(false, appId);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxLogin(false, appId);
					}
				});
			}
		}

		@Override
		public void wxPay(final String paramJson) {
			if (isMainLooper()) {
				doMyWxPay(paramJson);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxPay(paramJson);
					}
				});
			}
		}

		@Override
		public void wxShare(final String paramJson) {
			if (isMainLooper()) {
				doMyWxShare(paramJson);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doMyWxShare(paramJson);
					}
				});
			}
		}
	};

	/**
	 * Pulses the tapped tab from scale 1 to 0.8 and back over 200 ms; -1 means no tab, so no
	 * animation.
	 */
	private void doFooterMenuClickAnim(int tabIdx) {
		if (tabIdx > -1) {
			AnimatorSet animSet = new AnimatorSet();
			ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(menuViewItems[tabIdx], "scaleX",
					new float[] { 1.0f, 0.8f, 1.0f });
			ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(menuViewItems[tabIdx], "scaleY",
					new float[] { 1.0f, 0.8f, 1.0f });
			animSet.setDuration(200);
			animSet.setInterpolator(new DecelerateInterpolator());
			animSet.play(objectAnimatorX).with(objectAnimatorY);
			animSet.start();
		}
	}

	/**
	 * Resets third-party and WeChat pay state and shows a masked progress bar if none is visible.
	 * payV2 blocks, so it runs on a new thread and its result map returns as SDK_PAY_FLAG.
	 */
	private void doMyAlipay(final String paramJson) {
		thirdBackFlag = 0;
		isWxPaying = false;
		if (!isProgressBarVisible) {
			showProgressBar("", true);
		}
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(MainActivity.this);
				Map<String, String> result = alipay.payV2(paramJson, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		new Thread(payRunnable).start();
	}

	private FooterMenu getFooterMenuByTabIndex(int index) {
		// Returns null for an index at or past the end of the menu list, or when no menus exist.
		return footerMenus != null && index < footerMenus.size() ? footerMenus.get(index) : null;
	}

	private TyBaseFragment getFragmentByIndex(int index) {
		switch (index) {
		case 0:
			return homeFragment;
		case 1:
			return secondFragment;
		case 2:
			return thirdFragment;
		case 3:
			return fourthFragment;
		case 4:
			return fifthFragment;
		}
		return null;
	}

	private Bitmap getNewBitmapFromLocal(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inJustDecodeBounds = false;
		opts.inInputShareable = true;
		opts.inPurgeable = true;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Scales a 750-wide design value: 100 on a 1080-wide screen gives 144; zero and negative
	 * values are returned unchanged.
	 */
	private int getRealPx(int value) {
		if (value > 0) {
			value = TycApplication.screenWidth * value / 750;
		}
		return value;
	}

	/**
	 * Reads the system status bar dimension, falling back to the top of the visible window frame;
	 * the dp value is kept only in full-screen mode.
	 */
	private void initStatusBarHeight() {
		int statusBarHeight = 0;
		// 获取status_bar_height资源的ID
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			// 根据资源ID获取响应的尺寸值
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		if (statusBarHeight == 0) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
		}
		TycApplication.statusBarHeight = statusBarHeight;
		if (isFullScreen) {
			TycApplication.statusBarHeightDp = (int) (TycApplication.statusBarHeight / TycApplication.screenDensity);
		}
	}

	private int getTabIndexByCode(String tabCode) {
		return getTabIndexByCode(tabCode, 0);
	}

	/**
	 * Returns the first tab whose code matches, or defIdx for an empty code, no menus or no match.
	 */
	private int getTabIndexByCode(String tabCode, int defIdx) {
		if (!TextUtils.isEmpty(tabCode) && footerMenus != null) {
			for (int i = 0; i < footerMenus.size(); i++) {
				if (tabCode.equals(footerMenus.get(i).getCode())) {
					return i;
				}
			}
		}
		return defIdx;
	}

	private Bitmap getViewBitmap(int imgRes) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inJustDecodeBounds = false;
		opts.inInputShareable = true;
		opts.inPurgeable = true;
		return BitmapFactory.decodeResource(getResources(), imgRes, opts);
	}

	private int dip2px(int dp) {
		// Converts dp to pixels using the display density from resources.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

}
