package app.common;

import android.content.Context;

/**
 * 应用内本地广播的 action, 存储目录名, 当前微信 AppID
 */
public class AppConstants {
    /** 关闭新窗口后在打开者中执行的回调 */
    public static final String actionCloseResult = "com.evvidor.boxe2.action.CLOSE_RESULT";
    /** 微信登录结果 */
    public static final String actionWeixinLogin = "com.evvidor.boxe2.action.WEIXIN_LOGIN";
    /** 微信分享结果 */
    public static final String actionWeixinShare = "com.evvidor.boxe2.action.WEIXIN_SHARE";
    /** 第三方支付结果 (微信支付, 杉德支付) */
    public static final String actionTpResult = "com.evvidor.boxe2.action.TP_RESULT";
    /** 同步底部菜单红点 */
    public static final String actionSyncTabBarDot = "com.evvidor.boxe2.action.SYNC_TABBAR_DOT";

    /** 安装包下载目录 */
    public static final String dirApk = "boxe2/apk";
    /** 相机照片目录 */
    public static final String dirCamera = "boxe2/camera";
    /** 图片缓存目录 (裁剪, 压缩, 下载, 分享图片) */
    public static final String dirPhotoCache = "boxe2/photo";

    /**
     * 当前使用的微信 AppID (微信回调页面用它创建 IWXAPI)
     */
    public static String getWxAppId(Context context) {
        // Empty string when no AppID has been saved yet.
        return context.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).getString("wxAppId", "");
    }

    public static void setWxAppId(Context context, String appId) {
        // commit writes synchronously, so the value is on disk before return and a caller on the
        // UI thread waits for it.
        context.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("wxAppId", appId).commit();
    }

    /**
     * 不做任何事: 参数 (包名) 不被使用, action 名为固定常量
     */
    public static void ignore(String packageName) {
    }
}
