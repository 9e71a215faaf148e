/*
 * Holds one location result (province, city, city code and timestamp) and turns it into a URL
 * query fragment. A shared static instance is returned by getInstance, and init copies the
 * location saved in preferences into the application-wide field. The constructor ignores its
 * source argument, and setProvinceCode and setDistrict discard their values, so only province,
 * city, cityCode and timestamp are kept.
 */
package app.location;

import android.content.Context;

import com.evvidor.boxe2.TycApplication;

import app.common.PrefsUtil;

/**
 * 位置信息
 */
public class LocationInfo {

    /**
     * 省份
     */
    private String province;
    /**
     * 地级市
     */
    private String city;
    /**
     * 地级市代码
     */
    private String cityCode;
    /**
     * 时间戳
     */
    private long timestamp;

    private static final LocationInfo instance = new LocationInfo(null);

    public static LocationInfo getInstance() {
        return instance;
    }

    /**
     * 载入保存的位置信息到 TycApplication.location
     */
    public void init(Context context) {
        // Overwrites the application-wide location with whatever PrefsUtil returns, including
        // null.
        TycApplication.location = PrefsUtil.loadLocation(context);
    }

    public LocationInfo(String source) {
    }

    public String getProvince() {
        return this.province;
    }

    public void setProvinceCode(String provinceCode) {
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return this.city;
    }

    public void setDistrict(String district) {
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return this.cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 构建查询字符串. 省份和城市的value经过编码.
     *
     * @return 返回查询字符串
     */
    public String buildQuery() {
        // Each non-empty field is appended with a leading '&', so the result can be added to an
        // existing query. Province and city are URL-encoded, and cityCode is appended raw.
        // Example: province "Hubei" and cityCode "218" with no city give
        // "&province=Hubei&cityCode=218"; with all three fields empty the result is "".
        StringBuilder sb = new StringBuilder("");
        if (!HttpUtils.isEmpty(this.province)) {
            sb.append("&province=" + HttpUtils.urlEncode(this.province));
        }
        if (!HttpUtils.isEmpty(this.city)) {
            sb.append("&city=" + HttpUtils.urlEncode(this.city));
        }
        if (!HttpUtils.isEmpty(this.cityCode)) {
            sb.append("&cityCode=" + this.cityCode);
        }
        return sb.toString();
    }
}
