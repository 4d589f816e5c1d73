/*
 * Uploads offline recordings in the background through WorkManager. configure saves the API base,
 * token and Wi-Fi flag to SharedPreferences and schedules one unique run. doWork reads those
 * settings back, walks the task list, and drives each task through session creation, audio upload,
 * segment upload and finalize. Each stage writes its state and progress into OfflineDatabase
 * around its HTTP call, so a later run resumes after the last stage that finished. parseResponse
 * turns HTTP 401 into AuthException, and HTTP 402 or a QUOTA_EXCEEDED body into QuotaException.
 * doWork maps these and every other failure to task states, retry counts and next-attempt times.
 */
package com.melrovia.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineSyncWorker extends Worker {
    /**
     * OfflineStoragePlugin shares this preference file and reads KEY_WIFI_ONLY from it when it
     * reschedules a retry.
     */
    static final String PREFS = "melrovia_offline_sync";
    static final String KEY_API_BASE = "apiBase";
    static final String KEY_ACCESS_TOKEN = "accessToken";
    static final String KEY_WIFI_ONLY = "wifiOnly";
    /**
     * Every enqueue uses this one name. With KEEP, a new request is ignored while a run under it
     * is still pending or running.
     */
    private static final String UNIQUE_WORK = "melrovia-offline-recording-sync";

    public OfflineSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    static void configure(Context context, String apiBase, String accessToken, boolean wifiOnly) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_API_BASE, trimSlash(apiBase))
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putBoolean(KEY_WIFI_ONLY, wifiOnly)
            .apply();
        // Saving settings also starts a sync, unless a run under the unique name already exists,
        // because KEEP then discards this one.
        enqueue(context, wifiOnly);
    }

    static void enqueue(Context context, boolean wifiOnly) {
        // With wifiOnly the work waits for an unmetered network; otherwise any connected network
        // will do.
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.KEEP,
            request
        );
    }

    @Override
    public Result doWork() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String apiBase = prefs.getString(KEY_API_BASE, "");
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, "");
        // Until configureSync stores both values, every run returns retry, and WorkManager keeps
        // backing off without touching any task.
        if (apiBase.isEmpty() || accessToken.isEmpty()) {
            return Result.retry();
        }

        OfflineDatabase db = OfflineDatabase.get(getApplicationContext());
        boolean sawRetryableFailure = false;
        // The list is the one the plugin returns for pendingOnly=true. RECORDING and
        // FAILED_PERMANENT tasks are also skipped here, so neither is ever uploaded by this loop.
        for (JSONObject task : db.listTasks(true)) {
            String state = task.optString("syncState", "");
            if ("RECORDING".equals(state) || "FAILED_PERMANENT".equals(state)) {
                continue;
            }
            try {
                syncTask(db, task, apiBase, accessToken);
            } catch (QuotaException error) {
                // A quota error parks the task in BILLING_PENDING without counting a retry, and
                // the loop moves on. Such tasks are tried again on the next run. The progress
                // stored by the stage that was refused is kept, so that run knows whether the
                // audio already reached the server.
                JSONObject current = db.getTask(task.optString("offlineRecordingId"));
                db.updateSync(
                    task.optString("offlineRecordingId"),
                    "BILLING_PENDING",
                    nullable(task, "serverSessionId"),
                    current == null ? 0 : current.optDouble("uploadProgress", 0),
                    "QUOTA_EXCEEDED",
                    "QUOTA_EXCEEDED",
                    task.optInt("retryCount", 0),
                    null,
                    nullable(task, "audioSha256"),
                    task.has("audioSize") ? task.optLong("audioSize") : null
                );
            } catch (AuthException error) {
                // An auth failure marks only this task FAILED_RETRYABLE with AUTH_REFRESH_REQUIRED
                // and one more retry, due a minute later.
                db.updateSync(
                    task.optString("offlineRecordingId"),
                    "FAILED_RETRYABLE",
                    nullable(task, "serverSessionId"),
                    task.optDouble("uploadProgress", 0),
                    task.optString("billingStatus", "PENDING"),
                    "AUTH_REFRESH_REQUIRED",
                    task.optInt("retryCount", 0) + 1,
                    System.currentTimeMillis() + 60_000L,
                    nullable(task, "audioSha256"),
                    task.has("audioSize") ? task.optLong("audioSize") : null
                );
                // The run stops at once, so the tasks after this one in the list are not attempted
                // until WorkManager runs the work again.
                return Result.retry();
            } catch (Exception error) {
                int nextRetry = task.optInt("retryCount", 0) + 1;
                // delay = min(6 h, 2^min(10, n) × 30 s). For n=1 this gives 60 s, for n=3 it gives
                // 240 s, and for n=9 it gives 512 × 30 s = 15 360 s. From n=10 the value, 1024 ×
                // 30 s = 30 720 s, exceeds 21 600 s, so the 6-hour cap holds from there on.
                long delayMs = Math.min(6L * 60L * 60L * 1000L, (1L << Math.min(10, nextRetry)) * 30_000L);
                // Stage writes in syncTask carry retryCount forward, so the count grows across
                // runs. The twelfth failure in a row marks the task FAILED_PERMANENT, and later
                // runs skip it.
                db.updateSync(
                    task.optString("offlineRecordingId"),
                    nextRetry >= 12 ? "FAILED_PERMANENT" : "FAILED_RETRYABLE",
                    nullable(task, "serverSessionId"),
                    task.optDouble("uploadProgress", 0),
                    task.optString("billingStatus", "PENDING"),
                    safeMessage(error),
                    nextRetry,
                    System.currentTimeMillis() + delayMs,
                    nullable(task, "audioSha256"),
                    task.has("audioSize") ? task.optLong("audioSize") : null
                );
                // A task that has just become permanent does not by itself make the run ask for a
                // retry.
                if (nextRetry < 12) {
                    sawRetryableFailure = true;
                }
            }
        }
        // Retry reschedules the whole unique work with backoff. Success ends it until the next
        // enqueue from configure or the plugin's retry.
        return sawRetryableFailure ? Result.retry() : Result.success();
    }

    /**
     * A stage runs only if its output is missing: a session is created only when the task has no
     * serverSessionId. Any exception thrown here is handled per task by doWork.
     */
    private void syncTask(OfflineDatabase db, JSONObject task, String apiBase, String accessToken) throws Exception {
        String offlineId = task.getString("offlineRecordingId");
        String sessionId = nullable(task, "serverSessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            // SESSION_CREATING is written before the request and SESSION_CREATED after it. Once
            // the id is stored, a failure later in this run does not create a second session.
            db.updateSync(offlineId, "SESSION_CREATING", null, 0, "PENDING", null, task.optInt("retryCount", 0), null, nullable(task, "audioSha256"), task.has("audioSize") ? task.optLong("audioSize") : null);
            JSONObject body = new JSONObject();
            body.put("offlineRecordingId", offlineId);
            body.put("startedAt", task.optLong("startedAt"));
            body.put("endedAt", task.optLong("endedAt"));
            body.put("durationSec", task.optDouble("durationSec"));
            body.put("sourceLanguage", apiLanguage(task.optString("sourceLanguage")));
            body.put("targetLanguage", apiLanguage(task.optString("targetLanguage")));
            body.put("audioSha256", nullable(task, "audioSha256"));
            body.put("audioSize", task.optLong("audioSize", 0));
            body.put("quotaSnapshotAt", task.optLong("quotaSnapshotAt", 0));
            JSONObject response = requestJson(apiBase + "/v1/recordings/recover-offline", "POST", accessToken, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            // A response without recording.id throws a JSONException, which doWork counts as an
            // ordinary retryable failure.
            sessionId = response.getJSONObject("recording").getString("id");
            db.updateSync(offlineId, "SESSION_CREATED", sessionId, 0, "PENDING", null, task.optInt("retryCount", 0), null, nullable(task, "audioSha256"), task.has("audioSize") ? task.optLong("audioSize") : null);
        }

        // getString throws when localAudioPath is absent. Both this and a missing or empty file go
        // through the generic failure path.
        File audioFile = new File(task.getString("localAudioPath"));
        if (!audioFile.exists() || audioFile.length() <= 0) {
            throw new Exception("AUDIO_WRITE_FAILED");
        }

        // The task is read again because the snapshot passed in predates the stage writes made
        // earlier in this run and in earlier runs.
        JSONObject current = db.getTask(offlineId);
        String state = current == null ? "" : current.optString("syncState", "");
        // Audio is uploaded again unless an earlier attempt already got past that stage. A task
        // parked in BILLING_PENDING got past it when its progress reached 0.75.
        if (!"AUDIO_UPLOADED".equals(state) && !"SEGMENTS_UPLOADING".equals(state)
            && !("BILLING_PENDING".equals(state) && current.optDouble("uploadProgress", 0) >= 0.75)) {
            // Progress is set to 0.05 before the upload and to 0.75 after it. The 0.75 value is
            // what the BILLING_PENDING check above relies on.
            db.updateSync(offlineId, "AUDIO_UPLOADING", sessionId, 0.05, "PENDING", null, task.optInt("retryCount", 0), null, nullable(task, "audioSha256"), audioFile.length());
            uploadFile(apiBase + "/v1/recordings/" + sessionId + "/audio?offlineRecordingId=" + offlineId, accessToken, audioFile);
            db.updateSync(offlineId, "AUDIO_UPLOADED", sessionId, 0.75, "PENDING", null, task.optInt("retryCount", 0), null, nullable(task, "audioSha256"), audioFile.length());
        }

        // SEGMENTS_UPLOADING at 0.82 is written before the segment request. A run that fails after
        // this point later skips the audio but sends the segments and finalize again.
        db.updateSync(offlineId, "SEGMENTS_UPLOADING", sessionId, 0.82, "PENDING", null, task.optInt("retryCount", 0), null, nullable(task, "audioSha256"), audioFile.length());
        JSONObject segmentsBody = new JSONObject();
        segmentsBody.put("offlineRecordingId", offlineId);
        // A task with no segments array sends an empty array, so the server always gets the key.
        segmentsBody.put("segments", task.optJSONArray("segments") == null ? new JSONArray() : task.optJSONArray("segments"));
        requestJson(apiBase + "/v1/recordings/" + sessionId + "/offline-segments", "POST", accessToken, segmentsBody.toString().getBytes(StandardCharsets.UTF_8), "application/json");

        JSONObject finalizeBody = new JSONObject();
        finalizeBody.put("offlineRecordingId", offlineId);
        finalizeBody.put("durationSec", task.optDouble("durationSec"));
        finalizeBody.put("audioSha256", nullable(task, "audioSha256"));
        requestJson(apiBase + "/v1/recordings/" + sessionId + "/finalize-offline", "POST", accessToken, finalizeBody.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        // COMPLETED, progress 1 and billing BILLED are written only after finalize returns a 2xx
        // without a quota marker.
        db.updateSync(offlineId, "COMPLETED", sessionId, 1, "BILLED", null, task.optInt("retryCount", 0), null, nullable(task, "audioSha256"), audioFile.length());
    }

    private JSONObject requestJson(String url, String method, String accessToken, byte[] body, String contentType) throws Exception {
        HttpURLConnection connection = open(url, method, accessToken, contentType);
        if (body != null) {
            // Fixed-length streaming sends the exact byte count as Content-Length. With a null
            // body nothing is written and only the response is read.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        return parseResponse(connection);
    }

    private void uploadFile(String url, String accessToken, File file) throws Exception {
        HttpURLConnection connection = open(url, "POST", accessToken, "application/octet-stream");
        // The file length is taken before reading, and the 64 KiB chunks stream to the socket
        // without holding the whole file in memory.
        connection.setFixedLengthStreamingMode(file.length());
        try (FileInputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        }
        // Only errors matter from this response; a successful body is parsed and then discarded.
        parseResponse(connection);
    }

    private HttpURLConnection open(String url, String method, String accessToken, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Connecting is limited to 20 seconds, and each read to 120 seconds. An audio upload needs
        // the longer read limit while the server stores the file.
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(120_000);
        connection.setDoInput(true);
        // GET is the only method that does not open an output stream.
        connection.setDoOutput(!"GET".equals(method));
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private JSONObject parseResponse(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // For status 400 and above the error stream is read; when it is null, readText returns ""
        // instead of throwing.
        String body = readText(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();
        if (status == 401) {
            throw new AuthException();
        }
        // The checks run in order: 401 first, then quota, then any other non-2xx. A 2xx body that
        // contains QUOTA_EXCEEDED still counts as a quota failure.
        if (status == 402 || body.contains("QUOTA_EXCEEDED")) {
            throw new QuotaException();
        }
        if (status < 200 || status >= 300) {
            throw new Exception("HTTP_" + status + ":" + body);
        }
        // readText never returns null, so only a blank body takes the empty-object branch.
        return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private String readText(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks and the lines are joined without them, which is
                // harmless for JSON.
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static String trimSlash(String value) {
        if (value == null) return "";
        // Only one slash is removed, so "a//" becomes "a/".
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Language codes are reduced to the primary subtag. For example, "en_US" becomes "en-us" and
     * then "en", "pt-BR" becomes "pt", any "zh…" value becomes "zh", and a blank value becomes
     * "en".
     */
    private static String apiLanguage(String language) {
        if (language == null || language.trim().isEmpty()) return "en";
        String value = language.trim().toLowerCase().replace('_', '-');
        if (value.startsWith("zh")) return "zh";
        int separator = value.indexOf('-');
        return separator > 0 ? value.substring(0, separator) : value;
    }

    /**
     * A missing key, a JSON null and an empty string all come back as null, so callers need only
     * one null check. OfflineStoragePlugin uses this too.
     */
    static String nullable(JSONObject task, String key) {
        if (task == null || !task.has(key) || task.isNull(key)) return null;
        String value = task.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * An exception with no usable message is recorded by its class simple name, for example
     * "NullPointerException", so the stored error is never blank.
     */
    private static String safeMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /**
     * These carry no message. doWork tells them apart by their type alone.
     */
    private static final class QuotaException extends Exception {}
    private static final class AuthException extends Exception {}
}
