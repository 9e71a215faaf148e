/*
 * Fills in the default API-list address, then wraps the caller's listener so each non-null result
 * is stamped with the time it arrived.
 */
package app.location;

import android.text.TextUtils;

import app.common.UrlBuilder;

/**
 * 获取IP位置: 以服务器提供的定位API列表运行 IpLocator, 结果记下获取时间后交给监听器
 */
public class LocationFetcher {

    /**
     * @param apiListUrl 定位API列表的地址, 为空时使用服务器的 iploc/locMethods
     * @param listener   在后台线程收到位置 (找不到时为 null)
     */
    public static void requestLocation(String apiListUrl, final LocationListener listener) {
        if (TextUtils.isEmpty(apiListUrl)) {
            apiListUrl = UrlBuilder.getBaseUrl() + "iploc/locMethods";
        }
        IpLocator.locate(apiListUrl, new LocationListener() {
            @Override
            public void onReceiveLocation(LocationInfo info) {
                if (info != null) {
                    // The stamp is the receive time, not the request time, and a null result
                    // passes through unstamped.
                    info.setTimestamp(System.currentTimeMillis());
                }
                if (listener != null) {
                    listener.onReceiveLocation(info);
                }
            }
        });
    }
}
