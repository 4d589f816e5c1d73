/*
 * Tests OfflineSpeech's whisper.cpp path with on-device recognition turned off in the Robolectric
 * shadow. startRecognition first fails for lack of a model, then a 2 MiB zero-filled file starts
 * but ends in a WHISPER_MODEL_LOAD_FAILED event. The model is then downloaded from AppServerStub,
 * which writes a WhisperModelWriter model that always decodes WORDS. Both system-audio and mic
 * recognition must then report whisper.cpp and give that text. recognize feeds 5 s of tone, waits
 * for the next finalResult, stops the service and reads the stored segments back from
 * OfflineStorage.
 */
package com.melrovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrovia.server.AppServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class WhisperRecognitionTest {
    // The stand-in model decodes these words whatever the audio (see WhisperModelWriter).
    private static final String WORDS = "Hello from whisper";

    private AppHost host;

    @Test
    public void whisperTranscribesSystemAndMicAudioWithTheDownloadedModel() throws Exception {
        host = AppHost.start();
        // With no on-device recognizer, the mic start below has to go through whisper.cpp.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertTrue(WhisperNative.isRuntimeSupported());
        JSONObject support = host.call("OfflineSpeech", "isSupported", null).getJSONObject("data");
        assertTrue(support.getBoolean("whisperFallbackAvailable"));
        host.addListener("OfflineSpeech", "finalResult");
        host.addListener("OfflineSpeech", "recognitionError");
        host.addListener("OfflineSpeech", "modelDownloadProgress");
        host.addListener("OfflineSpeech", "modelDownloadComplete");

        // With no model file yet, the reply is an error, not a start.
        String call = host.post("OfflineSpeech", "startRecognition", new JSONObject());
        host.answerPermission(true);
        assertEquals("SPEECH_MODEL_NOT_DOWNLOADED", host.awaitReply(call).getJSONObject("error").getString("message"));

        // A model file whisper.cpp cannot load ends the start with an error event.
        File model = WhisperModelManager.modelFile(host.app);
        model.getParentFile().mkdirs();
        // The zero-filled file exists, so start succeeds, and the load failure arrives only later
        // as a recognitionError event.
        Files.write(model.toPath(), new byte[2 << 20]);
        assertTrue(start(new JSONObject()).getBoolean("success"));
        assertTrue(host.await(() -> !host.events("recognitionError").isEmpty(), 10000));
        assertEquals("WHISPER_MODEL_LOAD_FAILED", host.events("recognitionError").get(0).getString("code"));

        // Port 0 lets the system pick a free port. The stub writes served.bin with
        // WhisperModelWriter if it is missing. The accessToken must match "token", or every
        // request is answered 401.
        AppServerStub server = AppServerStub.start(0, "token", new File(host.app.getCacheDir(), "served.bin"));
        try {
            JSONObject options = new JSONObject().put("apiBase", server.url()).put("accessToken", "token");
            assertTrue(host.call("OfflineSpeech", "downloadLanguageModel", options).getBoolean("success"));
        } finally {
            server.stop();
        }
        // The last progress event must reach 100.
        List<JSONObject> progress = host.events("modelDownloadProgress");
        assertEquals(100, progress.get(progress.size() - 1).getInt("progress"));
        assertEquals(1, host.events("modelDownloadComplete").size());
        assertTrue(host.call("OfflineSpeech", "isSupported", null).getJSONObject("data").getBoolean("whisperModelAvailable"));

        // System audio (consent given), then the mic with no on-device recognizer: one 5 s window each.
        String id = host.post("OfflineSpeech", "startRecognition",
            new JSONObject().put("audioSource", "system").put("offlineRecordingId", "system"));
        // This consent answers the prompt that the system audio source raises.
        host.answerActivity(true);
        assertEquals("whisper.cpp", host.awaitReply(id).getJSONObject("data").getString("engine"));
        recognize("system", 1);
        assertEquals("whisper.cpp", start(new JSONObject().put("offlineRecordingId", "mic")).getJSONObject("data").getString("engine"));
        recognize("mic", 2);
        // The only error is still the load failure from the zero-filled file.
        assertEquals(1, host.events("recognitionError").size());
    }

    /**
     * Adds language en-US to the given options, changing them in place. It uses call, which waits
     * for the reply, because no prompt has to be answered.
     */
    private JSONObject start(JSONObject options) throws Exception {
        return host.call("OfflineSpeech", "startRecognition", options.put("language", "en-US"));
    }

    // Feeds 5 s of a tone, waits for whisper.cpp's result, stops and reads the stored segments.
    private void recognize(String id, int results) throws Exception {
        byte[] pcm = new byte[16000 * 5 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        host.feedPcm(pcm);
        assertTrue(host.await(() -> host.events("finalResult").size() == results, 10000));
        JSONObject result = host.events("finalResult").get(results - 1);
        assertEquals(id, result.getString("offlineRecordingId"));
        assertEquals(WORDS, result.getString("text"));
        host.call("OfflineSpeech", "stopRecognition", null);
        assertTrue(host.await(() -> host.service(OfflineSpeechService.class) == null, 10000));
        JSONObject task = host.call("OfflineStorage", "get", new JSONObject().put("offlineRecordingId", id)).getJSONObject("data");
        JSONArray segments = task.getJSONArray("segments");
        assertEquals(1, segments.length());
        assertEquals(WORDS, segments.getJSONObject(0).getString("text"));
        assertEquals(5.0, segments.getJSONObject(0).getDouble("end"), 0.001);
    }
}
