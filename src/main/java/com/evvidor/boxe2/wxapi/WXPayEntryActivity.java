/*
 * Activity that receives WeChat Pay callbacks through the Open SDK, reports each outcome as an
 * integer on the local actionTpResult broadcast, then finishes. An intent the SDK does not handle
 * is reported as 2 after a toast. A response of any type other than pay is reported as 3.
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
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

import app.common.AppConstants;

/**
 * 微信支付
 */
public class WXPayEntryActivity extends Activity
  implements IWXAPIEventHandler {

  private IWXAPI wxApi;
  private String appId;

  private void sendPayResultBroadcast(final int result){
    Log.i("xyz", "doMyBack");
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ld_wxp_transparent);

    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    appId = AppConstants.getWxAppId(this);
    wxApi = WXAPIFactory.createWXAPI(this, appId);
    boolean handled = wxApi.handleIntent(getIntent(), this);

    if (!handled) {
      Toast.makeText(this, "请检查微信版本", Toast.LENGTH_LONG).show();
      // The broadcast method also finishes the activity, so no other close is needed here.
      sendPayResultBroadcast(2);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    setIntent(intent);
    // A new intent reuses the wxApi built in onCreate.
    wxApi.handleIntent(intent, this);
  }

  // 微信发送请求到第三方应用时，会回调到该方法
  @Override
  public void onReq(BaseReq req) {
    return;
  }

  @Override
  // 微信支付后回调该方法
  public void onResp(BaseResp resp) {
    if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
      int result;
      // errCode mapping: ERR_OK gives 0, ERR_USER_CANCEL -1, ERR_AUTH_DENIED 1, any other code 2.
      switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
          result = 0;
          break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
          result = -1;
          break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
          result = 1;
          break;
        default:
          result = 2;
          break;
      }
      sendPayResultBroadcast(result);
    }else{
      // Non-pay responses give 3, a value the pay mapping never produces, so receivers can tell
      // them apart.
      sendPayResultBroadcast(3);
    }
  }
}
