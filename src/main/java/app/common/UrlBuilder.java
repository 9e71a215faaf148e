/*
 * Joins the app's server address, read from a string resource, with in-app relative paths.
 */
package app.common;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

/**
 * 服务器地址: 字符串资源 base_url, 以及站内页面的完整地址
 */
public class UrlBuilder {

    /**
     * 服务器地址 (以 / 结尾), 读取 R.string.base_url
     */
    public static String getBaseUrl() {
        return TycApplication.getInstance().getString(R.string.base_url);
    }

    /**
     * 站内相对地址 -> 服务器地址 + 相对地址
     */
    public static String buildUrl(String url) {
        String base = getBaseUrl();
        if (url == null) {
            return base;
        }
        // Drops one leading slash when both sides have one, so base "x/" with "/a" gives "x/a" and
        // not "x//a".
        if (base.endsWith("/") && url.startsWith("/")) {
            url = url.substring(1);
        }
        return base + url;
    }
}
