/*
 * Offers two static helpers over a named private preferences file: one reads a single string and
 * one writes many.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 按名称读写应用私有的偏好设置
 */
public class PrefsStore {

    public static String getString(Context context, String prefName, String key, String defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * 写入全部键值, 其他已有的键保持不变
     */
    public static void putAll(Context context, String prefName, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null value makes Android remove that key instead of storing it.
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
