/*
 * Tests for the OfflineStorage plugin that seed rows through OfflineDatabase and files under
 * offline_recordings, then check list, get, usage, export and delete replies through the helpers
 * inherited from AppTest. start() only begins a new process and opens the database. Each test
 * starts the host itself, which lets it seed rows first so the clean-up of unfinished recordings
 * that runs at load time can be observed.
 */
package com.melrovia.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OfflineStorageTest extends AppTest {
    private OfflineDatabase db;

    public OfflineStorageTest() {
        super("OfflineStorage");
    }

    @Override
    public void start() throws Exception {
        // The host is not started here, so rows saved before AppHost.start() are seen at load
        // time.
        AppHost.newProcess();
        db = OfflineDatabase.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsGetsCountsAndExportsRecordings() throws Exception {
        host = AppHost.start();
        File a = save("a", 2000, 10, "COMPLETED");
        save("b", 1000, 6, "WAITING_FOR_NETWORK");
        JSONObject list = ok("list", null);
        // Sizes 10 and 6 make 16 local bytes. The list comes back as "ab" because a started later
        // (2000) than b (1000), and only b is still pending.
        assertEquals("16 16 ab b", list.getLong("localBytes") + " " + ok("getLocalUsage", null).getLong("bytes") + " " + ids(list)
            + " " + ids(ok("list", o("pendingOnly", true))));
        JSONObject task = ok("get", id("a"));
        assertEquals("COMPLETED 10 [{\"text\":\"a\"}]", task.getString("syncState") + " " + task.getLong("audioSize") + " " + task.getJSONArray("segments"));

        ok("exportAudio", id("a"));
        // exportAudio starts a chooser, and the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = host.started.get(host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.melrovia.app.fileprovider/offline_recordings/a.m4a", uri.toString());
        // Reading the shared content URI must yield exactly the bytes of the stored file.
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(a.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void deletesWithOrWithoutAudioAndRejectsMissingRecordingOrFile() throws Exception {
        host = AppHost.start();
        File a = save("a", 1000, 4, "COMPLETED");
        File b = save("b", 2000, 4, "COMPLETED");
        // With deleteAudio false the row goes away but the file stays; by default the file is
        // removed too.
        assertTrue(ok("delete", id("a").put("deleteAudio", false)).getBoolean("deleted") && a.exists());
        assertTrue(ok("delete", id("b")).getBoolean("deleted") && !b.exists());
        // Deleting a row that is already gone returns deleted false rather than an error.
        assertFalse(ok("delete", id("b")).getBoolean("deleted"));
        // Row c points at b's deleted file, so exporting it must report AUDIO_FILE_NOT_FOUND.
        db.create("c", b.getPath(), 1000, "en", "zh", 0);
        assertEquals("AUDIO_FILE_NOT_FOUND", error("exportAudio", id("c")));
        assertEquals("OFFLINE_RECORDING_NOT_FOUND", error("get", id("a")));
    }

    @Test
    public void closesOutInterruptedRecordingsWhenLoaded() throws Exception {
        // Both rows are left in the RECORDING state as of a minute ago; m's path names a file that
        // was never written.
        long started = System.currentTimeMillis() - 60_000;
        File audio = save("r", started, 5, null);
        db.create("m", audio + ".gone", started, "en", "zh", 0);
        host = AppHost.start();
        JSONObject task = ok("get", id("r"));
        assertEquals("WAITING_FOR_NETWORK PROCESS_INTERRUPTED 5", task.getString("syncState") + " "
            + task.getString("lastError") + " " + task.getLong("audioSize"));
        // The closed-out duration runs from the start time to the load time, about 60 seconds
        // here.
        assertEquals(60, task.getDouble("durationSec"), 1);
        assertTrue(task.getLong("endedAt") >= started + 60_000);
        task = ok("get", id("m"));
        // A leftover recording whose audio file is missing cannot be synced, so it is failed
        // permanently with size 0.
        assertEquals("FAILED_PERMANENT AUDIO_WRITE_FAILED 0", task.getString("syncState") + " "
            + task.getString("lastError") + " " + task.getLong("audioSize"));
    }

    @Test
    public void leavesRecordingOpenWhileOneIsActive() throws Exception {
        save("r", 1000, 5, null);
        Field active = OfflineSpeechService.class.getDeclaredField("recordingActive");
        active.setAccessible(true);
        // The flag is set only while the host starts, which makes the load-time close-out leave r
        // untouched; it is reset at once so later tests are unaffected.
        active.set(null, true);
        host = AppHost.start();
        active.set(null, false);
        assertEquals("RECORDING", ok("get", id("r")).getString("syncState"));
    }

    // A recording's file and row; still RECORDING when state is null.
    private File save(String id, long startedAt, int bytes, String state) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline_recordings/" + id + ".m4a");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        db.create(id, file.getPath(), startedAt, "en-US", "zh-CN", 0);
        if (state != null) {
            // A non-null state first marks the row as LOCAL_SAVED with one segment whose text is
            // the id, then applies the sync state and size.
            db.updateProgress(id, startedAt + 1000, 1, new JSONArray().put(new JSONObject().put("text", id)), "LOCAL_SAVED");
            db.updateSync(id, state, null, 1, "PENDING", null, 0, null, null, (long) bytes);
        }
        return file;
    }

    private static String ids(JSONObject list) throws Exception {
        JSONArray tasks = list.getJSONArray("tasks");
        String ids = "";
        // The ids are joined with no separator, so the order of the list shows in the result, for
        // example "ab".
        for (int i = 0; i < tasks.length(); i++) ids += tasks.getJSONObject(i).getString("offlineRecordingId");
        return ids;
    }

    private static JSONObject id(String id) throws Exception {
        return o("offlineRecordingId", id);
    }
}
