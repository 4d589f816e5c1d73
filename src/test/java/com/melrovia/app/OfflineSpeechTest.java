/*
 * Robolectric tests that drive the OfflineSpeech plugin through AppHost by posting calls and
 * answering the microphone permission prompt. They play the part of the system recognizer through
 * ShadowSpeechRecognizer, then check the emitted events and the stored task, which is read back
 * through OfflineStorage. Every test calls start() first, so the event listeners are registered
 * before any call can emit. The helpers data, error and supportQuery unwrap replies, and
 * supportQuery and awaitFed always act on the most recently created recognizer.
 */
package com.melrovia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfflineSpeechTest {
    private AppHost host;

    @Test
    public void onDeviceRecognizerRecordsRecognizesPausesAndStores() throws Exception {
        // Listeners must exist before the first call, or the partial, final and state events
        // asserted later would be lost.
        start();
        assertTrue(data("isSupported", null).getBoolean("onDeviceRecognition"));
        // Two languages are supported on the device and only one is installed, so the fr-CA query
        // below is expected to come back as DOWNLOAD_REQUIRED.
        RecognitionSupport support = new RecognitionSupport.Builder().setSupportedOnDeviceLanguages(Arrays.asList("en-US", "fr-FR"))
            .setInstalledOnDeviceLanguages(Arrays.asList("en-US")).build();
        JSONObject languages = supportQuery("getSupportedLanguages", null, support);
        assertEquals("[\"en-US\",\"fr-FR\"] [\"en-US\"]", languages.get("languages") + " " + languages.get("installedLanguages"));
        assertEquals("DOWNLOAD_REQUIRED", supportQuery("isLanguageAvailable", new JSONObject().put("language", "fr-CA"), support).getString("status"));
        // The first attempt carries no options, and denying the prompt must fail the call with a
        // message rather than leave it pending.
        String call = host.post("OfflineSpeech", "startRecognition", null);
        host.answerPermission(false);
        assertEquals("MICROPHONE_PERMISSION_REQUIRED", host.awaitReply(call).getJSONObject("error").getString("message"));
        call = host.post("OfflineSpeech", "startRecognition", new JSONObject().put("offlineRecordingId", "rec1"));
        host.answerPermission(true);
        assertEquals("android_on_device", host.awaitReply(call).getJSONObject("data").getString("engine"));
        assertTrue(OfflineSpeechService.isRecordingActive());
        // While recording, the service has to be in the foreground with a notification posted.
        assertTrue(shadowOf(host.service(OfflineSpeechService.class)).getLastForegroundNotification() != null);

        // The recognizer hears the service's own capture through the pipe: 1 s, then results.
        host.feedPcm(tone(16000));
        // 16000 samples of 16-bit PCM are 32000 bytes, so this waits until every byte has reached
        // the recognizer's pipe before results are played.
        awaitFed(32000);
        host.speech(true, "hello");
        host.speech(false, "hello world");
        assertEquals("hello", host.events("partialResult").get(0).getString("text"));
        JSONObject result = host.events("finalResult").get(0);
        assertEquals("rec1", result.getString("offlineRecordingId"));
        assertEquals("hello world", result.getString("text"));
        // 16000 samples at 16 kHz is one second, so the final result's end is expected at 1.0.
        assertEquals(1.0, result.getDouble("end"), 0.001);

        // Audio fed while paused is neither recorded nor recognized.
        host.call("OfflineSpeech", "pauseRecognition", null);
        // This tone goes in while paused, and the 300 ms idle gives the service time to mishandle
        // it before resuming.
        host.feedPcm(tone(16000));
        host.idle(300);
        host.call("OfflineSpeech", "resumeRecognition", null);
        host.feedPcm(tone(8000));
        // The 8000 samples fed after resume are 16000 bytes, and the latest recognizer pipe must
        // hold exactly that, so none of the paused tone slipped in.
        awaitFed(16000);
        host.call("OfflineSpeech", "stopRecognition", null);
        // A final result that arrives after stop is still stored, as the second segment checked
        // below.
        host.speech(false, "again");
        // The service is only gone once it has finished, so the file and task are read after this
        // wait.
        assertTrue(host.await(() -> host.service(OfflineSpeechService.class) == null, 5000));
        assertFalse(OfflineSpeechService.isRecordingActive());
        // The state sequence pins down that pause and resume each emit exactly one event and that
        // stopping ends in LOCAL_SAVED.
        assertEquals("RECORDING,PAUSED,RECORDING,LOCAL_SAVED", host.events("recordingState").stream()
            .map(event -> event.optString("state")).collect(Collectors.joining(",")));

        File wav = new File(host.app.getFilesDir(), "offline_recordings/rec1.wav");
        byte[] saved = Files.readAllBytes(wav.toPath());
        // Bytes 0 to 43 are the WAV header, 44 to 32043 hold the first tone, and the rest must be
        // the post-resume tone with nothing from the paused one.
        assertArrayEquals(tone(16000), Arrays.copyOfRange(saved, 44, 32044));
        assertArrayEquals(tone(8000), Arrays.copyOfRange(saved, 32044, saved.length));
        JSONObject task = data("get", new JSONObject().put("offlineRecordingId", "rec1"));
        assertEquals("WAITING_FOR_NETWORK", task.getString("syncState"));
        // 16000 plus 8000 recorded samples at 16 kHz gives 1.5 seconds; the paused 16000 samples
        // do not count.
        assertEquals(1.5, task.getDouble("durationSec"), 0.001);
        assertEquals(WhisperModelManager.sha256(wav), task.getString("audioSha256"));
        assertEquals(wav.length(), task.getLong("audioSize"));
        assertEquals("again", task.getJSONArray("segments").getJSONObject(1).getString("text"));
        // The segment recognized after resuming starts at 1.0 s, where the audio already recorded
        // ends, not at zero.
        assertEquals(1.0, task.getJSONArray("segments").getJSONObject(1).getDouble("start"), 0.001);
        JSONObject listed = data("list", null).getJSONArray("tasks").getJSONObject(0);
        assertEquals(2, listed.getJSONArray("segments").length());
    }

    @Test
    public void systemRecognizerAloneRecognizesAndNoEngineRejects() throws Exception {
        start();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Turning off on-device recognition leaves the system recognizer and whisper as the only
        // candidate engines.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        // With the whisper.cpp library counted as absent, only a system recognizer can serve.
        boolean attempted = ReflectionHelpers.getStaticField(WhisperNative.class, "attempted");
        boolean loaded = ReflectionHelpers.getStaticField(WhisperNative.class, "loaded");
        ReflectionHelpers.setStaticField(WhisperNative.class, "attempted", true);
        ReflectionHelpers.setStaticField(WhisperNative.class, "loaded", false);
        try {
            // No recognizer service is installed yet, so every query and start must report that no
            // engine can serve.
            assertEquals("OFFLINE_STT_UNSUPPORTED", data("isSupported", null).getString("reason"));
            assertEquals("OFFLINE_STT_UNSUPPORTED", error("getSupportedLanguages"));
            assertEquals("GOOGLE_SPEECH_SERVICE_REQUIRED", data("isLanguageAvailable", null).getString("status"));
            assertEquals("GOOGLE_SPEECH_SERVICE_REQUIRED", error("startRecognition"));

            ComponentName oem = new ComponentName("com.oem.speech", "com.oem.speech.Recognizer");
            shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(oem);
            // A service whose intent filter matches RecognitionService.SERVICE_INTERFACE makes a
            // system recognizer discoverable by the package manager.
            shadowOf(host.app.getPackageManager()).addIntentFilterForService(oem, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
            assertEquals("oem_system_prefer_offline", data("isSupported", null).getString("systemRecognitionEngine"));
            assertEquals(20, data("getSupportedLanguages", null).getJSONArray("languages").length());
            assertEquals("SYSTEM_MANAGED", data("isLanguageAvailable", null).getString("status"));

            // partialResults set to false is why the partial "ignored" below never becomes a
            // partialResult event.
            JSONObject options = new JSONObject().put("offlineRecordingId", "rec2").put("partialResults", false);
            assertEquals("oem_system_prefer_offline", data("startRecognition", options).getString("engine"));
            host.speech(true, "ignored");
            // ERROR_NO_MATCH is not surfaced as an event, and recognition keeps going, so the
            // later "bonjour" is still stored.
            host.speechError(SpeechRecognizer.ERROR_NO_MATCH);
            host.speech(false, "bonjour");
            // Only this error is reported; ERROR_LANGUAGE_NOT_SUPPORTED has the value 12, which
            // gives the expected code SPEECH_RECOGNIZER_ERROR_12.
            host.speechError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
            // Cancelling still keeps the recording, and its task is asserted as
            // WAITING_FOR_NETWORK below.
            host.call("OfflineSpeech", "cancelRecognition", null);
            assertTrue(host.await(() -> host.service(OfflineSpeechService.class) == null, 5000));
        } finally {
            ReflectionHelpers.setStaticField(WhisperNative.class, "attempted", attempted);
            ReflectionHelpers.setStaticField(WhisperNative.class, "loaded", loaded);
        }
        assertTrue(host.events("partialResult").isEmpty());
        assertEquals(1, host.events("recognitionError").size());
        assertEquals("SPEECH_RECOGNIZER_ERROR_12", host.events("recognitionError").get(0).getString("code"));
        JSONObject task = data("get", new JSONObject().put("offlineRecordingId", "rec2"));
        assertEquals("WAITING_FOR_NETWORK", task.getString("syncState"));
        assertEquals("bonjour", task.getJSONArray("segments").getJSONObject(0).getString("text"));
    }

    @Test
    public void onDeviceModelDownloadReportsProgressThenCompletesOrFails() throws Exception {
        start();
        host.addListener("OfflineSpeech", "modelDownloadProgress");
        host.addListener("OfflineSpeech", "modelDownloadComplete");
        String call = host.post("OfflineSpeech", "downloadLanguageModel", new JSONObject().put("language", "fr-FR"));
        // A successful download reporting 40 then 100 must resolve the call and emit both progress
        // values in order.
        host.modelDownload("success", 40, 100);
        assertTrue(host.awaitReply(call).getJSONObject("data").getBoolean("downloaded"));
        assertEquals("40,100", host.events("modelDownloadProgress").stream()
            .map(event -> event.optString("progress")).collect(Collectors.joining(",")));
        assertEquals("fr-FR", host.events("modelDownloadComplete").get(0).getString("language"));

        call = host.post("OfflineSpeech", "downloadLanguageModel", new JSONObject().put("language", "de-DE"));
        // A failed download rejects the call with a code and adds no second modelDownloadComplete
        // event.
        host.modelDownload("error");
        assertEquals("SPEECH_MODEL_DOWNLOAD_FAILED", host.awaitReply(call).getJSONObject("error").getString("code"));
        assertEquals(1, host.events("modelDownloadComplete").size());
    }

    private void start() throws Exception {
        // Each test gets a fresh host, so events and recognizers do not carry over between tests.
        host = AppHost.start();
        for (String event : new String[] {"partialResult", "finalResult", "recognitionError", "recordingState"}) {
            host.addListener("OfflineSpeech", event);
        }
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        // Only get and list belong to OfflineStorage; every other method name goes to
        // OfflineSpeech.
        boolean storage = method.equals("get") || method.equals("list");
        String call = host.post(storage ? "OfflineStorage" : "OfflineSpeech", method, options);
        return host.awaitReply(call).getJSONObject("data");
    }

    private String error(String method) throws Exception {
        JSONObject error = host.call("OfflineSpeech", method, null).getJSONObject("error");
        // Returns the error code when one is present and falls back to the message otherwise.
        return error.optString("code", error.getString("message"));
    }

    // An on-device support query, answered by the recognizer it creates.
    private JSONObject supportQuery(String method, JSONObject options, RecognitionSupport support) throws Exception {
        // The recognizer that exists before the call is remembered so that the wait ends only once
        // the query has created its own, and the support result goes to that new one.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        String call = host.post("OfflineSpeech", method, options);
        host.await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before, 10_000);
        recognizer().triggerSupportResult(support);
        return host.awaitReply(call).getJSONObject("data");
    }

    private ShadowSpeechRecognizer recognizer() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    // Waits until the current recognizer session's pipe holds the given bytes.
    private void awaitFed(long bytes) {
        assertTrue(host.await(() -> {
            // The service hands its capture to the recognizer as a pipe in EXTRA_AUDIO_SOURCE, and
            // the pipe's size shows how many bytes have been written into it.
            ParcelFileDescriptor pipe = recognizer().getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
            return pipe.getStatSize() == bytes;
        }, 5000));
    }

    // Any 16-bit PCM will do: the recognizer is played by the test.
    private static byte[] tone(int samples) {
        byte[] pcm = new byte[samples * 2];
        // The pattern repeats every 251 bytes, so a copy of it shifted by any amount that is not a
        // multiple of 251 will not compare equal.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 251);
        return pcm;
    }
}
