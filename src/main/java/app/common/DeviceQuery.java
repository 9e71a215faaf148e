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
        append(sb, "androidID", TycApplication.deviceUuid);
        append(sb, "imei", TycApplication.appSecret);
        append(sb, "imsi", TycApplication.baseUrl);
        append(sb, "utdid", TycApplication.sessionKey);
        append(sb, "serial", TycApplication.userToken);
        append(sb, "product", Build.PRODUCT);
        append(sb, "model", Build.MODEL);
        append(sb, "device", Build.DEVICE);
        append(sb, "manufacturer", Build.MANUFACTURER);
        append(sb, "devuid", String.valueOf(TycApplication.loginStep));
        append(sb, "chluid", String.valueOf(TycApplication.loadState));
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        if (!StringUtil.isBlank(value)) {
            sb.append('&').append(key).append('=').append(StringUtil.encodeUrl(value));
        }
    }
}
