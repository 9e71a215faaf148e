/*
 * Resolves directories for other code. Shared folders under the external storage root hold files
 * that other apps must read or write. App cache folders prefer external cache and fall back to
 * internal cache. Both methods create a missing folder and return its absolute path without
 * checking the result of mkdirs. getAndroidId reads the secure ANDROID_ID setting.
 */
package app.common;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.evvidor.boxe2.TycApplication;

import java.io.File;

/**
 * 存储路径: 外部存储状态, 外部存储下的目录, 应用缓存目录; Android ID
 */
public class StorageUtil {

    /**
     * 外部存储是否已挂载可写
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 外部存储根目录下的 dir 目录 (相机照片, 安装包等需与其他应用共享的文件), 不存在时创建
     */
    public static String getExternalCachePath(String dir) {
        // Only meaningful when external storage is mounted, which CameraHelper checks before
        // calling.
        File file = new File(Environment.getExternalStorageDirectory(), dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 应用自己的缓存目录下的 dir 目录 (外部缓存优先, 否则内部缓存), 不存在时创建
     */
    public static String getCacheDirPath(String dir) {
        Context context = TycApplication.getInstance();
        // getExternalCacheDir can return null even when storage is mounted, so both cases fall
        // back to the internal cache directory.
        File root = isExternalStorageMounted() ? context.getExternalCacheDir() : null;
        if (root == null) {
            root = context.getCacheDir();
        }
        File file = new File(root, dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
