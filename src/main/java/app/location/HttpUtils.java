/*
 * Adds to HttpUtil two static helpers that forward to StringUtil's empty check and URL encoding.
 */
package app.location;

import app.common.HttpUtil;
import app.common.StringUtil;

/**
 * 定位用的 HTTP 工具: app.common.HttpUtil (httpGet, httpPost) 加上字符串判断和编码
 */
public class HttpUtils extends HttpUtil {

    public static boolean isEmpty(String str) {
        return StringUtil.isEmpty(str);
    }

    public static String urlEncode(String str) {
        return StringUtil.encodeUrl(str);
    }
}
