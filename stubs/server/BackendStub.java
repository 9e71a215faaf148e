/*
 * Stand-in for the app's backend, the server at base_url (res/values/strings.xml), which is not part
 * of this project. A small JDK HttpServer bound to 127.0.0.1 answering the paths the app calls;
 * every answer is computed from the request and from the data folder (config.json and the files
 * beside it), nothing is fixed here. Example data folder: stubs/server-data/.
 *
 * Run (org.json comes from the android-all jar):
 *   java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *        server.BackendStub 8090 stubs/server-data
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Paths (relative to base_url):
 * iploc/checkMenus, iploc/checkWelcome, iploc/checkVersion, iploc/reportDevice,
 * iploc/locMethods (the location-API list), iploc/ipLocation (the IP API it names),
 * iploc/locCallback (turns that API's answer into province/city), iploc/payLog (form pkg, record),
 * upload... (any path starting with "upload": multipart, answers the parts received),
 * anything else: a file of the data folder.
 */
public class BackendStub implements HttpHandler {

    private final File dataDir;

    public BackendStub(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server-data");
        HttpServer server = start(port, dir);
        System.out.println("BackendStub: http://127.0.0.1:" + server.getAddress().getPort() + "/ data " + dir.getAbsolutePath());
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port, see getAddress()). */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BackendStub(dataDir));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "config.json").toPath()), StandardCharsets.UTF_8));
            JSONObject answer = null;
            switch (path) {
                case "iploc/checkMenus": answer = checkMenus(config, params, base); break;
                case "iploc/checkWelcome": answer = checkWelcome(config, base); break;
                case "iploc/checkVersion": answer = checkVersion(config, params, base); break;
                case "iploc/reportDevice": answer = new JSONObject().put("status", true).put("received", new JSONObject(params)); break;
                case "iploc/locMethods": answer = locMethods(base); break;
                case "iploc/ipLocation": answer = ipLocation(config, ex.getRemoteAddress().getAddress().getHostAddress()); break;
                case "iploc/locCallback": answer = locCallback(params.get("location")); break;
                case "iploc/payLog": answer = new JSONObject().put("status", true).put("pkg", params.get("pkg"))
                        .put("recordLength", params.containsKey("record") ? params.get("record").length() : 0); break;
                default:
                    if (path.startsWith("upload")) {
                        answer = multipart(type, body);
                    }
            }
            if (answer != null) {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Menus of config (icons made absolute), their expiry, the privacy flag for the channel asked, the welcome image. */
    private JSONObject checkMenus(JSONObject config, Map<String, String> params, String base) throws Exception {
        JSONArray menus = new JSONArray();
        JSONArray items = config.optJSONArray("menus");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.put("icon", abs(base, item.optString("icon")));
            item.put("iconUnsel", abs(base, item.optString("iconUnsel")));
            menus.put(item);
        }
        boolean showPrivacy = false;
        JSONArray privacyChannels = config.optJSONArray("privacyChannels");
        for (int i = 0; privacyChannels != null && i < privacyChannels.length(); i++) {
            showPrivacy |= privacyChannels.optString(i).equals(params.get("channel"));
        }
        return new JSONObject().put("status", menus.length() > 1).put("menus", menus)
                .put("endTime", System.currentTimeMillis() / 1000 + config.optLong("menuValidSeconds", 86400))
                .put("showPrivacy", showPrivacy)
                .put("welImgUrl", abs(base, config.optString("welImgUrl")));
    }

    private JSONObject checkWelcome(JSONObject config, String base) throws Exception {
        JSONObject guide = config.optJSONObject("guide");
        return new JSONObject().put("showGuide", guide != null && guide.optBoolean("show"))
                .put("welUrl", guide == null ? "" : abs(base, guide.optString("welUrl")));
    }

    /** The newest version of config, its APK as an absolute URL; mode 1 (forced) when the asking version is below forceBelow. */
    private JSONObject checkVersion(JSONObject config, Map<String, String> params, String base) throws Exception {
        JSONObject version = config.optJSONObject("version");
        if (version == null) {
            return new JSONObject().put("status", false);
        }
        int asking = params.containsKey("vncode") ? Integer.parseInt(params.get("vncode")) : 0;
        JSONObject answer = new JSONObject(version.toString());
        answer.remove("apk");
        answer.remove("forceBelow");
        return answer.put("status", true).put("url", abs(base, version.optString("apk")))
                .put("mode", asking < version.optInt("forceBelow", 0) ? 1 : 0);
    }

    private JSONObject locMethods(String base) throws Exception {
        JSONObject api = new JSONObject().put("apiName", "baidu").put("url", base + "iploc/ipLocation")
                .put("ipName", "ip").put("callbackUrl", base + "iploc/locCallback");
        return new JSONObject().put("status", true).put("methods", new JSONArray().put(api));
    }

    /** An IP-location answer in the Baidu IP API's form, for the asking address or config's "default". */
    private JSONObject ipLocation(JSONObject config, String ip) throws Exception {
        JSONObject locations = config.optJSONObject("locations");
        JSONObject loc = locations == null ? null : locations.has(ip) ? locations.optJSONObject(ip) : locations.optJSONObject("default");
        if (loc == null) {
            return new JSONObject().put("status", 1).put("message", "no location for " + ip);
        }
        String province = loc.optString("province");
        String city = loc.optString("city");
        JSONObject detail = new JSONObject().put("province", province).put("city", city)
                .put("district", loc.optString("district")).put("city_code", loc.optString("cityCode"));
        return new JSONObject().put("status", 0).put("address", "CN|" + province + "|" + city + "|None|None|0|0")
                .put("content", new JSONObject().put("address", province + city).put("address_detail", detail));
    }

    /** Reads the IP API answer the app posts back as "location". */
    private JSONObject locCallback(String location) throws Exception {
        JSONObject obj = location == null ? new JSONObject() : new JSONObject(location);
        JSONObject content = obj.optInt("status", -1) == 0 ? obj.optJSONObject("content") : null;
        JSONObject detail = content == null ? null : content.optJSONObject("address_detail");
        if (detail == null) {
            return new JSONObject().put("status", false);
        }
        return new JSONObject().put("status", true).put("province", detail.optString("province"))
                .put("city", detail.optString("city")).put("district", detail.optString("district"))
                .put("cityCode", detail.optString("city_code")).put("provinceCode", "");
    }

    /** Splits a multipart/form-data body; answers each part's name, file name, type and size. */
    private JSONObject multipart(String type, byte[] body) throws Exception {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return new JSONObject().put("status", false).put("length", body.length);
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        JSONArray parts = new JSONArray();
        int start = all.indexOf(boundary);
        while (start >= 0) {
            int from = start + boundary.length() + 2;
            int end = all.indexOf("\r\n" + boundary, from);
            if (end < 0) {
                break;
            }
            String part = all.substring(from, end);
            int split = part.indexOf("\r\n\r\n");
            String headers = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            JSONObject item = new JSONObject().put("name", headerValue(headers, "; name=\""))
                    .put("size", part.length() - split - 4);
            if (headers.contains("filename=\"")) {
                item.put("filename", headerValue(headers, "filename=\""));
            }
            int ct = headers.toLowerCase().indexOf("content-type:");
            if (ct >= 0) {
                item.put("contentType", headers.substring(ct + 13).split("\r\n")[0].trim());
            }
            parts.put(item);
            start = end + 2;
        }
        return new JSONObject().put("status", true).put("parts", parts);
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf(key);
        return i < 0 ? "" : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        File root = dataDir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".htm") || name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static String abs(String base, String url) {
        return url.isEmpty() || url.startsWith("http") ? url : base + url;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) {
                    continue;
                }
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
