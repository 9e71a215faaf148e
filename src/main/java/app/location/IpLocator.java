/*
 * Resolves a coarse location (province, city, city code) on a background thread and hands it to a
 * listener. locate starts one worker thread at a time. The worker may load a list of providers
 * from apiListUrl through loadApis, then tries them in order through tryApi and resolveApi, or
 * uses a default provider URL when no list was loaded. resolveApi either parses the provider's
 * JSON itself or forwards the raw reply to a callback URL through queryLocation. All state is
 * static and shared by every caller: a successful result is cached in location and returned at
 * once by later calls, and calls made while a lookup runs are chained onto the pending listener.
 */
package app.location;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpLocator {
    private static String TAG = "IpUtil";
    private static String apiListUrl;
    private static String localIp;
    /**
     * Stays false unless changed elsewhere, so log prints nothing by default.
     */
    private static boolean debug = false;
    /**
     * Cached result, written only by queryLocation or resolveApi on success. Once it is non-null,
     * locate never starts another lookup. After a failed lookup it stays null, so the next locate
     * tries again.
     */
    private static LocationInfo location;
    /**
     * Listener of the running lookup; locate may replace it with a wrapper that calls several
     * listeners in turn.
     */
    private static LocationListener listener;
    /**
     * Filled only by loadApis; while it is null or empty the worker calls resolveApi(null) and
     * uses the default provider URL.
     */
    private static LocationApi[] apis;
    /**
     * 运行解析线程的标志
     */
    private static boolean running;

    /**
     * Drops the message when debug is off or the message is empty.
     */
    private static void log(String msg) {
        if (debug) {
            if (!HttpUtils.isEmpty(msg)) {
                Log.i(TAG, msg);
            }
        }
    }

    /**
     * Has three outcomes. When idle with no cached result, it stores the arguments and starts the
     * worker. When idle with a cached result, it calls the listener at once on the calling thread.
     * While a lookup runs, it chains the listener onto the pending one. A null listener is allowed
     * in all three cases.
     */
    public static void locate(String apiListUrl, final LocationListener listener) {
        if (!running) {
            if (location == null) {
                IpLocator.apiListUrl = apiListUrl;
                IpLocator.listener = listener;
                if (location == null && !running) {
                    running = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This reads the captured parameter, which holds the same value just
                            // stored in the static field.
                            if (!HttpUtils.isEmpty(apiListUrl)) {
                                loadApis();
                            }
                            if (apis == null || apis.length <= 0) {
                                resolveApi(null);
                            } else {
                                // The first provider that yields a location wins, and later
                                // entries are not contacted.
                                for (LocationApi api : apis) {
                                    if (tryApi(api)) {
                                        break;
                                    }
                                }
                            }
                            // Reads the static field, not the parameter, so listeners chained
                            // while the thread ran are also notified; location is null if every
                            // provider failed.
                            if (IpLocator.listener != null) {
                                IpLocator.listener.onReceiveLocation(location);
                            }
                            // Cleared only after the callback has returned, so locate calls made
                            // from inside the callback still see a running lookup.
                            running = false;
                        }
                    }).start();
                }
            } else if (listener != null) {
                listener.onReceiveLocation(location);
            }
        } else if (listener != null) {
            // Each caller that arrives during a lookup wraps the current listener. If A started
            // the lookup and B then C joined, the field becomes wrap(wrap(A, B), C), which calls
            // A, B, C in that order.
            final LocationListener waiting = IpLocator.listener;
            IpLocator.listener = new LocationListener() {
                @Override
                public void onReceiveLocation(LocationInfo info) {
                    waiting.onReceiveLocation(info);
                    listener.onReceiveLocation(info);
                }
            };
        }
    }

    /**
     * Posts the raw provider reply under the key "location" and expects JSON back with a boolean
     * status. Only status true stores a new LocationInfo and returns true. Empty input, an empty
     * reply, status false or malformed JSON all return false and leave location unchanged.
     */
    private static boolean queryLocation(String name, String url, String apiResponse) {
        log("getCallbackLocation()");
        boolean res = false;
        if (!HttpUtils.isEmpty(url) && !HttpUtils.isEmpty(apiResponse)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("location", apiResponse);
            String str = HttpUtils.httpPost(url, params);
            if (!HttpUtils.isEmpty(str)) {
                try {
                    JSONObject obj = new JSONObject(str);
                    if (obj.optBoolean("status")) {
                        LocationInfo info = new LocationInfo(name);
                        info.setProvince(obj.optString("province"));
                        info.setCity(obj.optString("city"));
                        info.setDistrict(obj.optString("district"));
                        info.setCityCode(obj.optString("cityCode"));
                        info.setProvinceCode(obj.optString("provinceCode"));
                        location = info;
                        log("province=" + info.getProvince());
                        res = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * A null api, or one with an empty url, falls back to buildApiUrl("baidu"). When the api has a
     * callback URL, the reply is resolved remotely through queryLocation. Otherwise it is parsed
     * here.
     */
    private static boolean resolveApi(LocationApi api) {
        String apiUrl = "";
        String cbUrl = "";
        if (api != null) {
            apiUrl = api.getUrl();
            cbUrl = api.getCallbackUrl();
        }
        if (HttpUtils.isEmpty(apiUrl)) {
            apiUrl = buildApiUrl("baidu");
        }
        String response = HttpUtils.httpGet(apiUrl);
        if (!HttpUtils.isEmpty(response)) {
            if (!HttpUtils.isEmpty(cbUrl)) {
                return queryLocation("baidu", cbUrl, response);
            } else {
                try {
                    JSONObject obj = new JSONObject(response);
                    // In this branch the provider reports success with status 0.
                    if (obj.optInt("status") == 0) {
                        String address = obj.optString("address");
                        if (address != null) {
                            // The address is split on '|': index 1 is the province and index 2 the
                            // city, and "None" in either is skipped. Example: "CN|Hubei|Wuhan|x"
                            // gives province "Hubei" and city "Wuhan"; "CN|None" stores nothing.
                            String[] part = address.split("\\|");
                            if (part.length > 1) {
                                String province = part[1];
                                if (!"None".equalsIgnoreCase(province)) {
                                    LocationInfo info = new LocationInfo("baidu");
                                    info.setProvince(province);
                                    if (part.length > 2) {
                                        String city = part[2];
                                        if (!"None".equalsIgnoreCase(city)) {
                                            info.setCity(city);
                                        }
                                    }
                                    // The result is stored only when content.address_detail
                                    // exists. A parsed province without that object still returns
                                    // false.
                                    JSONObject content = obj.optJSONObject("content");
                                    if (content != null) {
                                        JSONObject detail = content.optJSONObject("address_detail");
                                        if (detail != null) {
                                            info.setCityCode(detail.optString("city_code"));
                                            location = info;
                                            log(info.getProvince() + " " + info.getCity());
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Only the "baidu" provider name has a URL; any other name gets an empty string.
     */
    private static String buildApiUrl(String ipProvider) {
        if ("baidu".equals(ipProvider)) {
            return "http://api.map.baidu.com/location/ip?ak=" + String.valueOf(new char[]{});
        }
        return "";
    }

    /**
     * Dispatches by provider name. Only "baidu" is handled, so other names and null return false
     * and the loop in locate moves on.
     */
    private static boolean tryApi(LocationApi api) {
        if (api != null) {
            String name = api.getApiName();
            if ("baidu".equals(name)) {
                return resolveApi(api);
            }
        }
        return false;
    }

    /**
     * Returns the text after the first occurrence of start, up to the next occurrence of end.
     * Example: ("a[b]c", "[", "]") gives "b". An empty str or a missing marker gives "".
     */
    private static String substringBetween(String str, String start, String end) {
        if (!HttpUtils.isEmpty(str)) {
            int startIndex = str.indexOf(start);
            if (startIndex >= 0) {
                String rest = str.substring(startIndex + start.length());
                int endIndex = rest.indexOf(end);
                if (endIndex >= 0) {
                    return rest.substring(0, endIndex);
                }
            }
        }
        return "";
    }

    /**
     * Uses do { } while (false) as a block that break can leave early. An already cached localIp
     * returns true without fetching the list, so apis keeps whatever it held before. An empty
     * apiListUrl only fetches the IP. Otherwise the list is fetched. The method returns true when
     * apis is replaced or the IP is known.
     */
    private static boolean loadApis() {
        log("getLocalIp()");
        boolean res = false;
        do {
            if (!HttpUtils.isEmpty(localIp)) {
                res = true;
                break;
            }
            if (HttpUtils.isEmpty(apiListUrl)) {
                res = fetchLocalIp();
                break;
            }
            String response = HttpUtils.httpGet(apiListUrl);
            if (HttpUtils.isEmpty(response)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.optBoolean("status")) {
                    if (!HttpUtils.isEmpty(obj.optString(""))) {
                        localIp = obj.optString("");
                    }
                    log("localIp=" + localIp);
                    JSONArray array = obj.optJSONArray("methods");
                    if (array != null) {
                        if (array.length() > 0) {
                            // Filled into a local array and assigned afterwards, so apis never
                            // holds a partly built list. An empty or missing "methods" array
                            // leaves apis unchanged.
                            LocationApi[] loadedApis = new LocationApi[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                // getJSONObject throws for an entry that is not an object; the
                                // catch below then leaves apis unchanged.
                                JSONObject item = array.getJSONObject(i);
                                LocationApi api = new LocationApi();
                                api.setApiName(item.optString("apiName"));
                                api.setUrl(item.optString("url"));
                                // setIpName stores nothing, so this value is read and discarded.
                                api.setIpName(item.optString("ipName", ""));
                                api.setCallbackUrl(item.optString("callbackUrl"));
                                loadedApis[i] = api;
                            }
                            res = true;
                            apis = loadedApis;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return res;
    }

    /**
     * Fetches a reply, pulls the IP text out with substringBetween and caches it in localIp. It
     * returns false when the request or the extraction yields nothing.
     */
    private static boolean fetchLocalIp() {
        log("");
        String json = HttpUtils.httpGet("");
        if (!HttpUtils.isEmpty(json)) {
            // Spaces are stripped first so that the marker search does not depend on the spacing
            // of the JSON.
            String compact = json.replaceAll(" ", "");
            String ip = substringBetween(compact, "", "\"");
            if (!HttpUtils.isEmpty(ip)) {
                localIp = ip;
                log("localIp=" + localIp);
                return true;
            }
        }
        return false;
    }

}
