package com.melrovia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Web.class, AppHost.ServiceWorkers.class, AppHost.Projection.class, AppHost.Audio.class})
public class OfflineStorageTest {
    private static final String P = "OfflineStorage";
    private AppHost host;
    private OfflineDatabase db;

    @Before
    public void setUp() throws Exception {
        // The helper is a process singleton bound to the previous test's application.
        Field instance = OfflineDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = OfflineDatabase.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsGetsCountsAndExportsRecordings() throws Exception {
        host = AppHost.start();
        File a = save("a", 2000, 10, "COMPLETED");
        save("b", 1000, 6, "WAITING_FOR_NETWORK");
        JSONObject list = ok("list", null);
        assertEquals(16, list.getLong("localBytes"));
        assertEquals("a", list.getJSONArray("tasks").getJSONObject(0).getString("offlineRecordingId"));
        assertEquals("b", list.getJSONArray("tasks").getJSONObject(1).getString("offlineRecordingId"));
        JSONArray pending = ok("list", new JSONObject().put("pendingOnly", true)).getJSONArray("tasks");
        assertEquals("b", pending.getJSONObject(0).getString("offlineRecordingId"));
        assertEquals(1, pending.length());
        JSONObject task = ok("get", id("a"));
        assertEquals(a.getPath() + " COMPLETED 10 [{\"text\":\"a\"}]", task.getString("localAudioPath") + " " + task.getString("syncState")
            + " " + task.getLong("audioSize") + " " + task.getJSONArray("segments"));
        assertEquals(16, ok("getLocalUsage", null).getLong("bytes"));

        ok("exportAudio", id("a"));
        Intent chooser = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.melrovia.app.fileprovider/offline_recordings/a.m4a", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(a.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void deletesWithOrWithoutAudioAndRejectsMissingRecordingOrFile() throws Exception {
        host = AppHost.start();
        File a = save("a", 1000, 4, "COMPLETED");
        File b = save("b", 2000, 4, "COMPLETED");
        assertTrue(ok("delete", id("a").put("deleteAudio", false)).getBoolean("deleted"));
        assertTrue(a.exists());
        assertTrue(ok("delete", id("b")).getBoolean("deleted"));
        assertFalse(b.exists());
        assertFalse(ok("delete", id("b")).getBoolean("deleted"));
        assertEquals(0, ok("list", null).getJSONArray("tasks").length());

        db.create("c", a.getPath() + ".gone", 1000, "en", "zh", 0);
        assertEquals("AUDIO_FILE_NOT_FOUND", error("exportAudio", id("c")));
        assertEquals("OFFLINE_RECORDING_NOT_FOUND", error("exportAudio", id("a")));
        assertEquals("OFFLINE_RECORDING_NOT_FOUND", error("get", id("a")));
    }

    @Test
    public void closesOutInterruptedRecordingsWhenLoadedUnlessRecording() throws Exception {
        long started = System.currentTimeMillis() - 60_000;
        File audio = save("r", started, 5, null);
        db.create("m", audio.getPath() + ".gone", started, "en", "zh", 0);
        Field active = OfflineSpeechService.class.getDeclaredField("recordingActive");
        active.setAccessible(true);
        active.set(null, true);
        try {
            host = AppHost.start();
            assertEquals("RECORDING", ok("get", id("r")).getString("syncState"));
        } finally {
            active.set(null, false);
        }
        host.destroy();

        host = AppHost.start();
        JSONObject task = ok("get", id("r"));
        assertEquals("WAITING_FOR_NETWORK PENDING PROCESS_INTERRUPTED 5", task.getString("syncState") + " "
            + task.getString("billingStatus") + " " + task.getString("lastError") + " " + task.getLong("audioSize"));
        assertEquals(60, task.getDouble("durationSec"), 1);
        assertTrue(task.getLong("endedAt") >= started + 60_000);
        task = ok("get", id("m"));
        assertEquals("FAILED_PERMANENT AUDIO_WRITE_FAILED 0", task.getString("syncState") + " "
            + task.getString("lastError") + " " + task.getLong("audioSize"));
    }

    // A recording as OfflineSpeechService leaves it: a file and a row, closed out unless state is null.
    private File save(String id, long startedAt, int bytes, String state) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline_recordings/" + id + ".m4a");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        db.create(id, file.getPath(), startedAt, "en-US", "zh-CN", 0);
        if (state != null) {
            db.updateProgress(id, startedAt + 1000, 1, new JSONArray().put(new JSONObject().put("text", id)), "LOCAL_SAVED");
            db.updateSync(id, state, null, 1, "PENDING", null, 0, null, null, (long) bytes);
        }
        return file;
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call(P, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        return host.call(P, method, options).getJSONObject("error").getString("message");
    }

    private static JSONObject id(String id) throws Exception {
        return new JSONObject().put("offlineRecordingId", id);
    }
}
