/*
 * Entry screen that records launch-time state in TycApplication statics and then hands off to
 * MainActivity. It keeps a push intent for later and forwards a payment-result deep link as a
 * local broadcast. It finishes early when TycApplication.isNetworkListening shows the app is
 * already running. On a first launch it goes full screen, stores the real display metrics that
 * other screens scale from, and redirects.
 */
package ald.skb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evvidor.boxe2.TycApplication;

import app.common.AppConstants;
import app.common.NetworkUtils;

public class StartActivity extends Activity {

	private boolean hasInit;

	// 全屏Page Function
	private void fullScreenMyPageFunc(boolean lightFonts) {
		// Applies only from Lollipop, since setStatusBarColor needs API 21; older versions keep
		// the default window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			int systemUiVisibility;
			if (lightFonts) {
				systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			} else {
				systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
			// Skips setSystemUiVisibility when the flags already match, avoiding a needless UI
			// update.
			if (systemUiVisibility != decorView.getSystemUiVisibility()) {
				decorView.setSystemUiVisibility(systemUiVisibility);
			}
			if (!hasInit) {
				hasInit = false;
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Returns 0 when no WindowManager is available, since the new DisplayMetrics is then never
	 * filled.
	 */
	public static int getPhoneHeightPixels(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
		}
		return dm.heightPixels;
	}

	private void redirect() {
		TycApplication.networkType = NetworkUtils.getNetworkType(this);
		TycApplication.isNetworkListening = true;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String pushData = intent.getStringExtra("data");
		if (intent.getBooleanExtra("is_push", false) && !TextUtils.isEmpty(pushData)) {
			TycApplication.isDebugMode = true;
			// The intent is cloned so the stored copy stands apart from this activity's own
			// intent.
			TycApplication.pendingIntent = (Intent) intent.clone();
		}
		Uri uri = null;
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();
			if (null != uri) {
				String path = uri.getPath();
				if ("/sdalipayresult".equals(path)) {
					String payCode = uri.getQueryParameter("payCode");
					Intent payResultIntent = new Intent(AppConstants.actionTpResult);
					// payCode "2" maps to result 0; anything else, including a missing parameter,
					// maps to -1.
					payResultIntent.putExtra("result", "2".equals(payCode) ? 0 : -1);
					payResultIntent.putExtra("payType", "sand");
					LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(payResultIntent);
				}
			}
		}
		// The flag is set on the first launch, so a later launch, such as the payment deep link,
		// only delivers its data and closes instead of opening MainActivity again.
		if (TycApplication.isNetworkListening) {
			this.finish();
			return;
		}
		fullScreenMyPageFunc(true);
		TycApplication.isNetworkListening = true;
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics measures the whole display, including system bar areas; screenWidth feeds
		// the size scaling on other screens such as LdPictureActivity.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		TycApplication.screenWidth = dm.widthPixels;
		TycApplication.screenHeight = dm.heightPixels;
		TycApplication.densityDpi = dm.densityDpi;
		TycApplication.screenDensity = dm.density;
		redirect();
	}
}
