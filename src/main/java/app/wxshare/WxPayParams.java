/*
 * Holds the fields of a payment request as strings and builds them from a JSONObject;
 * WxApiManager.pay copies each one into a PayReq. fromJson reads the app id with optString, so a
 * missing appid becomes an empty string. It reads the other fields only when their key is present
 * and leaves them null otherwise.
 */
package app.wxshare;

import org.json.JSONObject;

public class WxPayParams {

	private String appId;

	private String partnerId;

	private String prepayId;

	private String nonceStr;

	private String timeStamp;

	/**
	 * Default package value, kept unless the JSON has a wxpackage key.
	 */
	private String packageValue = "Sign=WXPay";

	private String sign;

	/**
	 * Returns null for null or non-JSONObject input, and also when any read throws, so callers
	 * never get an object left half-read. For example, {"appid":"a","partnerid":"p"} yields appId
	 * "a", partnerId "p" and packageValue "Sign=WXPay", with prepayId, nonceStr, timeStamp and
	 * sign left null.
	 */
	public static WxPayParams fromJson(Object jsonParam) {
		if (jsonParam == null || !(jsonParam instanceof JSONObject)) {
			return null;
		}
		JSONObject json = (JSONObject) jsonParam;
		WxPayParams params = new WxPayParams();
		try {
			params.setId(json.optInt("id"));
			params.setAppId(json.optString("appid"));
			// getString is called only after has, so an absent key does not throw and the field
			// keeps its default.
			if (json.has("partnerid")) {
				params.setPartnerId(json.getString("partnerid"));
			}
			if (json.has("prepayid")) {
				params.setPrepayId(json.getString("prepayid"));
			}
			if (json.has("wxpackage")) {
				params.setPackageValue(json.getString("wxpackage"));
			}
			if (json.has("noncestr")) {
				params.setNonceStr(json.getString("noncestr"));
			}
			if (json.has("timestamp")) {
				params.setTimestamp(json.getString("timestamp"));
			}
			if (json.has("sign")) {
				params.setSign(json.getString("sign"));
			}
			params.setTimeExpire(json.optLong("timeExpire"));

		} catch (Exception e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	public String getAppId() {
		return appId;
	}

	public void setId(int id) {
	}

	public void setTimeExpire(long timeExpire) {

	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public void setPackageValue(String packageValue) {
		this.packageValue = packageValue;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public void setPrepayId(String prepayId) {
		this.prepayId = prepayId;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * The getter and setter spell it Timestamp while the field is timeStamp; WxApiManager.pay
	 * reads it through getTimestamp.
	 */
	public String getTimestamp() {
		return timeStamp;
	}

	public void setTimestamp(String timestamp) {
		this.timeStamp = timestamp;
	}

}
