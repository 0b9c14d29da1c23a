/*
 * Stand-in for the update service. The app maker's update server can't be had, so this small
 * HTTP server on 127.0.0.1 announces one version and serves its APK, as HttpUtils reads them:
 *   GET /version.json -> {code, name, content, apkUrl, downloadUrl, must}
 *   GET /app.apk      -> the APK bytes (with Content-Length)
 * Point the app's "updateUrl" setting at url().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateStub {
    private final HttpServer server;
    private final int code;
    private final String name;
    private final String content;
    private final boolean must;
    private final byte[] apk;

    /** port 0 picks a free port; port() tells which. */
    public UpdateStub(int port, int code, String name, String content, boolean must, byte[] apk) throws IOException {
        this.code = code;
        this.name = name;
        this.content = content;
        this.must = must;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String base = "http://127.0.0.1:" + port();
                String json;
                try {
                    json = new JSONObject().put("code", UpdateStub.this.code)
                            .put("name", UpdateStub.this.name)
                            .put("content", UpdateStub.this.content)
                            .put("apkUrl", base + "/app.apk")
                            .put("downloadUrl", base + "/download")
                            .put("must", UpdateStub.this.must).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(ex, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(ex, UpdateStub.this.apk);
            }
        });
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "updateUrl" setting. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/version.json";
    }
}
