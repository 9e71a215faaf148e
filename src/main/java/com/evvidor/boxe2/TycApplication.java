/*
 * Application subclass that keeps process-wide state in public static fields and wires startup.
 * onCreate stores the instance, records the package name and runs initLibraries. initLibraries
 * initializes location, loads saved values through PrefsUtil, then fills in version, channel and
 * label from the package manager. setupApp is public and is not called from onCreate; it reads the
 * Android ID and registers lifecycle callbacks that count started activities, plus a connectivity
 * receiver that unregisterReceivers removes again. The callbacks use needsBackFlagCheck so that
 * the first activity started after all were stopped decides isThirdBackFlag.
 */
package com.evvidor.boxe2;

import ald.skb.receiver.LdNetStateReceiver;
import ald.skb.ui.BaseActivity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppConstants;
import app.common.PrefsUtil;
import app.common.StorageUtil;

import app.location.LocationInfo;

/**
 * 全局
 */
public class TycApplication extends Application {
  public static String homeTabName = "spe2Home";

  public static boolean splashShown = true;
  /**
   * 是否登录
   */
  public static boolean isLoggedIn;
  public static String utdid = "";
  public static boolean isPrivacyAgreed;
  public static String androidId     = "";
  public static String imsi          = "";
  public static String imei          = "";
  public static String serial        = "";
  public static String appLabel      = "";
  public static String versionName   = "";
  public static String packageName   = "";
  public static long   startTime;
  public static int    versionCode;
  public static int    screenHeight;
  public static boolean isNetworkListening;

  public static boolean isDebugMode;

  public static int networkType;
  public static int channelUid;
  public static int densityDpi;
  public static int deviceUid;
  public static String prvSign = "";
  public static String  sandPayOwner;
  public static String  payOrderNo = "";
  public static Intent pendingIntent;
  public static boolean isBackFlagEnabled;
  public static boolean isThirdBackFlag;
  public static int     subVersionCode;
  public static String  avatarFileName = "avatar.jpg";
  public static String  channelId = "";
  /**
   * A positive value replaces the channel read from the manifest meta-data in loadPackageInfo.
   */
  public static int     channelOverride ;
  public static int     screenWidth;
  public static LocationInfo location;
  public static String effectId = "";
  public static int statusBarHeight;
  public static int statusBarHeightDp;
  /**
   * Set in onCreate; getInstance returns null before that.
   */
  private static TycApplication instance;
  /**
   * setupApp sets this to 1 before registering the callbacks, so one more activity starting and
   * stopping goes 1 to 2 to 1 and never reaches 0.
   */
  private int  startedActivityCount;
  /**
   * True until a started activity has been checked, and set back to true when the started count
   * drops to 0.
   */
  private boolean needsBackFlagCheck = true;
  private BroadcastReceiver netStateReceiver;
  private BroadcastReceiver dynamicReceiver;

  public static float screenDensity;

  /**
   * Clears needsBackFlagCheck before the early return, so a start by a non-BaseActivity, or a
   * start while isBackFlagEnabled is false, still uses up the check. isThirdBackFlag becomes true
   * only when the activity's thirdBackFlag is 9.
   */
  private void recordBackFlag(Activity activity) {
    this.needsBackFlagCheck = false;

    if (!isBackFlagEnabled || !(activity instanceof BaseActivity)) return;

    BaseActivity baseActivity = (BaseActivity) activity;
    if (baseActivity.thirdBackFlag == 9) {
      isThirdBackFlag = true;
    } else {
      isThirdBackFlag = false;
    }
  }

  public static TycApplication getInstance() {
    return instance;
  }

  private void onAllActivitiesStopped(Activity activity) {
    this.needsBackFlagCheck = true;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);

  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * The PrefsUtil loads run before loadPackageInfo, whose ensureDefaults then only replaces imsi
   * and imei if they are still empty.
   */
  private void initLibraries() {
    LocationInfo.getInstance().init(this);

    PrefsUtil.loadPrvSign(this);
    PrefsUtil.loadDeviceIds(this);

    initAppState();
  }

  public static void resetPayState() {
    TycApplication.prvSign = "";
    TycApplication.payOrderNo = "";
  }

  private void registerActivityCallbacks() {
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

      public void onActivityCreated(Activity activity, Bundle bundle) {
      }

      public void onActivityDestroyed(Activity activity) {
      }

      public void onActivityPaused(Activity activity) {
      }

      public void onActivityResumed(Activity activity) {
      }

      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      }

      // Each start increments the count, and recordBackFlag runs only while needsBackFlagCheck is
      // set.
      public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        if (needsBackFlagCheck) {
          recordBackFlag(activity);
        }
      }

      public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (startedActivityCount == 0) {
          onAllActivitiesStopped(activity);
        }
      }
    });
  }

  /**
   * ensureDefaults runs first so imsi and imei are never null afterwards.
   */
  private void loadPackageInfo() {
    ensureDefaults();
    if (TextUtils.isEmpty(TycApplication.serial)) {
      TycApplication.serial = "";
    }
    try {
      PackageManager pkgManager = getPackageManager();
      String pkgName = getPackageName();
      PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, 0);

      // The version name gets a "v" prefix, so "1.2" becomes "v1.2".
      TycApplication.versionName = "v" + pkgInfo.versionName;
      TycApplication.versionCode = pkgInfo.versionCode;

      ApplicationInfo appInfo = pkgManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
      // Reads the integer meta-data entry "channel" (Bundle.getInt returns 0 when it is absent). A
      // positive channelOverride then wins; for example, an override of 7 gives "7" whatever the
      // manifest says.
      TycApplication.channelId = String.valueOf(appInfo.metaData.getInt("channel"));

      if (TycApplication.channelOverride > 0) {
        TycApplication.channelId = String.valueOf(TycApplication.channelOverride);
      }

      TycApplication.appLabel = (String) pkgManager.getApplicationLabel(appInfo);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * After this method runs, androidId is never null, because an empty or null ID becomes "".
   */
  public void setupApp() {
    String androidId = StorageUtil.getAndroidId(this);
    if (TextUtils.isEmpty(androidId)) {
      androidId = "";
    }
    TycApplication.androidId = androidId;

    this.startedActivityCount = 1;
    registerActivityCallbacks();
    registerNetworkReceiver();
  }

  private void registerNetworkReceiver() {
    // The null check makes repeated calls register only one receiver; unregisterReceivers resets
    // the field to null, so a later call registers again.
    if (this.netStateReceiver == null) {
      this.netStateReceiver = new LdNetStateReceiver();
      IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
      registerReceiver(this.netStateReceiver, filter);
    }
  }

  private void initAppState() {
    loadPackageInfo();
    initHooks();
  }

  private void initHooks() {
  }

  private void ensureDefaults() {
    if (TextUtils.isEmpty(TycApplication.imsi)) {
      TycApplication.imsi = "";
    }
    if (TextUtils.isEmpty(TycApplication.imei)) {
      TycApplication.imei = "";
    }
  }

  /**
   * Clears isNetworkListening and unregisters whichever receivers are set, nulling each one so
   * that a second call does not unregister the same receiver twice.
   */
  public void unregisterReceivers(boolean restore) {
    isNetworkListening = false;
    if (netStateReceiver != null) {
      unregisterReceiver(netStateReceiver);
      netStateReceiver = null;
    }
    if (dynamicReceiver != null) {
      unregisterReceiver(dynamicReceiver);
      dynamicReceiver = null;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The instance is assigned before initLibraries, so code reached during initialization can use
    // getInstance.
    instance = this;
    packageName = getPackageName();
    AppConstants.ignore(packageName);
    initLibraries();
  }
}
