/*
 * Stand-in for the QQ share SDK (com.tencent.tauth, Tencent Open SDK): no registry serves that SDK,
 * so this folder holds a plain replacement with the members app/share/QqShare.java uses.
 */
package com.tencent.tauth;

/**
 * Receives the result of a QQ / Qzone share.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
