// Stand-in for the app's server, which cannot be had here. It serves only what OfflineSyncWorker
// and WhisperModelManager call, on 127.0.0.1. Billing is a stand-in too: the quota starts at zero
// and only test code grants more.
package com.melrovia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServerStub {
    static final String MODEL_NAME = "ggml-tiny-q5_1.bin";

    public static final class Session {
        public final String id;
        public final String offlineRecordingId;
        public volatile String status = "CREATED";
        // Length and SHA-256 of the uploaded audio; -1 and null until it arrives.
        public volatile long audioSize = -1;
        public volatile String audioSha256;
        // The audioSha256 value of the last JSON body naming this session ("null" only if sent as text).
        public volatile String claimedSha256;
        public volatile String segmentsJson;

        Session(String id, String offlineRecordingId) {
            this.id = id;
            this.offlineRecordingId = offlineRecordingId;
        }
    }

    private final HttpServer server;
    private final String token;
    private final File model;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger failures = new AtomicInteger();
    private volatile String quotaRefusedPath;
    private double quotaSeconds = 0;

    private AppServerStub(HttpServer server, String token, File model) {
        this.server = server;
        this.token = token;
        this.model = model;
    }

    public static AppServerStub start(int port, String token, File model) throws IOException {
        if (model != null && !model.exists()) WhisperModelWriter.write(model);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AppServerStub stub = new AppServerStub(http, token, model);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        AppServerStub stub = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("App server stand-in on " + stub.url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    // Test-only: billing is a stand-in and nothing else raises the quota.
    public synchronized void grantQuotaSeconds(double seconds) {
        quotaSeconds += seconds;
    }

    // Test-only: the next n requests answer 500.
    public void failNext(int n) {
        failures.set(n);
    }

    // Test-only: the next request whose path ends with suffix answers 402 QUOTA_EXCEEDED.
    public void refuseQuotaOn(String suffix) {
        quotaRefusedPath = suffix;
    }

    public Session session(String offlineRecordingId) {
        for (Session s : sessions.values()) if (s.offlineRecordingId.equals(offlineRecordingId)) return s;
        return null;
    }

    // "METHOD path" of every request received, in order.
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        requests.add(ex.getRequestMethod() + " " + path);
        int status;
        try {
            status = route(ex, path, body);
        } catch (Exception error) {
            status = send(ex, 500, "{\"error\":\"" + error.getClass().getSimpleName() + "\"}");
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + status);
        ex.close();
    }

    private int route(HttpExchange ex, String path, byte[] body) throws Exception {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return send(ex, 401, "{\"error\":\"UNAUTHORIZED\"}");
        }
        if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return send(ex, 500, "{\"error\":\"INTERNAL\"}");
        }
        if (quotaRefusedPath != null && path.endsWith(quotaRefusedPath)) {
            quotaRefusedPath = null;
            return send(ex, 402, "{\"error\":\"QUOTA_EXCEEDED\"}");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if ("GET".equals(ex.getRequestMethod())) {
            if (!path.equals("/v1/system/offline-resources/whisper/" + MODEL_NAME) || model == null || !model.isFile()) {
                return send(ex, 404, "{\"error\":\"NOT_FOUND\"}");
            }
            ex.sendResponseHeaders(200, model.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(model.toPath(), out);
            }
            return 200;
        }
        if (path.equals("/v1/recordings/recover-offline")) {
            String offlineId = field(text, "offlineRecordingId");
            Session s = session(offlineId);
            if (s == null) {
                s = new Session("rec-" + (sessions.size() + 1), offlineId);
                sessions.put(s.id, s);
            }
            s.claimedSha256 = field(text, "audioSha256");
            return send(ex, 200, "{\"recording\":{\"id\":\"" + s.id + "\"}}");
        }
        String[] parts = path.split("/");
        Session s = path.startsWith("/v1/recordings/") && parts.length == 5 ? sessions.get(parts[3]) : null;
        if (s == null) {
            return send(ex, 404, "{\"error\":\"RECORDING_NOT_FOUND\"}");
        }
        switch (parts[4]) {
            case "audio":
                s.audioSize = body.length;
                s.audioSha256 = sha256(body);
                return send(ex, 200, "{\"audioSize\":" + body.length + "}");
            case "offline-segments":
                s.segmentsJson = text;
                return send(ex, 200, "{}");
            case "finalize-offline":
                s.claimedSha256 = field(text, "audioSha256");
                if (s.audioSha256 == null) return send(ex, 409, "{\"error\":\"AUDIO_MISSING\"}");
                if (s.claimedSha256 != null && !s.claimedSha256.equals(s.audioSha256)) {
                    return send(ex, 409, "{\"error\":\"AUDIO_SHA256_MISMATCH\"}");
                }
                synchronized (this) {
                    double duration = Double.parseDouble(field(text, "durationSec"));
                    if (duration > quotaSeconds) return send(ex, 402, "{\"error\":\"QUOTA_EXCEEDED\"}");
                    quotaSeconds -= duration;
                }
                s.status = "COMPLETED";
                return send(ex, 200, "{\"recording\":{\"id\":\"" + s.id + "\",\"status\":\"COMPLETED\"}}");
            default:
                return send(ex, 404, "{\"error\":\"NOT_FOUND\"}");
        }
    }

    private static int send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    // A top-level string or number field of a flat JSON body; null when absent or JSON null.
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find() || m.group(1).equals("null")) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
