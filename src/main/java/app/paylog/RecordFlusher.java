/*
 * Runnable that LogFacade starts on its own thread to upload records through RecordUploader. It
 * first handles a record kept under a fixed key from an earlier run, then uploads the pending
 * record. On an IOException it passes the pending record to k.a under that same key for a later
 * run.
 */
package app.paylog;

import android.content.Context;
import android.text.TextUtils;

import app.net.RecordUploader;

import com.alipay.sdk.util.k;

import java.io.IOException;

final class RecordFlusher implements Runnable {
    final Context appContext;
    final String pendingRecord;

    RecordFlusher(Context context, String record) {
        appContext = context;
        pendingRecord = record;
    }

    @Override
    public void run() {
        RecordUploader uploader = new RecordUploader();
        // Resend a record left over from an earlier failed upload
        try {
            String storedRecord = k.b(appContext, "alipay_cashier_statistic_record", null);
            // k.a is called with only the key when the string from k.b is non-empty and upload
            // returns a non-null result. Any Throwable here is swallowed, so the second step still
            // runs.
            if (!TextUtils.isEmpty(storedRecord) && uploader.upload(appContext, storedRecord) != null) {
                k.a(appContext, "alipay_cashier_statistic_record");
            }
        } catch (Throwable ignored) {
        }

        try {
            if (TextUtils.isEmpty(pendingRecord))
                return;
            uploader.upload(appContext, pendingRecord);
        } catch (IOException networkFailure) {
            // Keep the record so that a later run can retry it
            k.a(appContext, "alipay_cashier_statistic_record", pendingRecord);
        } catch (Throwable ignored) {
        }
    }
}
