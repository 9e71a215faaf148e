/*
 * Checks the server for a newer version and offers it. runCallback builds the checkVersion URL,
 * fetches it on a new thread and posts the parsed result to the main thread. There onVersionInfo
 * decides whether to show UpdateDialog over the top activity and then reports to the callback.
 * Whether an automatic check shows a prompt depends on a per-version time from PrefsUtil,
 * NOTICE_INTERVAL and mode 1. The other methods help with installing: a file name from a download
 * URL, launching the package installer and checking for an installed package.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.evvidor.boxe2.TycApplication;

import java.io.File;

import app.dialog.UpdateDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新: 向服务器查询最新版本 (iploc/checkVersion), 有新版本时显示 UpdateDialog;
 * 安装包文件名, 安装安装包, 判断应用是否已安装
 */
public class UpdateHelper {

    /** 自动检查时, 已提示过 (跳过) 的版本在这段时间内不再提示 */
    private static final long NOTICE_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Called exactly once per runCallback, after any dialog has been shown.
     */
    public interface Callback {
        /**
         * 在主线程调用
         *
         * @param isChecked 是否取得了版本信息
         * @param newState  0 已是最新版本, 1 有新版本
         */
        void onCallback(boolean isChecked, int newState);
    }

    /**
     * 查询最新版本. 服务器返回 {status, vncode, vnname, title, content, leftBtn, rightBtn, url, mode}.
     *
     * @param manual    用户主动检查: 总是提示新版本; 否则 (启动时的自动检查) 跳过后一天内不再提示, 强制更新 (mode 1) 除外
     * @param onlyCheck 只查询, 不显示更新对话框
     * @param callback  可为 null
     */
    public static void runCallback(final boolean manual, final boolean onlyCheck, final Callback callback) {
        // The Handler is bound to the main looper, so runCallback may be called from any thread
        // and still reports on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = UrlBuilder.getBaseUrl() + "iploc/checkVersion?vncode=" + TycApplication.versionCode
                        + "&channel=" + TycApplication.channelId + "&pkg=" + TycApplication.packageName
                        + DeviceQuery.buildDeviceQuery();
                if (!TextUtils.isEmpty(TycApplication.prvSign)) {
                    url += "&prv_sign=" + StringUtil.encodeUrl(TycApplication.prvSign);
                }
                JSONObject json = null;
                // A network failure gives an empty string, and that or a parse failure leaves json
                // null.
                String content = HttpUtil.httpGet(url);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A response is used only when its status is true; anything else counts as no
                // information, so isChecked is false.
                final JSONObject info = json != null && json.optBoolean("status") ? json : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVersionInfo(info, manual, onlyCheck, callback);
                    }
                });
            }
        }).start();
    }

    private static void onVersionInfo(JSONObject info, boolean manual, boolean onlyCheck, Callback callback) {
        int newState = 0;
        // A version counts as new only when the server's vncode is strictly greater than the
        // installed one; an equal or missing (0) vncode keeps newState at 0.
        if (info != null && info.optInt("vncode") > TycApplication.versionCode) {
            newState = 1;
            int vncode = info.optInt("vncode");
            int mode = info.optInt("mode");
            // A version never prompted has a stored time of 0, so the gap is huge and noticed is
            // false; one prompted 3 hours ago is noticed, and an automatic check then skips it
            // unless mode is 1.
            boolean noticed = System.currentTimeMillis()
                    - PrefsUtil.loadVersionNotice(TycApplication.getInstance(), vncode) < NOTICE_INTERVAL;
            // 对话框显示在最上面的页面上
            Activity activity = ActivityStack.getInstance().currentActivity();
            // The dialog needs a live activity; with none or with a finishing one, no dialog is
            // shown, but the callback still reports newState 1.
            if (!onlyCheck && (manual || mode == 1 || !noticed) && activity != null && !activity.isFinishing()) {
                // Mode 1 changes the left button's default label; the url and vncode are handed to
                // the dialog.
                new UpdateDialog(activity).show(mode, info.optString("title", "发现新版本"),
                        info.optString("content"), info.optString("leftBtn", mode == 1 ? "退出应用" : "以后再说"),
                        info.optString("rightBtn", "立即更新"), info.optString("url"), vncode);
            }
        }
        if (callback != null) {
            // isChecked is true whenever valid information arrived, even when no newer version
            // exists.
            callback.onCallback(info != null, newState);
        }
    }

    /**
     * 地址中的文件名 (最后一段路径), 没有时返回空串
     */
    public static String getPathOrEmpty(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * 打开系统安装界面安装 apk (Android 7 起经 FileProvider ${packageName}.fileprovider 授权)
     */
    public static void installApk(File apkFile) {
        Context context = TycApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the installer is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 应用 (包名) 是否已安装
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 only test whether the package exists; NameNotFoundException means it is not
            // installed or not visible.
            TycApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
