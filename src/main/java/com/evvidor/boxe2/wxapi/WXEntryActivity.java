/*
 * Activity that the WeChat Open SDK calls back after a mini-program launch, a login or a share.
 * onCreate and onNewIntent pass the incoming intent to IWXAPI.handleIntent, which calls onResp.
 * onResp turns the response into an integer result, sends it as a local broadcast through the
 * application instance, then finishes. Mini-program results go out on actionTpResult, and login
 * and share results on the WeChat login or share action. If the first intent is not handled, a
 * toast is shown and the activity closes without a broadcast.
 */
package com.evvidor.boxe2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.common.AppConstants;

/**
 * 微信登录、支付
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  /**
   * Created in onCreate with the app ID from AppConstants; onNewIntent reuses it.
   */
  private IWXAPI wxApi;
  private String appId;

  /**
   * Sends the same extras as the pay entry activity's result broadcast: result, appid and payType
   * "weixin".
   */
  private void sendResultBroadcast(int result){
    // 意图
    Intent broadcast = new Intent(AppConstants.actionTpResult);
    broadcast.putExtra("result", result);
    broadcast.putExtra("appid", appId);
    broadcast.putExtra("payType", "weixin");
    LocalBroadcastManager
      .getInstance(TycApplication.getInstance())
      .sendBroadcast(broadcast);
    finish();
  }

  private void sendAuthBroadcast(int respType, int result, String code){
    // An auth response is reported as a login; every other type is reported as a share.
    Intent broadcast = new Intent((respType==ConstantsAPI.COMMAND_SENDAUTH)?AppConstants.actionWeixinLogin:AppConstants.actionWeixinShare);
    broadcast.putExtra("errCode", result);
    // code holds the auth code for a login response and stays "" for a share.
    broadcast.putExtra("code", code);
    broadcast.putExtra("appid", appId);
    broadcast.putExtra("type", 1);
    LocalBroadcastManager
      .getInstance(TycApplication.getInstance())
      .sendBroadcast(broadcast);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ld_wxp_transparent);

    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    appId = AppConstants.getWxAppId(this);
    wxApi = WXAPIFactory.createWXAPI(this, appId);
    boolean handled = wxApi.handleIntent(getIntent(), this);

    if (!handled){
      Toast.makeText(this, "请检查微信版本", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    setIntent(intent);
    wxApi.handleIntent(intent, this);
  }

  // 微信发送请求到第三方应用时，会回调到该方法
  @Override
  public void onReq(BaseReq req) {
    return;
  }

  /*
  收到WXLaunchMiniProgram.Resp后，
  检验extMsg字段，仅在值为"0000"时代表支付成功！
   */
  @Override
  // 微信处理请求后回调该方法
  public void onResp(BaseResp resp) {
    // isThirdBackFlag is cleared on every response, before the response type is checked.
    TycApplication.isThirdBackFlag = false;
    int result = 0;

    if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
      // 微信小程序支付/拉起
      String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
      // The result stays 0 only when extMsg is exactly "0000"; any other value, including null,
      // gives -1.
      if (!"0000".equals(extMsg)) {
        result = -1;
      }
      sendResultBroadcast(result);
    }else{// 微信分享/登录
      String code = "";
      if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
        code = ((SendAuth.Resp) resp).code;
      }
      // ERR_OK is reported as 1 and any other code but ERR_UNSUPPORT as 2; ERR_UNSUPPORT leaves
      // result at 0.
      switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
          result = 1;
          break;
        case BaseResp.ErrCode.ERR_UNSUPPORT:
          break;
        default:
          result = 2;
          break;
      }
      sendAuthBroadcast(resp.getType(), result, code);
    }
  }
}
