/*
 * Prepares pictures for upload by downsampling them to a long side of at most 1280 and rewriting
 * them as JPEG in the photo cache. It also inserts bitmaps into the shared Pictures collection
 * through MediaStore and writes bitmaps as cache JPEG files. compressAndSave and saveJpegAs fall
 * back to a value instead of throwing: the original path or an empty string. saveImageToGallery
 * removes its half-written gallery entry when writing fails.
 */
package app.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.evvidor.boxe2.TycApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片处理: 压缩上传图片, 保存到相册, 保存为缓存 JPEG
 */
public class ImageUtils {
    /** 压缩后图片的最长边 */
    private static final int MAX_SIDE = 1280;

    /**
     * 把图片缩小到最长边不超过 1280 并以 JPEG (质量80) 存入图片缓存目录
     *
     * @return 压缩后的路径; 无法解码或保存时返回原路径
     */
    public static String compressAndSave(String path) {
        if (StringUtil.isBlank(path)) {
            return path;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels; a file it cannot decode
        // leaves outWidth at -1, so side is not positive and the path comes back unchanged.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        if (side <= 0) {
            return path;
        }
        int sample = 1;
        // The sample doubles until the long side divided by it is at most 1280: 4000 needs 2
        // (2000) and then 4 (1000), so the result can be well under 1280, and 1280 itself stays at
        // 1.
        while (side / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options drop inJustDecodeBounds, so this decode returns real pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null) {
            return path;
        }
        // The name comes from the source path's hash, so compressing the same path again
        // overwrites the same cache file.
        String name = "cmp_" + Integer.toHexString(path.hashCode());
        String saved = saveJpegAs(bmp, 80, AppConstants.dirPhotoCache, name);
        bmp.recycle();
        // saveJpegAs returns "" on failure, and the original path is returned in its place.
        return saved.length() > 0 ? saved : path;
    }

    /**
     * 保存图片到系统相册 (Pictures)
     *
     * @return 相册中的 Uri, 失败时返回 null
     */
    public static Uri saveImageToGallery(Bitmap bitmap, String displayName, String mimeType,
                                         Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        ContentResolver resolver = TycApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // RELATIVE_PATH exists only from Android 10; earlier releases store the image in the
        // provider's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            OutputStream out = resolver.openOutputStream(uri);
            try {
                // A missing stream or a failed compress is raised as an exception, so the catch
                // block removes the inserted row.
                if (out == null || !bitmap.compress(format, 100, out)) {
                    throw new IllegalStateException("compress failed");
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null) {
                // Deleting the row avoids an empty entry appearing in the gallery.
                resolver.delete(uri, null, null);
            }
            return null;
        }
    }

    /**
     * 把图片以 JPEG 存为缓存目录 dir 下的 name.jpg
     *
     * @return 文件路径, 失败时返回空串
     */
    public static String saveJpegAs(Bitmap bmp, int quality, String dir, String name) {
        // FileOutputStream truncates an existing file of the same name, so repeated saves replace
        // it.
        File file = new File(StorageUtil.getCacheDirPath(dir), name + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    return "";
                }
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
