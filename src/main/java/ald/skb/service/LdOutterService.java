/*
 * Downloads an install package, named by the url extra, into the apk cache directory on a
 * background thread. Unless silent, it then opens PermissionActivity with the file path, or shows
 * a failure toast. A synchronized set of in-flight urls blocks duplicate starts for the same url
 * and decides when the service stops: each finished download removes its url, and stopSelf runs
 * only once the set is empty.
 */
package ald.skb.service;

import ald.skb.ui.PermissionActivity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evvidor.boxe2.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.common.AppConstants;
import app.common.FileDownloader;
import app.common.StorageUtil;
import app.common.UpdateHelper;

/**
 * 安装包下载服务。读取的extras: url, name（提示用）, isSlient（UpdateDialog另带的packageName, vncode下载用不到）。
 * 安装包放在 getExternalCachePath(dirApk)/getPathOrEmpty(url)，已存在则不再下载；
 * 非静默时下载完成后打开PermissionActivity（apkFilePath）去安装。
 */
public class LdOutterService extends Service {

	/** 正在下载的url，同一个包不重复下载 */
	private final Set<String> downloading = new HashSet<String>();
	private Handler mainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent != null ? intent.getStringExtra("url") : null;
		// A url whose derived file name is empty is rejected, because that name is the file's name
		// inside the cache directory.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(UpdateHelper.getPathOrEmpty(url))) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		final boolean silent = intent.getBooleanExtra("isSlient", false);
		final String name = intent.getStringExtra("name");
		synchronized (downloading) {
			// add returns false when the url is already being downloaded, so a second start for
			// the same package does nothing more.
			if (!downloading.add(url)) {
				return START_NOT_STICKY;
			}
		}
		final File apkFile = new File(new File(StorageUtil.getExternalCachePath(AppConstants.dirApk)),
				UpdateHelper.getPathOrEmpty(url));
		// The start toast is skipped when the file is already cached, because no download will
		// happen.
		if (!silent && !apkFile.isFile()) {
			toast(getString(R.string.act_download_start, name == null ? "" : name));
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An existing file counts as success without any network access, so a repeated
				// request goes straight to the install page.
				boolean ok = apkFile.isFile() || FileDownloader.download(url, apkFile);
				if (!silent) {
					if (ok) {
						Intent it = new Intent(LdOutterService.this, PermissionActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("apkFilePath", apkFile.getAbsolutePath());
						startActivity(it);
					} else {
						toast(getString(R.string.act_download_failed));
					}
				}
				// The url is removed before stopIfIdle, so the emptiness check sees that this
				// download has finished.
				synchronized (downloading) {
					downloading.remove(url);
				}
				stopIfIdle();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		synchronized (downloading) {
			if (downloading.isEmpty()) {
				stopSelf();
			}
		}
	}

	/**
	 * Toasts must be shown on the main looper, and the download thread calls this method, so the
	 * toast is posted through the handler created in onCreate.
	 */
	private void toast(final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
