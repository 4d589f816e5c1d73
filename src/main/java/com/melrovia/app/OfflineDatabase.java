/*
 * Stores offline recording tasks in one SQLite table, one row per recording, from the start of
 * recording through upload and billing. A single process-wide instance from get serves every
 * caller, and each task method synchronizes on it, so reads and multi-step updates don't
 * interleave. Rows start in RECORDING via create, change through updateProgress and updateSync,
 * and are read back as camelCase JSON objects built by row. recoverInterruptedTasks moves rows
 * left in RECORDING either to waiting for upload or to permanent failure, depending on whether
 * their audio file holds data.
 */
package com.melrovia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineDatabase extends SQLiteOpenHelper {
  static final String DB_NAME = "melrovia_offline.db";
  static final int DB_VERSION = 1;

  /**
   * Volatile so the double-checked lock in get publishes a fully built instance; only the
   * application context is passed in, so no activity is kept.
   */
  private static volatile OfflineDatabase instance;

  static OfflineDatabase get(Context context) {
    if (instance == null) {
      synchronized (OfflineDatabase.class) {
        if (instance == null) instance = new OfflineDatabase(context.getApplicationContext());
      }
    }
    return instance;
  }

  private OfflineDatabase(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Timestamps are integers and durations and progress are reals, segments are a JSON array
    // stored as text, and sync_state has no default, so every insert must set it.
    db.execSQL("CREATE TABLE offline_recordings (" +
      "offline_recording_id TEXT PRIMARY KEY," +
      "local_audio_path TEXT NOT NULL," +
      "started_at INTEGER NOT NULL," +
      "ended_at INTEGER," +
      "duration_sec REAL NOT NULL DEFAULT 0," +
      "source_language TEXT NOT NULL," +
      "target_language TEXT NOT NULL," +
      "segments_json TEXT NOT NULL DEFAULT '[]'," +
      "server_session_id TEXT," +
      "upload_progress REAL NOT NULL DEFAULT 0," +
      "billing_status TEXT NOT NULL DEFAULT 'PENDING'," +
      "retry_count INTEGER NOT NULL DEFAULT 0," +
      "next_retry_at INTEGER," +
      "last_error TEXT," +
      "sync_state TEXT NOT NULL," +
      "audio_sha256 TEXT," +
      "audio_size INTEGER," +
      "quota_snapshot_at INTEGER," +
      "updated_at INTEGER NOT NULL" +
    ")");
    // Supports lookups by sync state combined with retry time.
    db.execSQL("CREATE INDEX idx_offline_sync ON offline_recordings(sync_state, next_retry_at)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only an upgrade from below version 1 creates the schema; any other version pair leaves the
    // table unchanged.
    if (oldVersion < 1) onCreate(db);
  }

  /**
   * CONFLICT_REPLACE means reusing an id deletes the old row and inserts this one, so its
   * progress, billing status, retry count and errors fall back to the column defaults.
   */
  synchronized void create(String id, String audioPath, long startedAt, String sourceLanguage, String targetLanguage, long quotaSnapshotAt) {
    ContentValues values = new ContentValues();
    values.put("offline_recording_id", id);
    values.put("local_audio_path", audioPath);
    values.put("started_at", startedAt);
    values.put("source_language", sourceLanguage);
    values.put("target_language", targetLanguage);
    values.put("segments_json", "[]");
    values.put("sync_state", "RECORDING");
    values.put("quota_snapshot_at", quotaSnapshotAt);
    values.put("updated_at", System.currentTimeMillis());
    getWritableDatabase().insertWithOnConflict("offline_recordings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * An endedAt of zero or less and a null state keep the stored values, but segments are always
   * rewritten, with null stored as an empty array; an unknown id updates nothing and reports
   * nothing.
   */
  synchronized void updateProgress(String id, long endedAt, double duration, JSONArray segments, String state) {
    ContentValues values = new ContentValues();
    if (endedAt > 0) values.put("ended_at", endedAt);
    values.put("duration_sec", duration);
    values.put("segments_json", segments == null ? "[]" : segments.toString());
    if (state != null) values.put("sync_state", state);
    values.put("updated_at", System.currentTimeMillis());
    getWritableDatabase().update("offline_recordings", values, "offline_recording_id=?", new String[]{id});
  }

  /**
   * For state, serverId, billingStatus, sha and audioSize a null keeps the stored value, while a
   * null error or nextRetryAt clears that column; progress and retryCount are always overwritten.
   */
  synchronized void updateSync(String id, String state, String serverId, double progress, String billingStatus, String error, int retryCount, Long nextRetryAt, String sha, Long audioSize) {
    ContentValues values = new ContentValues();
    if (state != null) values.put("sync_state", state);
    if (serverId != null) values.put("server_session_id", serverId);
    values.put("upload_progress", progress);
    if (billingStatus != null) values.put("billing_status", billingStatus);
    if (error == null) values.putNull("last_error"); else values.put("last_error", error);
    values.put("retry_count", retryCount);
    if (nextRetryAt == null) values.putNull("next_retry_at"); else values.put("next_retry_at", nextRetryAt);
    if (sha != null) values.put("audio_sha256", sha);
    if (audioSize != null) values.put("audio_size", audioSize);
    values.put("updated_at", System.currentTimeMillis());
    getWritableDatabase().update("offline_recordings", values, "offline_recording_id=?", new String[]{id});
  }

  /**
   * Returns null when no row matches or the query fails.
   */
  synchronized JSONObject getTask(String id) {
    try (Cursor cursor = getReadableDatabase().query("offline_recordings", null, "offline_recording_id=?", new String[]{id}, null, null, null)) {
      return cursor.moveToFirst() ? row(cursor) : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * The most recently started row still in RECORDING, or null.
   */
  synchronized JSONObject getActiveTask() {
    try (Cursor cursor = getReadableDatabase().query("offline_recordings", null,
      "sync_state='RECORDING'", null, null, null, "started_at DESC", "1")) {
      return cursor.moveToFirst() ? row(cursor) : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  synchronized List<JSONObject> listTasks(boolean onlyActive) {
    List<JSONObject> rows = new ArrayList<>();
    try {
      // Active covers every state except COMPLETED and FAILED_PERMANENT, RECORDING included.
      String selection = onlyActive
        ? "sync_state NOT IN ('COMPLETED','FAILED_PERMANENT')"
        : null;
      // Both the filtered and the full list are newest first; a query failure returns the rows
      // read so far, possibly none.
      try (Cursor cursor = getReadableDatabase().query("offline_recordings", null,
        selection, null, null, null, "started_at DESC")) {
        while (cursor.moveToNext()) rows.add(row(cursor));
      }
    } catch (Exception ignored) {}
    return rows;
  }

  /**
   * Reads all rows first, then rewrites each RECORDING row; the nested synchronized calls re-enter
   * the monitor this thread already holds.
   */
  synchronized void recoverInterruptedTasks() {
    List<JSONObject> rows = listTasks(false);
    for (JSONObject task : rows) {
      if (!"RECORDING".equals(task.optString("syncState"))) continue;
      String id = task.optString("offlineRecordingId", "");
      File audio = new File(task.optString("localAudioPath", ""));
      // The row's last update time becomes its end time, and duration is the larger of the stored
      // value and the start-to-update span: started at 1,000,000 ms, updated at 1,090,000 ms and
      // stored as 85 s gives 90 s.
      long now = task.optLong("updatedAt", System.currentTimeMillis());
      long started = task.optLong("startedAt", now);
      double duration = Math.max(task.optDouble("durationSec", 0), Math.max(0, (now - started) / 1000.0));
      // A non-empty file passes through LOCAL_SAVED into WAITING_FOR_NETWORK with progress reset,
      // retry time cleared and audio_size set to the file length; an empty path, or a missing or
      // empty file, gives FAILED_PERMANENT with size 0.
      if (audio.exists() && audio.length() > 0) {
        updateProgress(id, now, duration, task.optJSONArray("segments"), "LOCAL_SAVED");
        updateSync(id, "WAITING_FOR_NETWORK", null, 0, "PENDING", "PROCESS_INTERRUPTED", task.optInt("retryCount", 0), null, null, audio.length());
      } else {
        updateSync(id, "FAILED_PERMANENT", null, 0, "PENDING", "AUDIO_WRITE_FAILED", task.optInt("retryCount", 0), null, null, 0L);
      }
    }
  }

  synchronized boolean deleteTask(String id, boolean deleteAudio) {
    JSONObject task = getTask(id);
    // Unknown ids return false without touching files; the file delete result is ignored, so the
    // return value reflects only the row deletion.
    if (task == null) return false;
    if (deleteAudio) {
      String path = task.optString("localAudioPath", "");
      if (!path.isEmpty()) try { new File(path).delete(); } catch (Exception ignored) {}
    }
    return getWritableDatabase().delete("offline_recordings", "offline_recording_id=?", new String[]{id}) > 0;
  }

  synchronized long totalLocalBytes() {
    long total = 0;
    // Rows whose size is still null count as 0, because optLong falls back to its default for JSON
    // null.
    for (JSONObject task : listTasks(false)) {
      total += Math.max(0, task.optLong("audioSize", 0));
    }
    return total;
  }

  /**
   * Maps each column to a camelCase key, with SQL NULL written as JSONObject.NULL; any exception,
   * such as malformed segments_json, stops filling midway and returns the keys added so far.
   */
  private JSONObject row(Cursor cursor) {
    JSONObject object = new JSONObject();
    try {
      object.put("offlineRecordingId", text(cursor, "offline_recording_id"));
      object.put("localAudioPath", text(cursor, "local_audio_path"));
      object.put("startedAt", number(cursor, "started_at"));
      putNullableNumber(object, "endedAt", cursor, "ended_at");
      object.put("durationSec", decimal(cursor, "duration_sec"));
      object.put("sourceLanguage", text(cursor, "source_language"));
      object.put("targetLanguage", text(cursor, "target_language"));
      object.put("segments", new JSONArray(text(cursor, "segments_json")));
      putNullableText(object, "serverSessionId", cursor, "server_session_id");
      object.put("uploadProgress", decimal(cursor, "upload_progress"));
      object.put("billingStatus", text(cursor, "billing_status"));
      object.put("retryCount", number(cursor, "retry_count"));
      putNullableNumber(object, "nextRetryAt", cursor, "next_retry_at");
      putNullableText(object, "lastError", cursor, "last_error");
      object.put("syncState", text(cursor, "sync_state"));
      putNullableText(object, "audioSha256", cursor, "audio_sha256");
      putNullableNumber(object, "audioSize", cursor, "audio_size");
      putNullableNumber(object, "quotaSnapshotAt", cursor, "quota_snapshot_at");
      object.put("updatedAt", number(cursor, "updated_at"));
    } catch (Exception ignored) {}
    return object;
  }

  private static int index(Cursor cursor, String column) {
    // Throws for an unknown column name, which the catch in row absorbs.
    return cursor.getColumnIndexOrThrow(column);
  }

  private static String text(Cursor cursor, String column) {
    return cursor.getString(index(cursor, column));
  }

  private static long number(Cursor cursor, String column) {
    return cursor.getLong(index(cursor, column));
  }

  private static double decimal(Cursor cursor, String column) {
    return cursor.getDouble(index(cursor, column));
  }

  private static void putNullableText(JSONObject object, String key, Cursor cursor, String column) throws Exception {
    int idx = index(cursor, column);
    object.put(key, cursor.isNull(idx) ? JSONObject.NULL : cursor.getString(idx));
  }

  private static void putNullableNumber(JSONObject object, String key, Cursor cursor, String column) throws Exception {
    int idx = index(cursor, column);
    if (cursor.isNull(idx)) object.put(key, JSONObject.NULL);
    else object.put(key, cursor.getLong(idx));
  }
}
