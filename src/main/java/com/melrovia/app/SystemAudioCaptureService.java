package com.melrovia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Foreground service that records the device's playback audio through a media projection and
 * hands it to the listener as base64 16-bit mono PCM. The plugin starts it only on Q and later,
 * where playback capture exists. It does not support binding.
 */
public class SystemAudioCaptureService extends Service {
  private static final String ACTION_START = "com.melrovia.app.SYSTEM_AUDIO_START";
  private static final String ACTION_PAUSE = "com.melrovia.app.SYSTEM_AUDIO_PAUSE";
  private static final String ACTION_RESUME = "com.melrovia.app.SYSTEM_AUDIO_RESUME";

  private static final String CHANNEL_ID = "melrovia_system_audio";
  private static final int NOTIFICATION_ID = 2045;
  private static final int SAMPLE_RATE = 16000;
  // Capture that stays all-zero this long most likely comes from apps that refuse playback capture.
  private static final int SILENCE_WARNING_SAMPLES = SAMPLE_RATE * 3;

  public interface Listener {
    void onAudioData(String base64, int sampleRate);
    void onCaptureStarted();
    void onCaptureStopped(String reason);
    void onCaptureError(String message);
    void onCaptureWarning(String message);
  }

  // Static and volatile: the plugin sets it before the service exists; the reader thread reads it.
  private static volatile Listener listener;

  public static void setListener(Listener newListener) {
    listener = newListener;
  }

  public static void clearListener(Listener oldListener) {
    // Only the listener that is set is cleared, so a newer plugin instance keeps its events.
    if (listener == oldListener) listener = null;
  }

  private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
    @Override
    public void onStop() {
      stopReason = "projection_stopped";
      stopSelf();
    }
  };

  private MediaProjection projection;
  private AudioRecord recorder;
  private Thread readerThread;
  private volatile boolean running = false;
  private volatile boolean paused = false;
  private volatile String stopReason = "stopped";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    // Pause and resume only gate what is handed on. The recorder keeps reading meanwhile.
    if (ACTION_PAUSE.equals(action)) {
      paused = true;
    } else if (ACTION_RESUME.equals(action)) {
      paused = false;
    } else if (ACTION_START.equals(action)) {
      // Runs first so the foreground call follows startForegroundService promptly.
      startAsForeground();
      startCapture(intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("resultData"));
    }
    // Not restarted by the system if killed: the consent cannot be reused.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    releaseCapture();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    Listener current = listener;
    if (current != null) current.onCaptureStopped(stopReason);
    super.onDestroy();
  }

  private void startCapture(int resultCode, Intent resultData) {
    // A repeated start replaces the running capture with one on the new consent.
    releaseCapture();
    paused = false;
    try {
      MediaProjectionManager manager =
          (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      projection = manager.getMediaProjection(resultCode, resultData);
      if (projection == null) {
        fail("无法获取系统声音授权");
        return;
      }
      // From U onward the callback must be registered before capture begins.
      projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));

      AudioPlaybackCaptureConfiguration config =
          new AudioPlaybackCaptureConfiguration.Builder(projection)
              .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
              .addMatchingUsage(AudioAttributes.USAGE_GAME)
              .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
              .build();
      // The builder throws when the recorder cannot be initialized.
      recorder = new AudioRecord.Builder()
          .setAudioFormat(new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(SAMPLE_RATE)
              .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
              .build())
          .setAudioPlaybackCaptureConfig(config)
          .build();
      recorder.startRecording();
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new IllegalStateException("recording did not start");
      }
    } catch (Exception e) {
      fail("系统声音采集不可用: " + e.getMessage());
      return;
    }

    running = true;
    // Reported before the reader starts, so captureStarted precedes any audio.
    Listener current = listener;
    if (current != null) current.onCaptureStarted();
    AudioRecord record = recorder;
    readerThread = new Thread(() -> readLoop(record), "SystemAudioCapture");
    readerThread.start();
  }

  private void readLoop(AudioRecord record) {
    // 100 ms chunks.
    short[] samples = new short[SAMPLE_RATE / 10];
    int silentSamples = 0;
    boolean warned = false;
    while (running) {
      int read = record.read(samples, 0, samples.length);
      if (read < 0) {
        // A stop in progress also ends reads with an error. That one is not reported.
        if (running) fail("读取系统声音失败: " + read);
        return;
      }
      if (paused || read == 0) continue;

      boolean silent = true;
      for (int i = 0; i < read && silent; i++) silent = samples[i] == 0;
      silentSamples = silent ? silentSamples + read : 0;
      if (!warned && silentSamples >= SILENCE_WARNING_SAMPLES) {
        warned = true;
        Listener current = listener;
        if (current != null) current.onCaptureWarning("未采集到系统声音，当前应用可能禁止录制播放音频");
      }

      ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
      bytes.asShortBuffer().put(samples, 0, read);
      Listener current = listener;
      if (current != null) {
        current.onAudioData(Base64.encodeToString(bytes.array(), Base64.NO_WRAP), SAMPLE_RATE);
      }
    }
  }

  private void fail(String message) {
    running = false;
    stopReason = "error";
    Listener current = listener;
    if (current != null) current.onCaptureError(message);
    stopSelf();
  }

  private void releaseCapture() {
    running = false;
    // Stopping the recorder unblocks the reader, which is joined before the recorder is released.
    if (recorder != null) recorder.stop();
    if (readerThread != null) {
      try {
        readerThread.join(1000);
      } catch (InterruptedException ignored) {
      }
      readerThread = null;
    }
    if (recorder != null) recorder.release();
    recorder = null;
    // The callback is removed first, so this stop is not reported as one by the system.
    if (projection != null) {
      projection.unregisterCallback(projectionCallback);
      projection.stop();
    }
    projection = null;
  }

  private void startAsForeground() {
    NotificationChannel channel =
        new NotificationChannel(CHANNEL_ID, "系统声音采集", NotificationManager.IMPORTANCE_LOW);
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
        .createNotificationChannel(channel);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("鼠鼠翻译正在采集系统声音")
        .setContentText("正在翻译设备播放的声音")
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
    // The media projection foreground type is passed explicitly, as the manifest declares it.
    startForeground(
        NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
  }
}
