package com.bravotra.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's config and reporting server, which can't be had here. It answers both
 * host names the code uses (stubs/hosts maps them to 127.0.0.1) on port 443 with the self-signed
 * certificate in stubs/standin.p12. Requests to /api/init, /api/publications and /api/scripts
 * must carry the key MFXConfiguration signs them with; a wrong key gets 403, an app it was given
 * no data for 404. Logs posted to the logs path are kept; other paths answer files it was given.
 */
public class StandInServer {

    // the secret MFXConfiguration joins from its key parts
    private static final String SECRET = "KEY-PART-ONE-KEY-PART-TWO-KEY-PART-THREE";

    public static class App {
        public String config = "{}";
        public String publications = "[]";
        public String scripts = "{}";
    }

    private final HttpsServer server;
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private volatile int failWith = 0;

    public StandInServer(int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data answered for the app with this package name. */
    public App app(String pkg) {
        return apps.computeIfAbsent(pkg, k -> new App());
    }

    public void clear() {
        apps.clear();
        files.clear();
        requests.clear();
        logs.clear();
        failWith = 0;
    }

    /** Answers every request with this status while it is not 0. */
    public void failWith(int status) {
        failWith = status;
    }

    public void putFile(String path, byte[] body) {
        files.put(path, body);
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The bodies posted to the logs path. */
    public List<String> logs() {
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        byte[] body = readAll(ex.getRequestBody());
        if (failWith != 0) {
            send(ex, failWith, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/api/logs/errors/native")) {
            logs.add(new String(body, StandardCharsets.UTF_8));
            send(ex, 200, "[]".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/api/")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String pkg = q.get("app_identifier");
            if (pkg == null || !sign(q.get("ts") + pkg).equals(q.get("key"))) {
                send(ex, 403, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            App app = apps.get(pkg);
            String answer = app == null ? null
                    : path.equals("/api/init") ? app.config
                    : path.equals("/api/publications") ? app.publications
                    : path.equals("/api/scripts") ? app.scripts : null;
            if (answer == null) {
                send(ex, 404, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        byte[] file = files.get(path);
        if (file == null) {
            send(ex, 404, new byte[0]);
        } else {
            send(ex, 200, file);
        }
    }

    private static String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> res = new HashMap<>();
        if (raw == null) {
            return res;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                res.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return res;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
