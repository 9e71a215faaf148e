/*
 * Collects log entries in memory from construction on and serialises them as one JSON record,
 * together with the package name and start and end times. Every method is synchronized because all
 * of them append to or read the same entry array.
 */
package app.paylog;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集支付日志条目, 生成一条待上传的记录 (JSON)
 */
public class LogCollector {
    private final String packageName;
    /**
     * The record's start is the moment the collector was created, not when the first entry was
     * added.
     */
    private final long startTime = System.currentTimeMillis();
    private final JSONArray entries = new JSONArray();

    public LogCollector(Context context) {
        packageName = context.getPackageName();
    }

    public synchronized void addText(String label, String title, String content) {
        add("text", label, title, content);
    }

    public synchronized void addError(String label, String title, Throwable throwable) {
        // A null throwable gives an empty stack trace string.
        add("error", label, title, Log.getStackTraceString(throwable));
    }

    public synchronized void addErrorDetail(String label, String title, Throwable throwable, String detail) {
        add("error", label, title, detail + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * @param pendingRecord 随记录一起上传的附加内容 (可为空)
     * @return {pkg, start, end, extra, logs:[{type, label, title, content, time}]}
     */
    public synchronized String buildRecord(String pendingRecord) {
        JSONObject record = new JSONObject();
        try {
            record.put("pkg", packageName);
            record.put("start", startTime);
            record.put("end", System.currentTimeMillis());
            if (pendingRecord != null && pendingRecord.length() > 0) {
                record.put("extra", pendingRecord);
            }
            // Entries are never cleared, so a later build again includes every earlier entry.
            record.put("logs", entries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record.toString();
    }

    /**
     * org.json drops a key whose value is null, so a null label, title or content leaves that
     * field out of the entry.
     */
    private void add(String type, String label, String title, String content) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("type", type);
            entry.put("label", label);
            entry.put("title", title);
            entry.put("content", content);
            entry.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        entries.put(entry);
    }
}
