/*
 * Tries two sources in order and reports any miss or read failure as null rather than throwing.
 */
package app.storage;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

import app.common.HttpUtil;
import app.common.StorageUtil;

/**
 * 读取名为 name 的系统配置: 先取同名系统属性, 没有时读外部存储的 .SystemConfig/name 文件
 */
public class SystemConfigStore {

    /**
     * @return 配置内容, 都没有时返回 null
     */
    public static String read(String name) {
        String value = System.getProperty(name);
        // An empty property counts as absent, so the file is tried next.
        if (value != null && value.length() > 0) {
            return value;
        }
        if (!StorageUtil.isExternalStorageMounted()) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return HttpUtil.readStream(new FileInputStream(file));
        } catch (Exception e) {
            // Any error while opening or reading the file gives null, the same as a missing file.
            return null;
        }
    }
}
