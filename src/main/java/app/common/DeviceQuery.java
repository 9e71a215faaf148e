/*
 * Builds the device part of a request query from the identifiers stored on TycApplication and from
 * Build fields. Both the device report and the version check append it. Each pair starts with '&',
 * so the result must follow a URL that already has "?key=value".
 */
package app.common;

import android.os.Build;

import com.evvidor.boxe2.TycApplication;

/**
 * 服务器请求中附带的设备信息查询串
 */
public class DeviceQuery {

    /**
     * @return "&key=value" 形式的设备字段 (值经过URL编码, 空值省略)
     */
    public static String buildDeviceQuery() {
        StringBuilder sb = new StringBuilder();
        append(sb, "androidID", TycApplication.androidId);
        append(sb, "imei", TycApplication.imei);
        append(sb, "imsi", TycApplication.imsi);
        append(sb, "utdid", TycApplication.utdid);
        append(sb, "serial", TycApplication.serial);
        append(sb, "product", Build.PRODUCT);
        append(sb, "model", Build.MODEL);
        append(sb, "device", Build.DEVICE);
        append(sb, "manufacturer", Build.MANUFACTURER);
        append(sb, "devuid", String.valueOf(TycApplication.deviceUid));
        append(sb, "chluid", String.valueOf(TycApplication.channelUid));
        return sb.toString();
    }

    /**
     * Blank values (null, "", only spaces) are left out entirely rather than sent as "key="; other
     * values are form-encoded, so a model of "A B" is sent as "&model=A+B".
     */
    private static void append(StringBuilder sb, String key, String value) {
        if (!StringUtil.isBlank(value)) {
            sb.append('&').append(key).append('=').append(StringUtil.encodeUrl(value));
        }
    }
}
