/*
 * Handles network-change broadcasts. It first stores the new network type in a shared static
 * field, then asks the activity stack to notify each open page, so pages that read that field get
 * the new value.
 */
package ald.skb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvidor.boxe2.TycApplication;

import app.common.ActivityStack;
import app.common.NetworkUtils;

/**
 * 网络变化广播：记下当前网络类型（TycApplication.networkType），并通知每个页面
 */
public class LdNetStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TycApplication.networkType = NetworkUtils.getNetworkType(context);
		ActivityStack.getInstance().netStateChanged();
	}
}
