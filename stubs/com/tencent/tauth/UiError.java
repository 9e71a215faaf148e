/*
 * Stand-in for the QQ share SDK (com.tencent.tauth, Tencent Open SDK): no registry serves that SDK,
 * so this folder holds a plain replacement with the members app/share/QqShare.java uses.
 */
package com.tencent.tauth;

/**
 * An error reported to {@link IUiListener#onError}.
 */
public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
