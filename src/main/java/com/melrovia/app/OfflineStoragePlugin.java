/*
 * Exposes locally stored offline recordings to the Capacitor web layer under the name
 * OfflineStorage, and stores the settings that background upload needs. Each method reads or
 * writes through the OfflineDatabase instance for the plugin context, then answers the PluginCall
 * with resolve or with reject and a fixed error code. The worker returns retry without uploading
 * anything while the API base or token is empty, so configureSync must succeed before any task
 * syncs. configureSync and retry both schedule that worker.
 */
package com.melrovia.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

@CapacitorPlugin(name = "OfflineStorage")
public class OfflineStoragePlugin extends Plugin {

    /**
     * Recovery of interrupted tasks is skipped while OfflineSpeechService reports an active
     * recording, so a task still being recorded is not touched by it.
     */
    @Override
    public void load() {
        if (!OfflineSpeechService.isRecordingActive()) {
            OfflineDatabase.get(getContext()).recoverInterruptedTasks();
        }
    }

    @PluginMethod
    public void configureSync(PluginCall call) {
        String apiBase = call.getString("apiBase", "");
        String accessToken = call.getString("accessToken", "");
        boolean wifiOnly = call.getBoolean("wifiOnly", false);
        // Rejecting here stores nothing, so settings saved by an earlier successful call stay in
        // effect.
        if (apiBase.isEmpty() || accessToken.isEmpty()) {
            call.reject("SYNC_CONFIGURATION_REQUIRED");
            return;
        }
        OfflineSyncWorker.configure(getContext(), apiBase, accessToken, wifiOnly);
        JSObject result = new JSObject();
        result.put("configured", true);
        call.resolve(result);
    }

    @PluginMethod
    public void list(PluginCall call) {
        boolean pendingOnly = call.getBoolean("pendingOnly", false);
        JSArray tasks = new JSArray();
        for (JSONObject task : OfflineDatabase.get(getContext()).listTasks(pendingOnly)) {
            tasks.put(task);
        }
        JSObject result = new JSObject();
        result.put("tasks", tasks);
        // The byte total comes from the same database, so the caller gets the list and the storage
        // figure in one response.
        result.put("localBytes", OfflineDatabase.get(getContext()).totalLocalBytes());
        call.resolve(result);
    }

    @PluginMethod
    public void get(PluginCall call) {
        // A missing id becomes the empty string and is looked up like any other id; only a null
        // task leads to the reject.
        String id = call.getString("offlineRecordingId", "");
        JSONObject task = OfflineDatabase.get(getContext()).getTask(id);
        if (task == null) {
            call.reject("OFFLINE_RECORDING_NOT_FOUND");
            return;
        }
        JSObject result = new JSObject();
        // Each top-level key of the task is copied onto the result. A key whose get throws is
        // dropped silently, so one bad field does not fail the whole call.
        Iterator<String> keys = task.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                result.put(key, task.get(key));
            } catch (Exception ignored) {
            }
        }
        call.resolve(result);
    }

    @PluginMethod
    public void retry(PluginCall call) {
        String id = call.getString("offlineRecordingId", "");
        OfflineDatabase db = OfflineDatabase.get(getContext());
        JSONObject task = db.getTask(id);
        if (task == null) {
            call.reject("OFFLINE_RECORDING_NOT_FOUND");
            return;
        }
        // The task goes back to WAITING_FOR_NETWORK with billing PENDING, no error, retry count 0
        // and no next-attempt time. Session id, upload progress, hash and size are kept, so the
        // worker skips session creation when an id already exists.
        db.updateSync(
            id,
            "WAITING_FOR_NETWORK",
            OfflineSyncWorker.nullable(task, "serverSessionId"),
            task.optDouble("uploadProgress", 0),
            "PENDING",
            null,
            0,
            null,
            OfflineSyncWorker.nullable(task, "audioSha256"),
            task.has("audioSize") ? task.optLong("audioSize") : null
        );
        // The Wi-Fi-only flag saved by configureSync is reused here, and it is false if nothing
        // was ever saved.
        boolean wifiOnly = getContext().getSharedPreferences(OfflineSyncWorker.PREFS, android.content.Context.MODE_PRIVATE)
            .getBoolean(OfflineSyncWorker.KEY_WIFI_ONLY, false);
        // enqueue uses ExistingWorkPolicy.KEEP, so if a sync run is already queued or running,
        // this request is dropped and that run picks the task up.
        OfflineSyncWorker.enqueue(getContext(), wifiOnly);
        call.resolve();
    }

    @PluginMethod
    public void delete(PluginCall call) {
        String id = call.getString("offlineRecordingId", "");
        // deleteAudio defaults to true, so the audio file is part of the deletion unless the
        // caller passes false.
        boolean deleteAudio = call.getBoolean("deleteAudio", true);
        boolean deleted = OfflineDatabase.get(getContext()).deleteTask(id, deleteAudio);
        JSObject result = new JSObject();
        result.put("deleted", deleted);
        call.resolve(result);
    }

    @PluginMethod
    public void exportAudio(PluginCall call) {
        String id = call.getString("offlineRecordingId", "");
        JSONObject task = OfflineDatabase.get(getContext()).getTask(id);
        if (task == null) {
            call.reject("OFFLINE_RECORDING_NOT_FOUND");
            return;
        }
        // A task with no localAudioPath yields an empty path, which fails the exists check and
        // rejects with AUDIO_FILE_NOT_FOUND.
        File file = new File(task.optString("localAudioPath", ""));
        if (!file.exists()) {
            call.reject("AUDIO_FILE_NOT_FOUND");
            return;
        }
        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // FileProvider with that authority covers the file's directory.
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file
        );
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the app the user picks open the content URI without any storage
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "导出离线录音");
        // NEW_TASK lets startActivity work even when the plugin context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        // The call resolves as soon as the chooser is launched, not when the share completes or is
        // cancelled.
        call.resolve();
    }

    @PluginMethod
    public void getLocalUsage(PluginCall call) {
        JSObject result = new JSObject();
        result.put("bytes", OfflineDatabase.get(getContext()).totalLocalBytes());
        call.resolve(result);
    }
}
