/*
 * Stand-in for the update server (http://update.example and http://apps.example, which the runs
 * map to 127.0.0.1 through a hosts file). It answers the version check from the latest release in
 * latest.properties beside it, serves the version page that AppUtils.parseVersion reads, and the
 * package file MobileCert.apk beside it.
 */
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One synchronized handler serves every request and shares the release fields with setLatest, so a
 * request never sees a half-changed release. A POST reads the form field version: data is true
 * only for a numeric version at or above versionCode, otherwise content is added, and resultcode
 * RS0001 marks a missing field.
 */
public final class UpdateServer {

    private final HttpServer server;
    private int versionCode;
    private String versionName;
    private String content;

    private UpdateServer() throws IOException {
        Properties latest = new Properties();
        try (InputStream in = UpdateServer.class.getResourceAsStream("latest.properties")) {
            latest.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        setLatest(Integer.parseInt(latest.getProperty("versionCode")), latest.getProperty("versionName"),
                latest.getProperty("content"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1:80. */
    public static UpdateServer start() throws IOException {
        UpdateServer update = new UpdateServer();
        update.server.start();
        return update;
    }

    public void stop() {
        server.stop(0);
    }

    /** The release this server offers from now on. */
    public synchronized void setLatest(int versionCode, String versionName, String content) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.content = content;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        String type = "text/html; charset=UTF-8";
        if ("POST".equals(exchange.getRequestMethod())) {
            String version = null;
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("version=")) {
                    version = URLDecoder.decode(pair.substring(8), "UTF-8");
                }
            }
            try {
                boolean latest = version != null && version.matches("\\d+") && Integer.parseInt(version) >= versionCode;
                JSONObject answer = new JSONObject().put("resultcode", version == null ? "RS0001" : "000000").put("data", latest);
                if (!latest) {
                    answer.put("content", content);
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=UTF-8";
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (path.equals("/uploads/CA_pkg/app.apk") || path.equals("/uploads/CA_pkg/MobileCert.apk")) {
            try (InputStream in = UpdateServer.class.getResourceAsStream("MobileCert.apk")) {
                out = in.readAllBytes();
            }
            type = "application/vnd.android.package-archive";
        } else {
            out = ("<html><body><p>Android: <span id=\"CA_Android\">V" + versionName + "</span></p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
