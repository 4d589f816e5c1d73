/*
 * Tests that run the offline sync work against AppServerStub. Recordings are seeded straight into
 * OfflineDatabase, a server and token are set through configureSync, work runs via host.runWork,
 * and each test checks both the task state and the requests the stub received. setUp starts the
 * server before the host, and tearDown stops it after each test.
 */
package com.melrovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import com.melrovia.server.AppServerStub;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {
    private AppServerStub server;
    private AppHost host;
    private OfflineDatabase db;

    @Before
    public void setUp() throws Exception {
        server = AppServerStub.start(0, "token", null);
        host = AppHost.start();
        db = OfflineDatabase.get(host.app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncParksUnpaidRecordingThenBillsItOnceQuotaIsGranted() throws Exception {
        // Either an empty apiBase or an empty token is rejected, and no work runs afterwards.
        assertEquals("SYNC_CONFIGURATION_REQUIRED", configure("", "token").getJSONObject("error").getString("message"));
        assertEquals("SYNC_CONFIGURATION_REQUIRED", configure(server.url(), "").getJSONObject("error").getString("message"));
        assertTrue(host.runWork().isEmpty());

        String sha = save("a", 1000, true);
        // Refused at the audio upload, the next run uploads the audio before finalizing.
        server.refuseQuotaOn("/audio");
        // A trailing slash on the server URL is accepted.
        assertTrue(configure(server.url() + "/", "token").getJSONObject("data").getBoolean("configured"));
        assertEquals(WorkInfo.State.SUCCEEDED, last(host.runWork()));
        assertEquals("BILLING_PENDING", task("a").getString("syncState"));
        // The first run stops at the refused audio upload, so the server session has no audio hash
        // yet.
        assertNull(server.session("a").audioSha256);
        configure(server.url(), "token");
        assertEquals(WorkInfo.State.SUCCEEDED, last(host.runWork()));
        JSONObject task = task("a");
        assertEquals("BILLING_PENDING", task.getString("syncState"));
        assertEquals("QUOTA_EXCEEDED", task.getString("billingStatus"));
        assertEquals("QUOTA_EXCEEDED", task.getString("lastError"));
        // A quota refusal parks the task in BILLING_PENDING without adding to retryCount, unlike
        // the server error in the next test.
        assertEquals(0, task.getInt("retryCount"));
        AppServerStub.Session session = server.session("a");
        assertEquals(sha, session.audioSha256);
        assertTrue(session.segmentsJson.contains("hello"));

        // Two seconds of quota covers the one-second recording, so this run can bill and complete
        // it.
        server.grantQuotaSeconds(2);
        configure(server.url(), "token");
        assertEquals(WorkInfo.State.SUCCEEDED, last(host.runWork()));
        task = task("a");
        assertEquals("COMPLETED", task.getString("syncState"));
        assertEquals("BILLED", task.getString("billingStatus"));
        assertEquals(1, task.getDouble("uploadProgress"), 0);
        assertEquals(session.id, task.getString("serverSessionId"));
        assertEquals("COMPLETED", session.status);
        // Three runs create the server session only once, and the audio is sent twice: once
        // refused and once accepted.
        assertEquals(1, server.requests().stream().filter(r -> r.endsWith("/recover-offline")).count());
        assertEquals(2, server.requests().stream().filter(r -> r.endsWith("/audio")).count());
    }

    @Test
    public void wrongTokenEndsRunAndServerErrorCountsRetryWithBackoff() throws Exception {
        save("b", 2000, true);
        save("c", 1000, true);
        configure(server.url(), "expired");
        // ENQUEUED means the work is still queued for a later run after the token was rejected.
        assertEquals(WorkInfo.State.ENQUEUED, last(host.runWork()));
        JSONObject task = task("b");
        assertEquals("FAILED_RETRYABLE", task.getString("syncState"));
        assertEquals("AUTH_REFRESH_REQUIRED", task.getString("lastError"));
        assertEquals("WAITING_FOR_NETWORK", task("c").getString("syncState"));
        // A rejected token ends the run after its first request, so c, which started earlier
        // (1000), is never tried.
        assertEquals(1, server.requests().size());

        configure(server.url(), "token");
        host.call("OfflineStorage", "retry", new JSONObject().put("offlineRecordingId", "b"));
        // Exactly one server error is injected, so only b's first request fails.
        server.failNext(1);
        long before = System.currentTimeMillis();
        assertEquals(WorkInfo.State.ENQUEUED, last(host.runWork()));
        long after = System.currentTimeMillis();
        task = task("b");
        assertEquals("FAILED_RETRYABLE", task.getString("syncState"));
        assertEquals(1, task.getInt("retryCount"));
        assertTrue(task.getString("lastError").startsWith("HTTP_500"));
        long next = task.getLong("nextRetryAt");
        // After the first counted retry, nextRetryAt falls 60 seconds after the run, checked
        // against the clock before and after it.
        assertTrue(next >= before + 60_000 && next <= after + 60_000);
        // b's failure does not stop the run: c still goes on to BILLING_PENDING because no quota
        // has been granted.
        assertEquals("BILLING_PENDING", task("c").getString("syncState"));
    }

    @Test
    public void retriedRecordingWithoutSessionOrHashSyncsFromRecoverOffline() throws Exception {
        save("d", 1000, false);
        // d has no hash, no session and a permanent failure with retryCount 12.
        db.updateSync("d", "FAILED_PERMANENT", null, 0, "PENDING", "HTTP_503", 12, null, null, null);
        server.grantQuotaSeconds(2);
        configure(server.url(), "token");
        host.runWork();
        // Permanently failed tasks are skipped by the work, so no request reaches the server.
        assertTrue(server.requests().isEmpty());

        host.call("OfflineStorage", "retry", new JSONObject().put("offlineRecordingId", "d"));
        assertEquals(WorkInfo.State.SUCCEEDED, last(host.runWork()));
        assertEquals("COMPLETED", task("d").getString("syncState"));
        AppServerStub.Session session = server.session("d");
        assertEquals("COMPLETED", session.status);
        // With no local hash, recovery claims none, and no URL may be built from the missing
        // session id.
        assertNull(session.claimedSha256);
        assertEquals("POST /v1/recordings/recover-offline", server.requests().get(0));
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("/recordings/null/")));
    }

    // Saves a 1 s recording as OfflineSpeechService closes one; returns its hash.
    private String save(String id, long startedAt, boolean hashed) throws Exception {
        File wav = new File(host.app.getFilesDir(), id + ".wav");
        // 16000 zero samples at 16000 Hz make the one-second recording that quota and durations
        // assume.
        PcmWaveWriter writer = new PcmWaveWriter(wav, 16000);
        writer.write(new short[16000], 16000);
        writer.close();
        String sha = hashed ? WhisperModelManager.sha256(wav) : null;
        db.create(id, wav.getAbsolutePath(), startedAt, "en-US", "zh_Hant_TW", 0);
        db.updateProgress(id, startedAt + 1000, 1.0, new JSONArray("[{\"text\":\"hello\"}]"), "LOCAL_SAVED");
        db.updateSync(id, "WAITING_FOR_NETWORK", null, 0, "PENDING", null, 0, null, sha, wav.length());
        return sha;
    }

    private JSONObject configure(String apiBase, String token) throws Exception {
        return host.call("OfflineStorage", "configureSync", new JSONObject().put("apiBase", apiBase).put("accessToken", token));
    }

    private JSONObject task(String id) throws Exception {
        return host.call("OfflineStorage", "get", new JSONObject().put("offlineRecordingId", id)).getJSONObject("data");
    }

    private static WorkInfo.State last(List<WorkInfo> work) {
        return work.get(work.size() - 1).getState();
    }
}
