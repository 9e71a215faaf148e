/*
 * Tracks login state and reports it with device data to the server. Login and logout both store
 * the token through PrefsUtil, which also sets TycApplication.prvSign, and then call reportDevice.
 * reportDevice builds the report URL on the calling thread and sends it from a new thread,
 * ignoring the response. Logout and checkHeaderEmpty also send an empty param on the tab bar dot
 * action through LocalBroadcastManager, so listeners in this process hide their dots.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evvidor.boxe2.TycApplication;

import app.location.LocationInfo;

/**
 * 登录状态与设备上报: 设备信息上报服务器 (iploc/reportDevice), 登录 (保存令牌), 退出登录 (清除令牌和底部红点)
 */
public class DeviceReporter {

    /**
     * 在后台线程把设备信息, 位置和登录令牌上报服务器
     */
    public static void reportDevice() {
        String url = UrlBuilder.getBaseUrl() + "iploc/reportDevice?vncode=" + TycApplication.versionCode
                + "&channel=" + TycApplication.channelId + "&pkg=" + TycApplication.packageName
                + DeviceQuery.buildDeviceQuery() + "&sdkint=" + Build.VERSION.SDK_INT;
        // Location pairs are added only once a location is known; otherwise the report goes out
        // without them.
        LocationInfo loc = TycApplication.location;
        if (loc != null) {
            url += loc.buildQuery();
        }
        // An empty token, meaning logged out, sends no prv_sign pair at all.
        if (!TextUtils.isEmpty(TycApplication.prvSign)) {
            url += "&prv_sign=" + StringUtil.encodeUrl(TycApplication.prvSign);
        }
        // The URL is fixed before the thread starts, so a later change of token or location does
        // not alter this report.
        final String reportUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // httpGet turns any failure into an empty string, which is discarded, so a failed
                // report is not retried.
                HttpUtil.httpGet(reportUrl);
            }
        }).start();
    }

    /**
     * 登录: 保存页面给的令牌 (TycApplication.prvSign, 请求中的 prv_sign) 并上报
     */
    public static void updateWithParam(Context context, String token) {
        // The token is saved first, so reportDevice already reads it from TycApplication.prvSign.
        PrefsUtil.savePrvSign(context, token);
        reportDevice();
    }

    /**
     * 退出登录: 清除令牌, 隐藏底部菜单的全部红点, 并上报
     */
    public static void refreshTabBarDot(Context context) {
        // Saving an empty token before the report means the report carries no prv_sign.
        PrefsUtil.savePrvSign(context, "");
        clearTabBarDots(context);
        reportDevice();
    }

    /**
     * 页面显示时检查: 未登录 (令牌为空) 时底部菜单不显示红点
     */
    public static void checkHeaderEmpty() {
        if (TextUtils.isEmpty(TycApplication.prvSign)) {
            clearTabBarDots(TycApplication.getInstance());
        }
    }

    private static void clearTabBarDots(Context context) {
        Intent intent = new Intent(AppConstants.actionSyncTabBarDot);
        intent.putExtra("param", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
