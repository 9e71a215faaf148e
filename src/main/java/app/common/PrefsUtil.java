/*
 * Stores app state in the private "first_pref" preferences. It copies the login token and install
 * id into static fields of TycApplication, so other code reads them without a Context. The load
 * methods must run before those fields are read. Writes use commit, which blocks until the data is
 * stored. The location is kept as a JSON string, and version notices as one long per version code.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvidor.boxe2.TycApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.location.LocationInfo;

/**
 * 保存在偏好设置 (first_pref) 中的数据: 登录令牌, 安装标识, 位置, 版本提示时间
 */
public class PrefsUtil {
    public static final String PREFS_NAME = "first_pref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 渠道号是否为有效的渠道 (正整数); 有效渠道必须显示隐私政策
     */
    public static boolean isValidCode(String code) {
        // Blank, non-numeric, zero and negative codes are invalid: "12" is valid, "abc" and "0"
        // are not.
        return StringUtil.toInt(code) > 0;
    }

    /**
     * 载入保存的登录令牌到 TycApplication.prvSign
     */
    public static void loadPrvSign(Context context) {
        TycApplication.prvSign = prefs(context).getString("prv_sign", "");
    }

    /**
     * 保存登录令牌 (空串表示退出登录) 并设置 TycApplication.prvSign
     */
    public static void savePrvSign(Context context, String token) {
        // A null token is stored as "", so the logged-out state is always the empty string and
        // never null.
        TycApplication.prvSign = token == null ? "" : token;
        // commit is synchronous, so the token is on disk when this method returns.
        prefs(context).edit().putString("prv_sign", TycApplication.prvSign).commit();
    }

    /**
     * 载入本安装的设备标识 utdid (首次生成随机值并保存) 到 TycApplication.utdid.
     * imei, imsi, serial 当前系统不允许普通应用读取, 保持为空.
     */
    public static void loadDeviceIds(Context context) {
        SharedPreferences sp = prefs(context);
        String utdid = sp.getString("utdid", "");
        if (utdid.length() == 0) {
            // A random UUID without dashes gives 32 hex characters, kept from then on because it
            // is stored.
            utdid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("utdid", utdid).commit();
        }
        TycApplication.utdid = utdid;
    }

    /**
     * 读取保存的位置, 没有时返回 null
     */
    public static LocationInfo loadLocation(Context context) {
        String str = prefs(context).getString("location", "");
        if (str.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(str);
            // Only province, city, cityCode and timestamp are restored; missing keys come back as
            // "" or 0.
            LocationInfo info = new LocationInfo(null);
            info.setProvince(json.optString("province"));
            info.setCity(json.optString("city"));
            info.setCityCode(json.optString("cityCode"));
            info.setTimestamp(json.optLong("timestamp"));
            return info;
        } catch (JSONException e) {
            // Unreadable JSON is treated as no saved location.
            return null;
        }
    }

    public static void saveLocation(Context context, LocationInfo info) {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value leaves the key out, so that field loads back as an
            // empty string.
            json.put("province", info.getProvince());
            json.put("city", info.getCity());
            json.put("cityCode", info.getCityCode());
            json.put("timestamp", info.getTimestamp());
        } catch (JSONException e) {
            // When put fails, the object built so far is still saved.
            e.printStackTrace();
        }
        prefs(context).edit().putString("location", json.toString()).commit();
    }

    /**
     * 保存某个新版本的提示时间 (毫秒)
     */
    public static void saveVersionNotice(Context context, int versionCode, long time) {
        // Each version gets its own key, such as "versionNotice_120", so a time stored for one
        // version has no effect on a newer one.
        prefs(context).edit().putLong("versionNotice_" + versionCode, time).commit();
    }

    /**
     * 某个新版本上次提示的时间 (毫秒), 未提示过为0
     */
    public static long loadVersionNotice(Context context, int versionCode) {
        return prefs(context).getLong("versionNotice_" + versionCode, 0);
    }
}
