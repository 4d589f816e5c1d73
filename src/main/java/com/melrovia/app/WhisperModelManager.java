/*
 * Locates, reports on and downloads one Whisper model file kept in a "whisper" folder under the
 * app's private files directory. download builds a list of candidate URLs, with an optional
 * backend endpoint first and then the fixed mirrors, and tries them in order. Each attempt streams
 * into a ".download" temporary file and stops at the first success. Only then is the size checked
 * and the file renamed over the model, so a failed transfer leaves any existing model untouched.
 * The listener sees 1–99 during transfer and 100 once the file is in place.
 */
package com.melrovia.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class WhisperModelManager {
    static final String MODEL_NAME = "ggml-tiny-q5_1.bin";

    private static final String[] MODEL_URLS = new String[] {
        "https://hf-mirror.com/ggerganov/whisper.cpp/resolve/main/" + MODEL_NAME,
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/" + MODEL_NAME
    };

    interface ProgressListener {
        void onProgress(int percent);
    }

    private WhisperModelManager() {}

    static File modelDirectory(Context context) {
        return new File(context.getFilesDir(), "whisper");
    }

    static File modelFile(Context context) {
        return new File(modelDirectory(context), MODEL_NAME);
    }

    static boolean hasModel(Context context) {
        File file = modelFile(context);
        // A file of 1 MiB (1,048,576 bytes) or less counts as absent, so a truncated or error-page
        // download is not reported as a usable model.
        return file.exists() && file.length() > 1_048_576L;
    }

    static JSONObject status(Context context) {
        JSONObject out = new JSONObject();
        File file = modelFile(context);
        put(out, "engine", "whisper.cpp");
        put(out, "model", MODEL_NAME);
        put(out, "available", hasModel(context));
        // This can trigger the one-time native library load through WhisperNative.isLoaded.
        put(out, "supported", WhisperNative.isRuntimeSupported());
        put(out, "status", hasModel(context) ? "DOWNLOADED" : "DOWNLOAD_REQUIRED");
        // A missing file reports size 0 rather than failing.
        put(out, "size", file.exists() ? file.length() : 0L);
        put(out, "path", file.getAbsolutePath());
        return out;
    }

    static File download(Context context, ProgressListener listener) throws Exception {
        // With no backend URL, only the fixed mirrors are tried and no token is sent.
        return download(context, null, null, listener);
    }

    static File download(Context context, String backendUrl, String backendToken, ProgressListener listener) throws Exception {
        File dir = modelDirectory(context);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create Whisper model directory");
        }
        File target = modelFile(context);
        // The temporary file sits beside the target, so the final rename stays within one
        // directory.
        File tmp = new File(dir, MODEL_NAME + ".download");
        Exception lastError = null;
        for (String url : candidateUrls(backendUrl)) {
            try {
                downloadFromUrl(url, backendToken, tmp, listener);
                // Clearing the error on success stops earlier mirror failures from failing the
                // whole download.
                lastError = null;
                break;
            } catch (Exception error) {
                lastError = error;
                // Removes partial data before the next candidate is tried.
                tmp.delete();
            }
        }
        if (lastError != null) {
            // Only the last candidate's error is reported; earlier failures are dropped.
            throw new IllegalStateException("Whisper model download failed: " + safeMessage(lastError), lastError);
        }
        // This uses the same 1 MiB floor as hasModel, so a file that passes here is also reported
        // as available.
        if (tmp.length() <= 1_048_576L) {
            tmp.delete();
            throw new IllegalStateException("Downloaded Whisper model file is invalid");
        }
        // The old model is removed before the rename. If the rename then fails, no model remains.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("Cannot replace old Whisper model");
        }
        if (!tmp.renameTo(target)) {
            throw new IllegalStateException("Cannot save Whisper model");
        }
        if (listener != null) {
            listener.onProgress(100);
        }
        return target;
    }

    /**
     * Returns the digest as 64 lowercase hex characters, or null if the file can't be read.
     */
    static String sha256(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                // Locale.ROOT keeps the hex digits ASCII whatever the device locale is.
                builder.append(String.format(Locale.ROOT, "%02x", b));
            }
            return builder.toString();
        } catch (Exception error) {
            return null;
        }
    }

    private static List<String> candidateUrls(String backendUrl) throws Exception {
        List<String> out = new ArrayList<>();
        String base = trimSlash(backendUrl);
        if (base != null && !base.isEmpty()) {
            // For example, a base of "x/" becomes
            // "x/v1/system/offline-resources/whisper/ggml-tiny-q5_1.bin". The encoder leaves this
            // model name unchanged.
            out.add(base + "/v1/system/offline-resources/whisper/" + URLEncoder.encode(MODEL_NAME, "UTF-8"));
        }
        for (String mirror : MODEL_URLS) out.add(mirror);
        return out;
    }

    private static void downloadFromUrl(String url, String backendToken, File tmp, ProgressListener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(600_000);
        connection.setRequestProperty("Accept", "application/octet-stream");
        // The bearer token is attached only to URLs on the backend's "/v1/system/" path, so the
        // public mirrors never receive it.
        if (backendToken != null && !backendToken.trim().isEmpty() && url.contains("/v1/system/")) {
            connection.setRequestProperty("Authorization", "Bearer " + backendToken.trim());
        }
        int code = connection.getResponseCode();
        // A non-2xx status throws, and download's loop moves on to the next candidate.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IllegalStateException("HTTP_" + code + " " + url);
        }
        // This is -1 when the server sends no length, and then no progress is reported.
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[131072];
            long downloaded = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                downloaded += read;
                if (listener != null && total > 0) {
                    // The value is clamped to 1–99, and 100 is reserved for after the rename. For
                    // example, 50 of 200 bytes reports 25, and a first chunk under 1% still
                    // reports 1.
                    listener.onProgress((int) Math.max(1L, Math.min(99L, downloaded * 100L / total)));
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String trimSlash(String value) {
        if (value == null) return null;
        String out = value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    private static String safeMessage(Exception error) {
        // Timeouts and refused connections become short fixed text. Other errors use their
        // message, or the class name when the message is blank.
        if (error instanceof SocketTimeoutException) return "network timeout";
        if (error instanceof ConnectException) return "network unavailable";
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    private static void put(JSONObject out, String key, Object value) {
        try {
            // A null value is stored as JSONObject.NULL, and any JSON error is ignored, so status
            // always returns an object.
            out.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {}
    }
}
