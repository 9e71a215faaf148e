/*
 * Runs an APK install once the app is allowed to install unknown packages, asking for that right
 * when needed. onCreate takes the APK path from the intent and finishes at once if it is empty;
 * otherwise checkPermissionGranted either installs straight away or requests
 * REQUEST_INSTALL_PACKAGES. A denied request shows a dialog that can open the system
 * unknown-sources screen under code 354. On return, onActivityResult checks again, then installs
 * or shows the dialog once more. finish also removes the activity from ActivityStack, where
 * onCreate added it.
 */
package ald.skb.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.evvidor.boxe2.TycApplication;

import java.io.File;

import app.common.ActivityStack;
import app.common.UpdateHelper;

public class PermissionActivity extends Activity {

	/**
	 * 353 identifies the install-permission flow; 354 identifies the return from the settings
	 * screen that the dialog opens.
	 */
	public final static int installRequestCode = 353;
	public final static int installRequestCodeSet = 354;

	private String apkFilePath;

	private void checkPermissionGranted(int requestCode) {
		String[] permissions = getPermissionsByRequestCode(requestCode);
		// A code with no known permissions has nothing to wait for, so the screen just closes.
		if (null == permissions || permissions.length <= 0) {
			onCanceled();
			return;
		}
		// Only the first entry is checked, which is enough since the one mapped code yields a
		// single permission.
		if (isGranted(permissions[0])) {
			onSucceed(requestCode);
		} else {
			requestPermissionFunc(permissions, requestCode);
		}
	}

	private String getMessageByRequestCode(int requestCode) {
		String message = "";
		if (requestCode == installRequestCode) {
			message = "升级新版本安装应用需要打开“未知来源权限”，请去“设置”中开启权限";
		}
		return message;
	}

	private String[] getPermissionsByRequestCode(int requestCode) {
		if (requestCode == installRequestCode) {
			return new String[] { Manifest.permission.REQUEST_INSTALL_PACKAGES };
		}
		return null;
	}

	private boolean hasAllPermissionsGranted(int[] grantResults) {
		// An empty result array, which Android delivers when a request is interrupted, counts as
		// denied.
		if (null == grantResults || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes a request code rather than a permission name; the install code queries
	 * canRequestPackageInstalls directly, and any other code falls back to the string overload.
	 */
	private boolean isGranted(int requestCode) {
		if (requestCode == installRequestCode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				PackageManager pm = getPackageManager();
				if (pm.canRequestPackageInstalls()) {
					return true;
				}
			} else {
				return true;
			}
			return false;
		}
		String[] permissions = getPermissionsByRequestCode(requestCode);
		if (null != permissions && permissions.length > 0) {
			return isGranted(permissions[0]);
		}
		return false;
	}

	private boolean isGranted(String permission) {
		if (permission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
			// Before Android O this right counts as granted; from O the package manager reports
			// whether this app may request installs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				PackageManager pm = getPackageManager();
				if (pm.canRequestPackageInstalls()) {
					return true;
				}
			} else {
				return true;
			}
			return false;
		}
		// Runtime checks exist only from Android M; on older versions permissions were granted at
		// install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private void onCanceled() {
		finish();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void onFailed(int requestCode) {
		String message = getMessageByRequestCode(requestCode);
		// Codes without a message skip the dialog and close the screen.
		if (TextUtils.isEmpty(message)) {
			onCanceled();
			return;
		}
		AlertDialog alertDlg = new AlertDialog.Builder(PermissionActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("温馨提示").setMessage(message).setCancelable(false).setPositiveButton("开启", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openSetting(installRequestCodeSet);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onCanceled();
			}
		}).show();
		// Returns true for every key, so the dialog closes only through its buttons or a released
		// back key, which cancels.
		alertDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					dialog.dismiss();
					onCanceled();
				}
				return true;
			}
		});
	}

	private void onSucceed(int requestCode) {
		// Install errors are swallowed and the screen closes either way.
		if (!TextUtils.isEmpty(apkFilePath)) {
			try {
				UpdateHelper.installApk(new File(apkFilePath));
			} catch (Exception e) {
			}
		}
		finish();
	}

	private void openSetting(int requestCode) {
		// Opens this app's own unknown-sources toggle, using the package name kept in
		// TycApplication.
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + TycApplication.packageName));
		startActivityForResult(intent, requestCode);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermissionFunc(String[] permissions, int requestCode) {
		if (null == permissions || permissions.length <= 0) {
			return;
		}
		requestPermissions(permissions, requestCode);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the stack entry added in onCreate is dropped on every exit.
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// resultCode is not consulted; the right is read again, so coming back from settings
		// without turning it on shows the dialog again.
		if (requestCode == installRequestCodeSet) {
			if (isGranted(installRequestCode)) {
				onSucceed(installRequestCode);
			} else {
				onFailed(installRequestCode);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (null != intent) {
			apkFilePath = intent.getStringExtra("apkFilePath");
		}
		ActivityStack.getInstance().addActivity(this);
		if (TextUtils.isEmpty(apkFilePath)) {
			finish();
		} else {
			checkPermissionGranted(installRequestCode);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == installRequestCode) {
			if (!hasAllPermissionsGranted(grantResults)) {
				onFailed(requestCode);
			} else {
				onSucceed(requestCode);
			}
		}
	}

}
