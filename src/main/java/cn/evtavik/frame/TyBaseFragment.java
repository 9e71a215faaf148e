/*
 * Hosts one web page inside an H5View as a container page, showing a loading view until the page
 * reports that its data is ready, and bridges page script to native code. Script calls land in the
 * inner H5Interface, which either forwards them to an H5InterfaceDelegate fetched from the hosting
 * MainActivity and held only weakly, calls MainActivity directly, or runs fragment-local view work
 * on the main thread. Load state flows back through the H5View listener, the one-second error
 * timer and closeLdPageLoading, all of which end in closePageLoadingFunc. Visibility changes are
 * pushed into the page as syncPageContent('onResume') or syncPageContent('onPause') calls.
 * setSiteUrl must be called before onActivityCreated for the page to load, and a native inner
 * header with two badge dots can be built once, only on request from the market page.
 */
package cn.evtavik.frame;

import ald.skb.ui.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evtavik.view.H5View;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.tool.LoadingController;

import app.dialog.H5PopupDialog;

import app.common.ActivityStack;
import app.common.DeviceReporter;
import app.common.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 各容器Fragment
 */

public class TyBaseFragment extends Fragment implements LoadingController.ReloadCallback {

    /**
     * Set in onAttach by casting the host, so a host Activity of any other type throws
     * ClassCastException there.
     */
    protected MainActivity mainActivity;
    /**
     * Root inflated in onCreateView; initMarketView looks up the header views inside it and does
     * nothing while it is still null.
     */
    protected View contentLayout;

    // H5接口代理功能
    private WeakReference<H5InterfaceDelegate> mH5Delegate;

    // H5View
    protected H5View mH5View;

    // 加载页面的View
    protected LoadingController loadingController;

    /**
     * Passed through UrlBuilder.buildUrl before loading, and checked by prefix in
     * showInnerHeaderFunc to decide whether the inner header may be built.
     */
    private String siteUrl;     // 该页面加载的站点
    /**
     * Sent to the delegate along with closePageLoading and updateHeaderBtn calls.
     */
    protected int pageIndex;    // 所属容器页

    /**
     * Becomes true once the page script reports success through closeLdPageLoading; after that,
     * further closeLdPageLoading calls return early and the error timer no longer reports a
     * failure.
     */
    protected boolean isPageDataFinished;
    /**
     * Holds the outcome of the last loadResultFunc call, true after the H5View reports that the
     * page finished.
     */
    protected boolean isPageFinished;

    /**
     * Kept so that checkStatusStyle can reapply this page's status bar style each time the
     * fragment is shown again.
     */
    private boolean statusFontLight;    // 是否浅色字体
    /**
     * Stored even while the fragment is hidden; onResumeFunc uses whether it is non-empty to
     * choose between showMask and hideMask on the activity.
     */
    private String keybackDlFunc;       // 返回键监听函数

    // 内部头部相关变量
    private boolean hasInnerHeader;
    /**
     * Header views are cached by initMarketView and stay null until it runs.
     */
    private RelativeLayout myHeaderInner;
    private View myHeaderOutter;
    /**
     * Badge dots used by syncLdMarketDotFunc and by the header button click handlers.
     */
    private View myHeaderLeftDotView;
    private View myHeaderRightDotView;
    private int myWhiteColor;
    /**
     * Scroll state for the header fade: 1 while inside the fade band, 2 once the solid color has
     * been applied, so that color is set only once per crossing of the band.
     */
    private int myHeaderFlag;
    private int myHeaderBgColor;
    /**
     * Fade band height in pixels, the page's boundHeight times screenDensity; a value of 0 means
     * no scroll listener is installed.
     */
    private int mBoundHeight;

    // 定时器
    private Timer mTimer = null;

    public H5View getH5View(){
        return mH5View;
    }

    /* ========================================= JsInterface ========================================= */
    public interface H5InterfaceDelegate{

        /**
         * Each call below is reached only through H5Interface, and only while the weakly held
         * delegate is still alive; otherwise the call is dropped.
         */
        void doMyDlsometh(String result);
        void setKeybackDlFunc(String script);
        void clearKeybackFunc();
        void setKeybackFunc(String script);
        void aliPay(String orderString);

        void redirectToHome(String paramJson);
        void updateHeaderBtn(int index, String btnInfo);
        void updateHeaderTitle(String title);
        void closeProgressBar();
        void showProgressBar(String text, boolean cancelable);
        void closePageLoading(boolean closed, int index);
        void openNewWin(String url);
        void checkVersion(String loadingText);
        String getAppInfo();
        String getEffectId();
        void qqShare(String result);
        void wxPay(String params);
        void wxShare(String params);
        void wxInit(String params);
        void wxLogin(String params);
        void onekeyLogin();
        void showQrcode(String json);
        void selectFromAlbum(String uploadUrl, int imgNum, boolean isPersonal);
        void selectFromCamera(String uploadUrl, boolean isPersonal);

        void openLocal(String dataInfo);
    }

    public class H5Interface {

        // ----------------- 普通方法 -----------------
        // 微信分享
        @JavascriptInterface
        public void wxLdShare(final String params) {
            // The params string is passed on as is, without parsing here.
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.wxShare(params);
            }
        }

        // 微信支付
        @JavascriptInterface
        public void wxLdPay(final String params) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.wxPay(params);
            }
        }

        // 初始化微信
        @JavascriptInterface
        public void wxLdInit(final String data) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.wxInit(data);
            }
        }

        // 微信登录
        @JavascriptInterface
        public void wxLdLogin(final String data) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.wxLogin(data);
            }
        }

        @JavascriptInterface
        public void doMyDlsometh(final String result) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.doMyDlsometh(result);
            }
        }

        // 阿里支付
        @JavascriptInterface
        public void aliLdPay(final String orderString) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.aliPay(orderString);
            }
        }

        // 一键登录
        @JavascriptInterface
        public void onekeyLdLogin(){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.onekeyLogin();
            }
        }

        @JavascriptInterface
        public void showQrcode(final String json) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.showQrcode(json);
            }
        }

        @JavascriptInterface
        public void setLdKeybackDlFunc(final String script) {
            // Saved before the hidden check so the script is still available when the fragment is
            // shown again and onResumeFunc reads it.
            keybackDlFunc = script;
            // A hidden page only records the script; it is forwarded to the delegate only for the
            // visible page.
            if (isHidden()){ return; }
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.setKeybackDlFunc(script);
            }
        }

        @JavascriptInterface
        public void clearLdKeybackFunc() {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.clearKeybackFunc();
            }
        }

        @JavascriptInterface
        public void setLdKeybackFunc(final String script) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.setKeybackFunc(script);
            }
        }

        @JavascriptInterface
        public void openLdAlbum(final String uploadUrl, final int imgNum, final boolean isPersonal) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.selectFromAlbum(uploadUrl, imgNum, isPersonal);
            }
        }

        @JavascriptInterface
        public void openLdCamera(final String uploadUrl, final boolean isPersonal) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.selectFromCamera(uploadUrl, isPersonal);
            }
        }

        @JavascriptInterface
        public String checkLdPageResume(){
            // Lets the page poll its own visibility: "hide" while this fragment is hidden, "show"
            // otherwise.
            return isHidden() ? "hide" : "show";
        }

        @JavascriptInterface
        public void changeLdBarStyle(boolean showLightFonts){
            // Stored first so checkStatusStyle can reapply this style after the fragment has been
            // hidden and shown.
            statusFontLight = showLightFonts;
            mainActivity.changeStatusBarStyle(showLightFonts);
        }

        @JavascriptInterface
        public void checkLdVersion(final String loadingText) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.checkVersion(loadingText);
            }
        }

        @JavascriptInterface
        public void sendLdSms(final String phoneNumber) {
            mainActivity.sendSmsFunc(phoneNumber);
        }

        @JavascriptInterface
        public void copyToLdClipboard(final String copyString) {
            // A call already on the main thread runs at once; a call from the script thread is
            // posted to the UI thread.
            if (isMainLooper()){
                mainActivity.copyToClipboardFunc(copyString);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.copyToClipboardFunc(copyString);
                    }
                });
            }
        }

        @JavascriptInterface
        public void sandLdPay(final String params){
            if (isMainLooper()){
                mainActivity.doMySandPay(params);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.doMySandPay(params);
                    }
                });
            }
        }

        @JavascriptInterface
        public void qqLdShare(final String params){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.qqShare(params);
            }
        }

        @JavascriptInterface
        public void showLdSharePic(final String params){
            if (isMainLooper()){
                mainActivity.showSharePicFunc(params);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.showSharePicFunc(params);
                    }
                });
            }
        }

        @JavascriptInterface
        public void loginLd(String token){
            // A null or empty token is replaced by an empty string before it is reported.
            if (TextUtils.isEmpty(token)){
                token = "";
            }
            DeviceReporter.updateWithParam(TycApplication.getInstance(), token);
        }

        @JavascriptInterface
        public void logoutLd(){
            DeviceReporter.refreshTabBarDot(TycApplication.getInstance());
        }

        @JavascriptInterface
        public void closeLdPageLoading(final boolean success){
            // Only a recorded success blocks later calls; a failure does not set the flag, so the
            // page can report again after one.
            if (isPageDataFinished){ return; } //防止重复执行；

            if (success){
                isPageDataFinished = true;
                mH5View.isPageDataFinished = true;
            }

            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                // The delegate gets the flag rather than the argument: true only for the call that
                // has just recorded success, false for a reported failure.
                delegate.closePageLoading(isPageDataFinished, pageIndex);
            }

            // Closing the loading view also cancels any pending error timer, so a success reported
            // within a second of a WebView error takes precedence over the timeout.
            if (isMainLooper()) {
                closePageLoadingFunc(success);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closePageLoadingFunc(success);
                    }
                });
            }
        }

        @JavascriptInterface
        public void closeLdProgressBar(){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.closeProgressBar();
            }
        }

        @JavascriptInterface
        public void showLdProgressBar(final String text, final boolean cancelable){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.showProgressBar(text, cancelable);
            }
        }

        @JavascriptInterface
        public void openLdLocal(final String dataInfo){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.openLocal(dataInfo);
            }
        }

        @JavascriptInterface
        public void openLdOtherApp(final String packageAndClass) {
            if (isMainLooper()){
                mainActivity.openOtherApp(packageAndClass);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.openOtherApp(packageAndClass);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openLdNewWin(final String params){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.openNewWin(params);
            }
        }

        @JavascriptInterface
        public void redirectToLdHome(final String paramJson){
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.redirectToHome(paramJson);
            }
        }

        @JavascriptInterface
        public void updateLdHeaderTitle(final String title) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                delegate.updateHeaderTitle(title);
            }
        }

        @JavascriptInterface
        public void updateLdHeaderBtn(final String btnInfo) {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                // pageIndex is added so the delegate receives both the page index and the button
                // info.
                delegate.updateHeaderBtn(pageIndex, btnInfo);
            }
        }

        @JavascriptInterface
        public void showLdUrlDialog(final String url, final int from){
            if (isMainLooper()){
                // from is passed on as the popup's animation type.
                showUrlDialogFunc(url, from);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showUrlDialogFunc(url, from);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showLdDialog(final String innerHtml){
            if (isMainLooper()){
                // Centered dialogs use animation type 2, custom dialogs use 0, and bottom dialogs
                // pass the caller's value.
                showDialogFunc(innerHtml, 2);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showDialogFunc(innerHtml, 2);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showLdBottomDialog(final String innerHtml, final int from){
            if (isMainLooper()){
                showDialogFunc(innerHtml, from);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showDialogFunc(innerHtml, from);
                    }
                });
            }
        }

        //自定义底部窗口
        @JavascriptInterface
        public void showLdCustomDialog(final String innerHtml){
            if (isMainLooper()){
                showDialogFunc(innerHtml, 0);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showDialogFunc(innerHtml, 0);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showLdInnerHeader(final String json){
            if (isMainLooper()){
                showInnerHeaderFunc(json);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showInnerHeaderFunc(json);
                    }
                });
            }
        }

        @JavascriptInterface
        public void switchLdHeaderBgColor(final String colorStr){
            if (isMainLooper()){
                switchHeaderBgColorFunc(colorStr);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        switchHeaderBgColorFunc(colorStr);
                    }
                });
            }
        }

        @JavascriptInterface
        public void syncLdMarketDot(final String json){
            if (isMainLooper()){
                syncLdMarketDotFunc(json);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        syncLdMarketDotFunc(json);
                    }
                });
            }
        }

        @JavascriptInterface
        public void syncLdTabbarDot(final String json){
            mainActivity.syncLdTabbarDotFunc(json);
        }

        @JavascriptInterface
        public void updateUserNotice(final int type){
            ActivityStack.getInstance().updateUserNotice(type);
        }

        @JavascriptInterface
        public String getLdAppInfo() {
            H5InterfaceDelegate delegate = getDelegate();
            if (delegate != null){
                return delegate.getAppInfo();
            }
            // Gives script an empty string rather than a result from a missing delegate.
            return "";
        }

        @JavascriptInterface
        public String getLdEffectId() {
            H5InterfaceDelegate delegate = getDelegate();
            return delegate != null ? delegate.getEffectId() : "";
        }

        @JavascriptInterface
        public void setLdPullDownEnabled(final boolean enabled){
            if (isMainLooper()){
                setPullDownEnabledFunc(enabled);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setPullDownEnabledFunc(enabled);
                    }
                });
            }
        }

        @JavascriptInterface
        public void setLdRefreshing(final boolean refreshing){
            if (isMainLooper()){
                // The boolean is mapped to 1 or 0 because setRefreshingFunc treats only 1 as
                // refreshing.
                setRefreshingFunc(refreshing ? 1 : 0);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setRefreshingFunc(refreshing ? 1 : 0);
                    }
                });
            }
        }

    }

    /**
     * When a popup completes, the script it returns is run in this fragment's page, provided the
     * H5View still exists.
     */
    private H5PopupDialog.CompleteCallback dialogListener = new H5PopupDialog.CompleteCallback() {
        @Override
        public void onComplete(final String script) {
            if (mH5View != null) {
                mH5View.loadJavascript(script);
            }
        }
    };

    /**
     * Only page finish and page errors are handled: a finish marks the load as successful at once,
     * while an error starts the one-second failure timer instead of failing immediately.
     */
    private H5View.H5ViewListener h5ViewListener = new H5View.H5ViewListener() {

        @Override
        public void shouldOverrideUrlLoading(WebView webView, String url) {}

        @Override
        public void onPageFinished(WebView webView, String url) {
            loadResult(true);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {}

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {}

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            dealH5ReceivedError();
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates home_layout and looks up the H5View and the loading page inside it by id; the
        // loading view is shown immediately and covers the page until closePageLoadingFunc runs.
        contentLayout = inflater.inflate(R.layout.home_layout, container, false);
        mH5View = contentLayout.findViewById(R.id.myH5View);

        View loadingView = contentLayout.findViewById(R.id.myLoadingPage);
        // The fragment is passed as the ReloadCallback, so a retry from the loading view reaches
        // tryReload.
        loadingController = new LoadingController(loadingView, this);
        loadingController.showLoading();

        return contentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the activity has no delegate, mH5Delegate stays null and every delegate-backed script
        // call becomes a no-op.
        H5InterfaceDelegate delegate = mainActivity.getH5Delegate();
        if (delegate != null){
            mH5Delegate = new WeakReference<>(delegate);
        }

        // A new H5Interface is registered for each fragment, so each page's script calls reach the
        // fragment that owns that page.
        mH5View.setJsInterface(new H5Interface());
        mH5View.setH5ViewListener(h5ViewListener);
        // hasInnerHeader is normally still false at this point, so the page starts in full screen;
        // initMarketView turns that off later.
        mH5View.setFullScreen(!hasInnerHeader);

        mainActivity.setH5View(mH5View); //设置主窗口对应的mh5View;

        // Nothing loads unless setSiteUrl was called before this point.
        if (!TextUtils.isEmpty(siteUrl)){
            mH5View.loadUrl(UrlBuilder.buildUrl(siteUrl), false);
        }

    }

    @Override
    public void tryReload(){
        if (mH5View != null){
            mH5View.reload();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPauseFunc();
        } else {
            onResumeFunc();
            checkStatusStyle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activity resume and pause reach every attached fragment, so hidden ones are skipped;
        // they already received the pause event through onHiddenChanged.
        if (!isHidden()) {
            onResumeFunc();
            DeviceReporter.checkHeaderEmpty();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (!isHidden()){
            onPauseFunc();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loading view through its controller when the fragment is destroyed.
        if (loadingController != null){
            loadingController.dismiss();
        }
    }

    private void onPauseFunc() {
        if (mH5View != null){
            // Tells the page it has gone to the background by calling its syncPageContent
            // function.
            mH5View.loadJavascript("syncPageContent('onPause')");
        }
    }

    private void onResumeFunc() {
        if (mH5View != null) {

            if (mainActivity != null) {
                // A non-empty back key script selects showMask, and an empty or cleared one
                // selects hideMask; both pass false.
                if (!TextUtils.isEmpty(keybackDlFunc)) {
                    mainActivity.showMask(false);
                } else {
                    mainActivity.hideMask(false);
                }
            }

            mH5View.loadJavascript("syncPageContent('onResume')");
        }
    }

    public void loadJavascript(String script) {
        // Null or empty scripts are dropped, as is any call made before onCreateView has set
        // mH5View.
        if (mH5View != null && !TextUtils.isEmpty(script)) {
            mH5View.loadJavascript(script);
        }
    }

    public void netStateChanged() {

    }

    public void checkPageCache(boolean showLoading){

    }

    private boolean isMainLooper(){
        // True when the caller is on the UI thread; the bridge methods use this to choose between
        // running directly and posting.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    private H5InterfaceDelegate getDelegate(){
        // Returns null both when no delegate was set and when the referent has been garbage
        // collected.
        return mH5Delegate != null ? mH5Delegate.get() : null;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void clearKeybackDlFunc(){
        // Clears only the stored copy; the delegate is not notified.
        keybackDlFunc = null;
    }

    public String getKeybackDlFunc(){
        return keybackDlFunc;
    }

    private void checkStatusStyle(){
        if (mainActivity != null){
            mainActivity.changeStatusBarStyle(statusFontLight);
        }
    }

    private void loadResult(final boolean success){
        // Can be called from the timer thread: it runs loadResultFunc at once on the main thread
        // and posts it otherwise, and does nothing before onAttach.
        if (mainActivity != null){
            if (Looper.myLooper() == Looper.getMainLooper()){
                loadResultFunc(success);
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadResultFunc(success);
                    }
                });
            }
        }
    }

    private void loadResultFunc(boolean success) {
        // Any load result stops the pull-down refresh indicator; only a failure with no page data
        // yet closes the loading view, passing false as the outcome.
        isPageFinished = success;
        setRefreshingFunc(0);
        if (!success && !isPageDataFinished) {
            closePageLoadingFunc(isPageDataFinished);
        }
    }

    /* ================================== 清除Timer ================================== */
    private void clearMyTimer(){
        // Cancelling and purging drop the pending error task; setting the field to null lets the
        // next call see that no timer exists.
        try {
            if (mTimer != null){
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /* ================================== CloseLoading ================================== */
    private void closePageLoadingFunc(final boolean success) {
        clearMyTimer();
        if (loadingController != null) {
            loadingController.onLoadFinished(success);
        }
    }

    /* ================================== 防止false错误 ================================== */
    private void dealH5ReceivedError(){
        // Any earlier pending timer is cancelled first, so only one failure check is outstanding
        // at a time.
        clearMyTimer();

        mTimer = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread: it clears the timer and, if the page has still
                // not reported data, sends a failure through loadResult onto the UI thread.
                clearMyTimer();
                if (!isPageDataFinished) {
                    loadResult(false);
                }
            }
        };
        // For example, an error at t=0 followed by closeLdPageLoading(true) at t=0.4s cancels this
        // task, so no failure is shown.
        mTimer.schedule(timeoutTask, 1000);//1秒后执行此段代码
    }

    /* ================================== ShowDialog ================================== */
    // 显示H5 URL
    private void showUrlDialogFunc(final String url, final int animType) {
        // An empty URL opens nothing.
        if (TextUtils.isEmpty(url)){
            return;
        }

        new H5PopupDialog(mainActivity, dialogListener).showUrl(url, animType);
    }

    // 显示通用的Dialog
    private void showDialogFunc(final String innerHtml, final int animType) {
        if (TextUtils.isEmpty(innerHtml)) { return; }

        // While the activity's privacy dialog is showing, the popup is prepared with the HTML and
        // stored in deferredDialog instead of being shown; a later call in that state replaces the
        // stored one.
        if (mainActivity.isPrivacyDlgShow){
            H5PopupDialog dialog = new H5PopupDialog(mainActivity, dialogListener);
            dialog.setDeferredHtml(innerHtml, animType);
            mainActivity.deferredDialog = dialog;
        } else {
            new H5PopupDialog(mainActivity, dialogListener).showHtml(innerHtml, animType);
        }
    }

    private void dismissDialogFunc() {
    }

    /* ================================== SetRefreshing ================================== */
    private void setPullDownEnabledFunc(boolean pEnable){
        if (mH5View != null) {
            mH5View.setPullDownEnabled(pEnable);
        }
    }

    private void setRefreshingFunc(int refreshing) {
        if (mH5View != null) {
            // Only 1 turns the indicator on; 0 and any other value turn it off.
            mH5View.setLdPullDownRefreshing(refreshing == 1);
        }
    }


    /* ================================== InnerHeader ================================== */
    private void initMarketView(String colorStr, int boundHeight, boolean pullDown) {
        // Builds the header at most once, and not before the content view exists.
        if (hasInnerHeader || contentLayout == null){ return; }

        hasInnerHeader = true;
        // For example, boundHeight 100 on a density 3 screen gives a 300 px fade band.
        mBoundHeight= (int)(boundHeight * TycApplication.screenDensity);

        myHeaderInner = contentLayout.findViewById(R.id.my_headerInner);
        // The header's parent is the outer view that is shown and colored; the inner view receives
        // the scroll fade.
        myHeaderOutter = (View)myHeaderInner.getParent();
        myHeaderOutter.setVisibility(View.VISIBLE);

        // The background color is both the fallback header color and the solid color used once
        // scrolling passes the band.
        myWhiteColor = getResources().getColor(R.color.main_background);
        try {
            // Below API 23, or when no color is given, the header uses the background color; an
            // unparsable string also falls back to it through the catch.
            myHeaderBgColor = (TextUtils.isEmpty(colorStr) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? myWhiteColor : Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            myHeaderBgColor = myWhiteColor;
        }
        myHeaderOutter.setBackgroundColor(myHeaderBgColor);

        // Padding by the status bar height places the header content below the status bar, and the
        // height adds that amount on top of 44 design units.
        myHeaderInner.setPadding(0, TycApplication.statusBarHeight, 0, 0);

        ViewGroup.LayoutParams lp = myHeaderInner.getLayoutParams();
        // getRealPx scales from a 375-unit design width to the screen width: on a 1080 px wide
        // screen, 44 becomes 44*1080/375 = 126 px after integer division, and statusBarHeight is
        // added to that.
        lp.height = getRealPx(44) + TycApplication.statusBarHeight;
        myHeaderInner.setLayoutParams(lp);

        int leftRightPadding = getRealPx(15);
        View leftView = contentLayout.findViewById(R.id.btn_left);
        View rightView = contentLayout.findViewById(R.id.btn_right);
        leftView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        rightView.setPadding(leftRightPadding, 0, leftRightPadding, 0);

        int iconSpace = getRealPx(7);
        int titleFontSize = getRealPx(15);

        View leftIcon = leftView.findViewById(R.id.btn_left_img);
        // The title and badge views are found by their tags "txt" and "num" within each button.
        TextView leftTitle = (TextView)leftView.findViewWithTag("txt");
        ImageView leftDot = (ImageView)leftView.findViewWithTag("num");

        View rightIcon = rightView.findViewById(R.id.btn_right_img);
        TextView rightTitle = (TextView)rightView.findViewWithTag("txt");
        ImageView rightDot = (ImageView)rightView.findViewWithTag("num");

        RelativeLayout.LayoutParams lp_LeftIcon = (RelativeLayout.LayoutParams)leftIcon.getLayoutParams();
        lp_LeftIcon.width = getRealPx(22);
        leftIcon.setLayoutParams(lp_LeftIcon);

        RelativeLayout.LayoutParams lp_RightIcon = (RelativeLayout.LayoutParams)rightIcon.getLayoutParams();
        lp_RightIcon.width = getRealPx(20);
        rightIcon.setLayoutParams(lp_RightIcon);

        int redDotSize = getRealPx(12);
        RelativeLayout.LayoutParams lp_LeftDot = (RelativeLayout.LayoutParams)leftDot.getLayoutParams();
        lp_LeftDot.width = redDotSize;
        lp_LeftDot.height = redDotSize;
        // A negative right margin lets the dot extend past the icon's edge, by 7 units on the left
        // button and 5 on the right.
        lp_LeftDot.rightMargin = -getRealPx(7);
        lp_LeftDot.topMargin = getRealPx(7);
        leftDot.setLayoutParams(lp_LeftDot);

        RelativeLayout.LayoutParams lp_RightDot = (RelativeLayout.LayoutParams)rightDot.getLayoutParams();
        lp_RightDot.width = redDotSize;
        lp_RightDot.height = redDotSize;
        lp_RightDot.rightMargin = -getRealPx(5);
        lp_RightDot.topMargin = getRealPx(7);
        rightDot.setLayoutParams(lp_RightDot);

        RelativeLayout.LayoutParams lp_LeftTitle = (RelativeLayout.LayoutParams)leftTitle.getLayoutParams();
        lp_LeftTitle.leftMargin = iconSpace;
        RelativeLayout.LayoutParams lp_RightTitle = (RelativeLayout.LayoutParams)rightTitle.getLayoutParams();
        lp_RightTitle.leftMargin = iconSpace;

        leftTitle.setLayoutParams(lp_LeftTitle);
        rightTitle.setLayoutParams(lp_RightTitle);

        leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
        rightTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);

        myHeaderLeftDotView = leftDot;
        myHeaderRightDotView = rightDot;

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a button hides its badge at once and then informs the page through
                // syncPageContent.
                myHeaderLeftDotView.setVisibility(View.GONE);
                if (mH5View != null){
                    mH5View.loadJavascript("syncPageContent('onLeftBtnTap')");
                }
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHeaderRightDotView.setVisibility(View.GONE);
                if (mH5View != null){
                    mH5View.loadJavascript("syncPageContent('onRightBtnTap')");
                }
            }
        });

        if (mH5View != null){
            // With a native header present, the page is no longer laid out in full screen.
            mH5View.setFullScreen(false);

            // View.OnScrollChangeListener is available from API 23, and the listener is added only
            // when the band height is positive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mBoundHeight > 0){
                mH5View.setWebViewScrollListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v,
                                               int scrollX, int scrollY,
                                               int oldScrollX, int oldScrollY) {
                        // Inside the band, header alpha grows linearly with scroll: with a 300 px
                        // band, scrollY 150 gives 150*255/300 = 127. Past the band, the solid
                        // color is set only on the first event, as tracked by myHeaderFlag.
                        if (scrollY < mBoundHeight){
                            myHeaderFlag = 1;
                            int alpha = (int)((float)scrollY * 255 / (float)mBoundHeight);
                            myHeaderInner.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
                        } else {
                            if (myHeaderFlag < 2){
                                myHeaderFlag = 2;
                                myHeaderInner.setBackgroundColor(myWhiteColor);
                            }
                        }
                    }
                });
            }

            // optBoolean returns false when the JSON omits pullDown, so pull-to-refresh is then
            // disabled.
            mH5View.setPullDownEnabled(pullDown);
        }
    }

    private int getRealPx(int px){
        // Zero and negative values are returned unscaled; callers negate after scaling to get
        // negative margins.
        return px > 0 ? px * TycApplication.screenWidth / 375 : px;
    }

    private void showInnerHeaderFunc(final String json) {
        // Only a page whose siteUrl starts with home/market.htm may build the inner header;
        // requests from any other page are ignored.
        if (TextUtils.isEmpty(json)
                 || TextUtils.isEmpty(siteUrl)
                 || !siteUrl.startsWith("home/market.htm")){ return; }
        try {
            JSONObject jsonObj = new JSONObject(json);
            String colorStr = jsonObj.optString("color");
            // Missing keys give defaults: an empty color, boundHeight 0 and pullDown false.
            // Malformed JSON is only logged.
            int boundHeight = jsonObj.optInt("boundHeight");
            boolean pullDown = jsonObj.optBoolean("pullDown");
            initMarketView(colorStr, boundHeight, pullDown);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void switchHeaderBgColorFunc(final String colorStr) {
        // Ignored until the inner header exists; an invalid color leaves the current one
        // unchanged.
        if (TextUtils.isEmpty(colorStr)
                || !hasInnerHeader
                || myHeaderOutter == null){ return; }

        try {
            myHeaderBgColor = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            return;
        }
        myHeaderOutter.setBackgroundColor(myHeaderBgColor);
    }

    private void syncLdMarketDotFunc(String json) {
        // The badges follow the counts: shopNums above 0 shows the left dot and offerNums above 0
        // shows the right dot; missing keys count as 0 and hide them.
        if (!hasInnerHeader
                || myHeaderOutter == null
                || TextUtils.isEmpty(json)){ return; }

        try {
            JSONObject jsonObj = new JSONObject(json);
            int leftShow = jsonObj.optInt("shopNums");
            int rightShow = jsonObj.optInt("offerNums");
            myHeaderLeftDotView.setVisibility(leftShow > 0 ? View.VISIBLE : View.GONE);
            myHeaderRightDotView.setVisibility(rightShow > 0 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
