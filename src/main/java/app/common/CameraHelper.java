/*
 * Checks whether a link is an http(s) address, starts the camera app so it writes a photo into a
 * shared external directory, and shows short toasts. openCamera needs mounted external storage and
 * throws otherwise. The photo reaches the camera app through a FileProvider content Uri. The
 * caller learns the result in onActivityResult with the same requestCode, then reads the file from
 * the same directory and fileName.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * 相机拍照和链接判断
 */
public class CameraHelper {

    /**
     * 是否为 http/https 链接 (WebView 内打开), 否则交给其他应用
     */
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * 打开相机拍照, 照片保存为外部存储 dirCamera 目录下的 fileName; 结果回到 requestCode.
     * 无存储卡或无相机应用时抛出异常.
     */
    public static void openCamera(Activity activity, int requestCode, String fileName) {
        if (!StorageUtil.isExternalStorageMounted()) {
            throw new IllegalStateException("external storage not mounted");
        }
        File file = new File(StorageUtil.getExternalCachePath(AppConstants.dirCamera), fileName);
        // Removing an older file of the same name means a file found after the result came from
        // this capture, since a cancelled capture leaves none.
        if (file.exists()) {
            file.delete();
        }
        // getUriForFile needs a provider with this authority whose configured paths cover the
        // camera directory.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write its output to the Uri and read it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
