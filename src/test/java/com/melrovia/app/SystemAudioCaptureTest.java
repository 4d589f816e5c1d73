/*
 * Drives the SystemAudioCapture plugin through AppHost under Robolectric, checking both what it
 * emits and that it emits nothing when it should not. The first test registers listeners, posts
 * start, answers the permission and activity prompts, then feeds PCM with host.feedPcm and expects
 * the same bytes back as base64 audioData events. It then covers pause, resume, a silence warning
 * and stop. The audio helper joins the decoded chunks from a given event index on, so the checks
 * hold however the plugin splits the stream. The second test checks isSupported and that refusing
 * either prompt fails start and leaves no SystemAudioCaptureService.
 */
package com.melrovia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemAudioCaptureTest {
    private AppHost host;

    @Test
    public void streamsPlaybackAudioThroughPauseResumeAndStop() throws Exception {
        host = AppHost.start();
        // The listeners go in before start so that the first captureStarted and audioData events
        // are recorded and their order can be checked below.
        for (String event : new String[] {"audioData", "captureStarted", "captureStopped", "captureWarning"}) {
            host.addListener("SystemAudioCapture", event);
        }
        // post returns an id without waiting, because the reply only comes once the two prompts
        // are answered on the next lines; awaitReply then collects it.
        String id = host.post("SystemAudioCapture", "start", null);
        host.answerPermission(true);
        host.answerActivity(true);
        assertTrue(host.awaitReply(id).getJSONObject("data").getBoolean("ok"));
        assertTrue(host.await(() -> host.events("captureStarted").size() == 1, 5000));
        // firstOf scans the whole message log in order, so this proves captureStarted went out
        // before any audio chunk.
        assertEquals("captureStarted", firstOf("captureStarted", "audioData"));

        // 4000 samples give 8000 bytes, a quarter second at the 16 kHz mono format checked below.
        byte[] first = pcm(4000, 1);
        host.feedPcm(first);
        // Audio may come split over several events, so the wait is on the joined length before the
        // bytes are compared.
        assertTrue(host.await(() -> audio(0).length == first.length, 5000));
        assertArrayEquals(first, audio(0));
        JSONObject chunk = host.events("audioData").get(0);
        assertEquals(16000, chunk.getInt("sampleRate"));
        assertEquals(1, chunk.getInt("channels"));

        host.call("SystemAudioCapture", "pause", null);
        host.pump();
        // before is both the event count expected to stay unchanged while paused and the index
        // from which the resumed audio is read.
        int before = host.events("audioData").size();
        host.feedPcm(pcm(4000, 7));
        // The idle gives any chunk of the paused samples time to show up before the count is
        // compared.
        host.idle(400);
        assertEquals(before, host.events("audioData").size());

        host.call("SystemAudioCapture", "resume", null);
        host.pump();
        byte[] second = pcm(2000, 3);
        host.feedPcm(second);
        // Only chunks after before are joined, so any leaked paused samples (step 7) would make
        // this longer than second and the wait would fail.
        assertTrue(host.await(() -> audio(before).length == second.length, 5000));
        assertArrayEquals(second, audio(before));

        // 7 s of digital silence warns once.
        int mark = host.events("audioData").size();
        // 16000 samples/s × 2 bytes × 7 s = 224000 zero bytes; pcm never yields a zero sample, so
        // only this block can raise the warning.
        host.feedPcm(new byte[16000 * 2 * 7]);
        assertTrue(host.await(() -> audio(mark).length == 16000 * 2 * 7, 5000));
        assertEquals(1, host.events("captureWarning").size());

        host.call("SystemAudioCapture", "stop", null);
        assertTrue(host.await(() -> host.events("captureStopped").size() == 1, 5000));
        assertEquals("stopped", host.events("captureStopped").get(0).getString("reason"));
        // After stop, no capture service may be left running.
        assertEquals(null, host.service(SystemAudioCaptureService.class));
    }

    @Test
    public void rejectsWithoutMicrophoneOrConsentAndReportsSupport() throws Exception {
        host = AppHost.start();
        assertTrue(host.call("SystemAudioCapture", "isSupported", null).getJSONObject("data").getBoolean("supported"));

        String denied = host.post("SystemAudioCapture", "start", null);
        host.answerPermission(false);
        assertFalse(host.awaitReply(denied).getBoolean("success"));

        String cancelled = host.post("SystemAudioCapture", "start", null);
        host.answerPermission(true);
        host.answerActivity(false);
        assertFalse(host.awaitReply(cancelled).getBoolean("success"));
        host.idle(100);
        assertEquals(null, host.service(SystemAudioCaptureService.class));
    }

    /**
     * Returns whichever of names appears first in the log, or null if none does.
     */
    private String firstOf(String... names) {
        for (JSONObject message : host.log) {
            for (String name : names) if (name.equals(host.eventName(message))) return name;
        }
        return null;
    }

    // The decoded PCM of every audioData event from the given index on.
    private byte[] audio(int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<JSONObject> events = host.events("audioData");
        for (JSONObject event : events.subList(from, events.size())) {
            out.writeBytes(Base64.getDecoder().decode(event.optString("base64")));
        }
        return out.toByteArray();
    }

    // Little-endian 16-bit samples that are never zero.
    private static byte[] pcm(int samples, int step) {
        byte[] bytes = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short value = (short) (i * step * 13 + 1 | 1);
            bytes[2 * i] = (byte) value;
            bytes[2 * i + 1] = (byte) (value >> 8);
        }
        return bytes;
    }
}
