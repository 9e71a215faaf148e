/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as UTF-8 text. Each
 * request is opened by open, which sets the timeouts and turns off caching, and is read by
 * readBody, which fails on error statuses; the connection is disconnected in finally. httpGet and
 * httpPost turn any failure into an empty string. postForm and httpPostMultipart throw IOException
 * instead, so callers can tell a failure from an empty body. All calls block the calling thread,
 * so DeviceReporter and UpdateHelper run them on their own threads.
 */
package app.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP 请求 (HttpURLConnection): GET, 表单 POST, multipart 文件上传. 返回响应正文.
 */
public class HttpUtil {
    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s of read inactivity.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * GET 请求, 失败时返回空串
     */
    public static String httpGet(String url) {
        try {
            HttpURLConnection conn = open(url);
            try {
                // The body is read completely before the finally block disconnects.
                return readBody(conn);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 表单 POST (application/x-www-form-urlencoded), 失败时返回空串
     */
    public static String httpPost(String url, Map<String, ?> params) {
        try {
            return postForm(url, params);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 表单 POST; 网络失败或服务器返回错误状态时抛出 IOException
     */
    public static String postForm(String url, Map<String, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Pairs follow the map's iteration order, with keys and values form-encoded and null
            // sent as empty: {a:"x y", b:null} gives "a=x+y&b=".
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                Object value = entry.getValue();
                sb.append(StringUtil.encodeUrl(entry.getKey())).append('=')
                        .append(StringUtil.encodeUrl(value == null ? "" : value.toString()));
            }
        }
        // The body is turned into bytes first so that its exact length is known for fixed-length
        // streaming.
        byte[] body = sb.toString().getBytes("UTF-8");
        HttpURLConnection conn = open(url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The declared length must equal the bytes written, so writing exactly body, without
            // buffering, keeps the request valid.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // Closing the stream ends the request body before the response is read.
            out.close();
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * multipart/form-data POST: 文件 files (调用方都不带普通字段, params 不发送)
     */
    public static String httpPostMultipart(String url, Map<String, ?> params, List<FilePart> files)
            throws IOException {
        // The boundary marks the edges of the parts and is sent in the Content-Type header as
        // well.
        String boundary = "----LdBoundary" + System.currentTimeMillis();
        HttpURLConnection conn = open(url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Chunk length 0 picks the default chunk size, so the total size need not be known and
            // files are streamed rather than held in memory.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (files != null) {
                byte[] buf = new byte[8192];
                for (FilePart part : files) {
                    // Each part is written as a boundary line, a Content-Disposition with the
                    // field name and the file's own name, a Content-Type, a blank line, the raw
                    // bytes and a closing CRLF.
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + part.getName()
                            + "\"; filename=\"" + part.getFile().getName() + "\"\r\n"
                            + "Content-Type: " + part.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(part.getFile());
                    try {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing boundary with a trailing "--" ends the body; with no files the body is
            // only this line.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Caching is off, so each request goes to the server.
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * 读取响应正文 (UTF-8); 错误状态码时 getInputStream 抛出 IOException
     */
    private static String readBody(HttpURLConnection conn) throws IOException {
        return readStream(conn.getInputStream());
    }

    /**
     * 读完并关闭输入流, 按 UTF-8 返回文本
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            // All bytes are collected before decoding, so a multi-byte character split across two
            // reads still decodes correctly.
            return bos.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
