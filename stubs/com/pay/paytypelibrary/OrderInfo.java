/*
 * Stand-in for the Sand pay library's com.pay.paytypelibrary.OrderInfo (no registry serves it):
 * a plain bean holding what app/wxshare/WxApiManager.launchMiniProgram needs to open the pay mini
 * program, filled with the setters from the pay JSON (BaseActivity.doMySandPay).
 */
package com.pay.paytypelibrary;

/**
 * Sand pay order: the WeChat mini program to open and the token it pays.
 */
public class OrderInfo {

    private String tokenId;
    private String wxAppId;
    private String ghOriId;
    private String pathUrl;
    private String miniProgramType;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getGhOriId() {
        return ghOriId;
    }

    public void setGhOriId(String ghOriId) {
        this.ghOriId = ghOriId;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getMiniProgramType() {
        return miniProgramType;
    }

    public void setMiniProgramType(String miniProgramType) {
        this.miniProgramType = miniProgramType;
    }
}
