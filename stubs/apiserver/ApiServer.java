/*
 * Stand-in for the app's API server (https://<api_domain>/api/0.1/<path>), which can't be had.
 * Plain Java (com.sun.net.httpserver) over HTTPS on 127.0.0.1, written from the app's callers
 * (app.network.ApiClient and the loaders). Every answer is computed from the request and the
 * in-memory state (ApiState); seed data comes from stubs/apiserver/seed.json.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    /** One request: its path (without the trailing slash), body fields, token and uploaded file. */
    public static class Request {
        public final String path;
        public final JSONObject body;
        public final String token;
        public final byte[] file;

        Request(String path, JSONObject body, String token, byte[] file) {
            this.path = path;
            this.body = body;
            this.token = token;
            this.file = file;
        }

        public String str(String name) {
            return body.isNull(name) ? null : body.optString(name, null);
        }

        public long num(String name, long def) {
            String s = str(name);
            if (s == null || s.isEmpty()) return def;
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public final ApiState state;
    private final HttpsServer server;

    private ApiServer(ApiState state, HttpsServer server) {
        this.state = state;
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1 (a free port) with the key store named by the system property
     * garlero.stub.keystore (written by the build with keytool, password "garlero").
     */
    public static ApiServer start() throws Exception {
        String keystore = System.getProperty("garlero.stub.keystore", "target/stub-tls/server.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "garlero".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "garlero".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ApiServer api = new ApiServer(new ApiState(), http);
        http.createContext("/", api::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        api.state.host = "127.0.0.1:" + http.getAddress().getPort();
        return api;
    }

    /** The host the app keeps as its api_domain. */
    public String host() {
        return state.host;
    }

    public void stop() {
        // Stopped with no delay, the JDK's server can drop a connection it accepts at that moment without
        // closing it; the app's client sets no read timeout and would wait on it forever, holding up the
        // app's serial task queue. A second's grace lets it close every connection.
        server.stop(1);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath().replaceFirst("^/api/0\\.1/", "").replaceAll("/+$", "");
        String token = ex.getRequestHeaders().getFirst("X-LiveAppToken");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String answer;
        try {
            byte[][] file = new byte[1][];
            JSONObject body = type != null && type.startsWith("multipart/")
                    ? parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9).replaceAll(";.*", "").replace("\"", ""), file)
                    : (raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)));
            Object json = state.answer(new Request(path, body, token == null ? "" : token, file[0]));
            answer = json == null ? "{\"result\":false,\"result_code\":404}" : json.toString();
        } catch (JSONException e) {
            answer = "{\"result\":false,\"result_code\":400}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    /** Text parts become fields; the part named "file" is kept as bytes. */
    static JSONObject parseMultipart(byte[] raw, String boundary, byte[][] file) throws JSONException {
        JSONObject fields = new JSONObject();
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) continue;
            if (m.group(1).equals("file")) {
                file[0] = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }
}
