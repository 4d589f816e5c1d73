/*
 * Exposes offline speech recognition to the web layer as a Capacitor plugin, choosing among the
 * Android on-device recognizer (API 31+ and reported available), the system recognition service
 * with offline preference, and a Whisper runtime with a downloadable model. The query methods and
 * downloadLanguageModel try the on-device recognizer first; without it, isLanguageAvailable and
 * downloadLanguageModel prefer Whisper over the system service. Recognition itself runs in
 * OfflineSpeechService. startRecognition obtains microphone permission, and for system audio also
 * screen-capture consent, then starts that service with an intent carrying the call options; stop,
 * cancel, pause and resume send bare action intents. Service events come back through the static
 * listener registered in load and are forwarded to JS listeners.
 */
package com.melrovia.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registers the plugin under the JS name OfflineSpeech with one permission alias, microphone,
 * mapped to RECORD_AUDIO; the alias string used by startRecognition and microphonePermission must
 * match this one.
 */
@CapacitorPlugin(
    name = "OfflineSpeech",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class OfflineSpeechPlugin extends Plugin implements OfflineSpeechService.Listener {
    // findGoogleRecognitionService treats a recognition service from this package as Google
    // recognition, and isSupported reports separately whether the package is installed at all.
    private static final String GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox";

    // Fallback list returned whenever the exact on-device set cannot be queried: below API 33,
    // when only the system service or Whisper is usable, or when the support check fails. Its
    // order is kept in the resolved array.
    private static final List<String> COMMON_LANGUAGES = Arrays.asList(
        "en-US", "zh-CN", "ja-JP", "ko-KR", "es-ES", "fr-FR", "de-DE", "it-IT",
        "pt-BR", "ru-RU", "hi-IN", "ar-SA", "id-ID", "tr-TR", "vi-VN",
        "th-TH", "nl-NL", "pl-PL", "sv-SE", "uk-UA"
    );

    // A single worker thread, so Whisper model downloads from repeated downloadLanguageModel calls
    // run one after another rather than in parallel; shut down in handleOnDestroy.
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // Makes this instance the service's static listener so service events reach onEvent;
        // handleOnDestroy clears it with the same instance.
        OfflineSpeechService.setListener(this);
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        // Same test as isOnDeviceAvailable: API 31 (S) and the platform reporting on-device
        // recognition available.
        boolean onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
        boolean googleSpeech = hasGoogleRecognition();
        boolean recognitionAvailable = hasSystemRecognition();
        boolean whisperSupported = WhisperNative.isRuntimeSupported();
        JSObject result = new JSObject();
        // Google service presence does not count toward supported. Example: API 29 with a system
        // recognizer and no Whisper runtime gives supported true and onDeviceRecognition false.
        result.put("supported", onDevice || recognitionAvailable || whisperSupported);
        result.put("onDeviceRecognition", onDevice);
        result.put("systemRecognition", recognitionAvailable);
        result.put("googleSpeechService", googleSpeech);
        // The Google label when a Google recognition service is found, otherwise the OEM label if
        // any recognizer exists, otherwise an empty string.
        result.put("systemRecognitionEngine", googleSpeech ? "google_system_prefer_offline" : recognitionAvailable ? "oem_system_prefer_offline" : "");
        result.put("googleSpeechPackageInstalled", isPackageInstalled(GOOGLE_PACKAGE));
        result.put("androidApi", Build.VERSION.SDK_INT);
        result.put("whisperFallbackAvailable", whisperSupported);
        result.put("whisperModelAvailable", WhisperModelManager.hasModel(getContext()));
        // reason is added only when none of the three engines is usable, which is exactly when
        // supported is false.
        if (!onDevice && !recognitionAvailable && !whisperSupported) {
            result.put("reason", "OFFLINE_STT_UNSUPPORTED");
        }
        call.resolve(result);
    }

    // Resolves {languages, installedLanguages}. Only API 33+ with on-device recognition queries
    // the real sets; every other path returns COMMON_LANGUAGES with an empty installed list. It
    // rejects only when no engine exists.
    @PluginMethod
    public void getSupportedLanguages(PluginCall call) {
        if (!isOnDeviceAvailable()) {
            if (hasSystemRecognition() || WhisperNative.isRuntimeSupported()) {
                resolveLanguages(call, COMMON_LANGUAGES, new JSArray());
            } else {
                call.reject("OFFLINE_STT_UNSUPPORTED");
            }
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolveLanguages(call, COMMON_LANGUAGES, new JSArray());
            return;
        }
        // On the plugin thread this returns at once; the same call re-enters this method on the
        // main thread, where the checks above pass again and execution continues.
        if (movedToMainThread(() -> getSupportedLanguages(call))) return;
        SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        // en-US is only the probe language for the query; the reply carries the full supported and
        // installed on-device lists.
        recognizer.checkRecognitionSupport(
            recognitionIntent("en-US", true),
            ContextCompat.getMainExecutor(getContext()),
            new RecognitionSupportCallback() {
                @Override
                public void onSupportResult(RecognitionSupport support) {
                    JSArray installed = new JSArray();
                    for (String language : support.getInstalledOnDeviceLanguages()) installed.put(language);
                    resolveLanguages(call, support.getSupportedOnDeviceLanguages(), installed);
                    // The recognizer is destroyed in both callbacks, so each path frees it once
                    // after answering.
                    recognizer.destroy();
                }

                @Override
                public void onError(int error) {
                    recognizer.destroy();
                    // A failed support check falls back to the common list instead of rejecting.
                    resolveLanguages(call, COMMON_LANGUAGES, new JSArray());
                }
            }
        );
    }

    // Resolves available, supported and status for one language, defaulting to en-US. Without
    // on-device recognition the answer depends on the engine, not the language. Whisper reports
    // whether its single model file exists, and the system service is assumed to handle any
    // language. With neither, the call resolves with supported false rather than rejecting.
    @PluginMethod
    public void isLanguageAvailable(PluginCall call) {
        String language = call.getString("language", "en-US");
        if (!isOnDeviceAvailable()) {
            if (WhisperNative.isRuntimeSupported()) {
                JSObject result = new JSObject();
                boolean ready = WhisperModelManager.hasModel(getContext());
                result.put("available", ready);
                result.put("supported", true);
                result.put("language", language);
                result.put("engine", "whisper.cpp");
                result.put("status", ready ? "DOWNLOADED" : "DOWNLOAD_REQUIRED");
                result.put("model", WhisperModelManager.MODEL_NAME);
                call.resolve(result);
                return;
            }
            if (hasSystemRecognition()) {
                JSObject result = new JSObject();
                result.put("available", true);
                result.put("supported", true);
                result.put("language", language);
                result.put("engine", hasGoogleRecognition() ? "google_system_prefer_offline" : "oem_system_prefer_offline");
                result.put("status", "SYSTEM_MANAGED");
                result.put("googleSpeechService", hasGoogleRecognition());
                call.resolve(result);
                return;
            }
            JSObject result = new JSObject();
            result.put("available", false);
            result.put("supported", false);
            result.put("language", language);
            // Even with no engine the label names the Google engine; status and error tell the UI
            // that service must be installed.
            result.put("engine", "google_system_prefer_offline");
            result.put("status", "GOOGLE_SPEECH_SERVICE_REQUIRED");
            result.put("googleSpeechService", false);
            result.put("error", "GOOGLE_SPEECH_SERVICE_REQUIRED");
            call.resolve(result);
            return;
        }
        // The support query exists only from API 33, so below it any language is reported
        // available and system managed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject result = new JSObject();
            result.put("available", true);
            result.put("supported", true);
            result.put("language", language);
            result.put("status", "SYSTEM_MANAGED");
            call.resolve(result);
            return;
        }
        if (movedToMainThread(() -> isLanguageAvailable(call))) return;
        SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        recognizer.checkRecognitionSupport(
            recognitionIntent(language, true),
            ContextCompat.getMainExecutor(getContext()),
            new RecognitionSupportCallback() {
                @Override
                public void onSupportResult(RecognitionSupport support) {
                    // Example: language zh-TW with installed languages [zh-CN] gives installed
                    // true, because containsLanguage also matches on the primary subtag zh, so
                    // status is DOWNLOADED.
                    boolean installed = containsLanguage(support.getInstalledOnDeviceLanguages(), language);
                    // Pending languages count as supported but not available, so a language whose
                    // download is still pending reports DOWNLOAD_REQUIRED.
                    boolean supported = installed || containsLanguage(support.getPendingOnDeviceLanguages(), language)
                        || containsLanguage(support.getSupportedOnDeviceLanguages(), language);
                    JSObject result = new JSObject();
                    result.put("available", installed);
                    result.put("supported", supported);
                    result.put("language", language);
                    result.put("status", installed ? "DOWNLOADED" : supported ? "DOWNLOAD_REQUIRED" : "UNSUPPORTED");
                    call.resolve(result);
                    recognizer.destroy();
                }

                @Override
                public void onError(int error) {
                    recognizer.destroy();
                    // Unlike getSupportedLanguages, a failed check rejects here instead of falling
                    // back.
                    call.reject("OFFLINE_STT_LANGUAGE_UNSUPPORTED");
                }
            }
        );
    }

    // apiBase and accessToken are used only on the Whisper path, where they go to the model
    // download; the system paths ignore them.
    @PluginMethod
    public void downloadLanguageModel(PluginCall call) {
        String language = call.getString("language", "en-US");
        String apiBase = call.getString("apiBase", null);
        String accessToken = call.getString("accessToken", null);
        if (!isOnDeviceAvailable()) {
            if (WhisperNative.isRuntimeSupported()) {
                // Runs on the downloads thread so the transfer never blocks the plugin thread; the
                // call is resolved or rejected from that thread.
                downloads.execute(() -> {
                    try {
                        WhisperModelManager.download(getContext(), apiBase, accessToken, (written) -> {
                            JSObject event = new JSObject();
                            event.put("language", language);
                            event.put("engine", "whisper.cpp");
                            // Here progress is the value the download callback passes as written,
                            // while the system path below sends completedPercent; JS listeners see
                            // both under the same progress key.
                            event.put("progress", written);
                            notifyListeners("modelDownloadProgress", event);
                        });
                        // modelDownloadComplete is emitted before the call resolves.
                        notifyDownloadComplete(language);
                        JSObject result = new JSObject();
                        result.put("downloaded", true);
                        result.put("engine", "whisper.cpp");
                        result.put("model", WhisperModelManager.MODEL_NAME);
                        call.resolve(result);
                    } catch (Exception error) {
                        // Any exception from the download rejects with code
                        // SPEECH_MODEL_DOWNLOAD_FAILED and a localized message, keeping the
                        // exception as the cause.
                        call.reject("离线语音模型下载失败，请联网后重试", "SPEECH_MODEL_DOWNLOAD_FAILED", error);
                    }
                });
                return;
            }
            // The system service manages its own models, so this reports downloaded without doing
            // any download.
            if (hasSystemRecognition()) {
                JSObject result = new JSObject();
                result.put("downloaded", true);
                result.put("engine", hasGoogleRecognition() ? "google_system_prefer_offline" : "oem_system_prefer_offline");
                result.put("systemManaged", true);
                call.resolve(result);
                return;
            }
            call.reject("请先安装或启用 Google App 语音服务，再使用离线语音识别", "GOOGLE_SPEECH_SERVICE_REQUIRED");
            return;
        }
        if (movedToMainThread(() -> downloadLanguageModel(call))) return;
        SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        Intent intent = recognitionIntent(language, true);
        // API 34 and up gives progress and outcome callbacks, and the call stays pending until
        // success, scheduling or error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            recognizer.triggerModelDownload(
                intent,
                ContextCompat.getMainExecutor(getContext()),
                new ModelDownloadListener() {
                    @Override
                    public void onProgress(int completedPercent) {
                        JSObject event = new JSObject();
                        event.put("language", language);
                        event.put("progress", completedPercent);
                        notifyListeners("modelDownloadProgress", event);
                    }

                    @Override
                    public void onSuccess() {
                        notifyDownloadComplete(language);
                        JSObject result = new JSObject();
                        result.put("downloaded", true);
                        call.resolve(result);
                        recognizer.destroy();
                    }

                    @Override
                    public void onScheduled() {
                        JSObject result = new JSObject();
                        result.put("scheduled", true);
                        call.resolve(result);
                        recognizer.destroy();
                    }

                    @Override
                    public void onError(int error) {
                        recognizer.destroy();
                        call.reject("系统离线语音模型下载失败，请检查网络后重试", "SPEECH_MODEL_DOWNLOAD_FAILED");
                    }
                }
            );
            return;
        }
        // API 33 has only the variant without callbacks, so the call resolves at once as scheduled
        // and system managed, with no progress events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            recognizer.triggerModelDownload(intent);
            JSObject result = new JSObject();
            result.put("scheduled", true);
            result.put("systemManaged", true);
            call.resolve(result);
            recognizer.destroy();
            return;
        }
        // Reached only on API 31 and 32 with on-device recognition, where no download trigger
        // exists.
        recognizer.destroy();
        call.reject("SPEECH_MODEL_DOWNLOAD_UNAVAILABLE_ON_THIS_ANDROID_VERSION");
    }

    // Both the Capacitor permission state and a direct platform check of RECORD_AUDIO must be
    // granted; if either is missing it requests the alias and continues in microphonePermission.
    @PluginMethod
    public void startRecognition(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecognitionAfterPermission(call);
            return;
        }
        requestPermissionForAlias("microphone", call, "microphonePermission");
    }

    @PermissionCallback
    private void microphonePermission(PluginCall call) {
        // Without a call there is nothing to answer.
        if (call == null) return;
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("MICROPHONE_PERMISSION_REQUIRED");
            return;
        }
        startRecognitionAfterPermission(call);
    }

    // Checks options in a fixed order and rejects with the first failing code: online mode
    // requested, Whisper runtime missing, Whisper model missing, no engine at all. Then it either
    // asks for screen-capture consent (system audio) or starts the service straight away.
    // language, targetLanguage and partialResults are read here but reach the service only through
    // buildStartIntent.
    private void startRecognitionAfterPermission(PluginCall call) {
        String language = call.getString("language", "en-US");
        String targetLanguage = call.getString("targetLanguage", "zh");
        boolean partialResults = call.getBoolean("partialResults", true);
        boolean onDeviceOnly = call.getBoolean("onDeviceOnly", true);
        String audioSource = call.getString("audioSource", "mic");
        // onDeviceOnly false is refused, because this plugin offers offline recognition only.
        if (!onDeviceOnly) {
            call.reject("OFFLINE_MODE_REQUIRES_ON_DEVICE_RECOGNITION");
            return;
        }
        boolean legacyAvailable = hasSystemRecognition();
        // System audio capture always goes through Whisper; mic input only when no on-device recognizer exists
        boolean useWhisper = "system".equals(audioSource) || (!isOnDeviceAvailable() && WhisperNative.isRuntimeSupported());
        // Can only happen for system audio, since mic input picks Whisper only when the runtime is
        // supported.
        if (useWhisper && !WhisperNative.isRuntimeSupported()) {
            call.reject("OFFLINE_STT_UNSUPPORTED");
            return;
        }
        if (useWhisper && !WhisperModelManager.hasModel(getContext())) {
            call.reject("SPEECH_MODEL_NOT_DOWNLOADED");
            return;
        }
        // Mic input without Whisper needs either on-device or system recognition.
        if (!useWhisper && !isOnDeviceAvailable() && !legacyAvailable) {
            call.reject("请先安装或启用 Google App 语音服务，再使用离线语音识别", "GOOGLE_SPEECH_SERVICE_REQUIRED");
            return;
        }
        // For system audio, starting the service waits until the user approves capture in
        // projectionPermissionResult.
        if ("system".equals(audioSource)) {
            launchProjectionPermission(call);
            return;
        }
        ContextCompat.startForegroundService(getContext(), buildStartIntent(call, 0, null));
        JSObject result = new JSObject();
        result.put("started", true);
        // The label is picked in preference order: Whisper, on-device, Google system service, OEM
        // system service.
        result.put("engine", useWhisper ? "whisper.cpp" : isOnDeviceAvailable() ? "android_on_device" : hasGoogleRecognition() ? "google_system_prefer_offline" : "oem_system_prefer_offline");
        call.resolve(result);
    }

    // System audio capture needs API 29 (Q). Consent comes from the screen-capture intent, whose
    // result returns to projectionPermissionResult.
    private void launchProjectionPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("SYSTEM_AUDIO_REQUIRES_ANDROID_10");
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            call.reject("SYSTEM_AUDIO_CAPTURE_UNAVAILABLE");
            return;
        }
        startActivityForResult(call, manager.createScreenCaptureIntent(), "projectionPermissionResult");
    }

    @ActivityCallback
    private void projectionPermissionResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Both RESULT_OK and the data intent are required, because buildStartIntent forwards them
        // as the projection grant; a cancelled dialog rejects.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("SYSTEM_AUDIO_PERMISSION_CANCELLED");
            return;
        }
        ContextCompat.startForegroundService(getContext(), buildStartIntent(call, result.getResultCode(), result.getData()));
        JSObject response = new JSObject();
        response.put("started", true);
        response.put("engine", "whisper.cpp");
        response.put("audioSource", "system");
        call.resolve(response);
    }

    // Copies the call options into the start intent with the same defaults as
    // startRecognitionAfterPermission. offlineRecordingId defaults to a fresh random UUID and
    // quotaSnapshotAt to the current time in milliseconds. Projection extras are added only when
    // data is given, so the mic path passes 0 and null.
    private Intent buildStartIntent(PluginCall call, int resultCode, Intent projectionData) {
        Intent intent = new Intent(getContext(), OfflineSpeechService.class);
        intent.setAction("com.melrovia.app.OFFLINE_SPEECH_START");
        intent.putExtra("language", call.getString("language", "en-US"));
        intent.putExtra("targetLanguage", call.getString("targetLanguage", "zh"));
        intent.putExtra("partialResults", call.getBoolean("partialResults", true));
        intent.putExtra("audioSource", call.getString("audioSource", "mic"));
        intent.putExtra("offlineRecordingId", call.getString("offlineRecordingId", UUID.randomUUID().toString()));
        intent.putExtra("quotaSnapshotAt", call.getLong("quotaSnapshotAt", System.currentTimeMillis()));
        if (projectionData != null) {
            intent.putExtra("projectionResultCode", resultCode);
            intent.putExtra("projectionResultData", projectionData);
        }
        return intent;
    }

    // Resolves as soon as the action intent is sent, without waiting for the service to act;
    // cancel, pause and resume below work the same way.
    @PluginMethod
    public void stopRecognition(PluginCall call) {
        sendAction("com.melrovia.app.OFFLINE_SPEECH_STOP");
        call.resolve();
    }

    @PluginMethod
    public void cancelRecognition(PluginCall call) {
        sendAction("com.melrovia.app.OFFLINE_SPEECH_CANCEL");
        call.resolve();
    }

    @PluginMethod
    public void pauseRecognition(PluginCall call) {
        sendAction("com.melrovia.app.OFFLINE_SPEECH_PAUSE");
        call.resolve();
    }

    @PluginMethod
    public void resumeRecognition(PluginCall call) {
        sendAction("com.melrovia.app.OFFLINE_SPEECH_RESUME");
        call.resolve();
    }

    // Copies every key of the service's JSONObject into a JSObject for notifyListeners. A key
    // whose value cannot be read or put is skipped and the rest are still sent. Null data yields
    // an empty event under the same name.
    @Override
    public void onEvent(String eventName, JSONObject data) {
        JSObject event = new JSObject();
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    event.put(key, data.get(key));
                } catch (Exception ignored) {
                }
            }
        }
        notifyListeners(eventName, event);
    }

    @Override
    protected void handleOnDestroy() {
        // Passes this instance, matching the setListener call in load.
        OfflineSpeechService.clearListener(this);
        // A download already running finishes; its thread then ends.
        downloads.shutdown();
        super.handleOnDestroy();
    }

    // SpeechRecognizer may only be created and called on the main thread, and plugin methods run on
    // the plugin thread: the method is run again from the main thread.
    private boolean movedToMainThread(Runnable method) {
        // Already on the main thread: the caller continues inline.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        // The PluginCall is left pending here; the re-run on the main thread answers it.
        getBridge().executeOnMainThread(method);
        return true;
    }

    private boolean isOnDeviceAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
    }

    private boolean hasGoogleRecognition() {
        return findGoogleRecognitionService() != null;
    }

    private boolean hasSystemRecognition() {
        return SpeechRecognizer.isRecognitionAvailable(getContext());
    }

    // Returns the first recognition service whose package name contains google in any case, which
    // includes GOOGLE_PACKAGE; entries without service info or a package name are skipped, and
    // null means none matched.
    private ComponentName findGoogleRecognitionService() {
        Intent probe = new Intent(RecognitionService.SERVICE_INTERFACE);
        List<ResolveInfo> services = getContext().getPackageManager().queryIntentServices(probe, 0);
        for (ResolveInfo service : services) {
            if (service.serviceInfo == null || service.serviceInfo.packageName == null) continue;
            if (GOOGLE_PACKAGE.equals(service.serviceInfo.packageName)
                || service.serviceInfo.packageName.toLowerCase().contains("google")) {
                return new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
            }
        }
        return null;
    }

    // Any lookup failure, including a missing package, counts as not installed.
    private boolean isPackageInstalled(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    // Sends only the action string to OfflineSpeechService, with no extras.
    private void sendAction(String action) {
        Intent intent = new Intent(getContext(), OfflineSpeechService.class);
        intent.setAction(action);
        getContext().startService(intent);
    }

    // Query intent for support checks and model downloads: free-form model, offline preferred, one
    // result.
    private Intent recognitionIntent(String language, boolean partialResults) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    // Accepts any Iterable, so both the fixed list and the platform lists work; the installed
    // array is passed through as built.
    private void resolveLanguages(PluginCall call, Iterable<String> languages, JSArray installedLanguages) {
        JSArray supported = new JSArray();
        for (String language : languages) {
            supported.put(language);
        }
        JSObject result = new JSObject();
        result.put("languages", supported);
        result.put("installedLanguages", installedLanguages);
        call.resolve(result);
    }

    // Matches either the full tag or just the primary language subtag
    private boolean containsLanguage(List<String> candidates, String language) {
        // Example: language zh-CN gives prefix zh, so the candidates zh-CN, zh-TW and zh all
        // match, but yue-CN does not.
        String prefix = language.toLowerCase().split("-")[0];
        for (String candidate : candidates) {
            String normalized = candidate.toLowerCase();
            if (normalized.equals(language.toLowerCase()) || normalized.split("-")[0].equals(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Carries only the language; both the Whisper download and the API 34 success callback send
    // it.
    private void notifyDownloadComplete(String language) {
        JSObject result = new JSObject();
        result.put("language", language);
        notifyListeners("modelDownloadComplete", result);
    }
}
