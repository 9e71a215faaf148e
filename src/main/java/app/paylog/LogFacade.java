/*
 * Holds one LogCollector for the whole process, which static calls feed with text and error
 * entries. init creates it once. Until then, and after flushAndClose clears it, every log call
 * returns without effect. flushAndClose asks the collector for a record built from the pending
 * text and hands it to a RecordFlusher on a new thread. It then drops the collector, so a later
 * init starts a fresh one.
 */
package app.paylog;

import android.content.Context;

public class LogFacade {
    private static LogCollector logger;

    public static void init(Context appContext) {
        if (logger != null)
            return;
        logger = new LogCollector(appContext);
    }

    public static void flushInBackground(Context appContext, String pendingRecord) {
        new Thread(new RecordFlusher(appContext, pendingRecord)).start();
    }

    public static void logText(String label, String title, String content) {
        // Copying the static field into a local means the null check and the call use the same
        // object, even if flushAndClose clears the field in between.
        LogCollector logger = LogFacade.logger;
        if (logger == null)
            return;
        logger.addText(label, title, content);
    }

    public static void logError(String label, String title, Throwable throwable) {
        LogCollector logger = LogFacade.logger;
        if (logger == null)
            return;
        logger.addError(label, title, throwable);
    }

    public static void logErrorDetail(String label, String title, Throwable throwable, String detail) {
        LogCollector logger = LogFacade.logger;
        if (logger == null)
            return;
        logger.addErrorDetail(label, title, throwable, detail);
    }

    public static void logException(String label, Throwable throwable) {
        LogCollector logger = LogFacade.logger;
        if (logger == null)
            return;
        if (throwable == null || throwable.getClass() == null)
            return;
        logger.addError(label, throwable.getClass().getSimpleName(), throwable);
    }

    public static synchronized void flushAndClose(Context appContext, String pendingRecord) {
        if (logger == null)
            return;
        String record = logger.buildRecord(pendingRecord);
        flushInBackground(appContext, record);
        logger = null;
    }
}
