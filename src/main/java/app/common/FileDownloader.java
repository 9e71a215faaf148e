/*
 * Downloads a URL into the app's photo cache directory under a name made from the URL, and reuses
 * a non-empty file already stored there. download writes to a ".tmp" sibling and renames it to the
 * target only after the whole body was read. The temp file is deleted on every path. All network
 * work happens on the calling thread, which blocks until it ends.
 */
package app.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 下载文件到图片缓存目录; 同一地址已下载过时直接返回缓存文件
 */
public class FileDownloader {

    /**
     * @return 本地文件路径, 失败时返回空串
     */
    public static String downloadFile(String url) {
        if (StringUtil.isBlank(url)) {
            return "";
        }
        File file = new File(StorageUtil.getCacheDirPath(AppConstants.dirPhotoCache), cacheName(url));
        // A zero-length file is treated as missing and downloaded again.
        if (file.isFile() && file.length() > 0) {
            return file.getAbsolutePath();
        }
        return download(url, file) ? file.getAbsolutePath() : "";
    }

    /**
     * 下载到 target: 先写 .tmp 文件, 完整后再改名, 中断的下载不会留下半个文件
     *
     * @return 是否成功
     */
    public static boolean download(String url, File target) {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // getInputStream throws for error statuses such as 404 or 500, so an error page is
            // never stored.
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Success needs a non-empty body and a successful rename; the finally block then
            // deletes the temp file, which after a rename no longer exists.
            return tmp.length() > 0 && tmp.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            tmp.delete();
        }
        return false;
    }

    /**
     * 缓存文件名: 地址的 MD5 加上原扩展名
     */
    private static String cacheName(String url) {
        // The query is cut off only to find the extension, while the hash covers the whole URL, so
        // "a.png?v=1" and "a.png?v=2" get different names that both end in ".png".
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        String ext = "";
        int dot = path.lastIndexOf('.');
        // An extension is kept only when the dot lies in the last path segment and is at most 5
        // characters long, dot included: "/x/pic.jpeg" gives ".jpeg", "/x.y/pic" gives "", and
        // "/a.backup" (7 characters) gives "".
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
            ext = path.substring(dot);
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(url.getBytes("UTF-8"))) {
                // Two hex digits per byte turn the 16-byte MD5 into a 32-character name.
                sb.append(String.format("%02x", b));
            }
            return sb.toString() + ext;
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the hex of the URL's hashCode is used instead.
            return Integer.toHexString(url.hashCode()) + ext;
        }
    }
}
