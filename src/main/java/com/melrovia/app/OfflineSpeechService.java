package com.melrovia.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that records 16 kHz mono PCM from the microphone or, through a media
 * projection, from playback to a WAV file, recognizes it with SpeechRecognizer or whisper.cpp and
 * keeps the recording and its segments in OfflineDatabase. It does not support binding.
 */
public class OfflineSpeechService extends Service implements RecognitionListener {
  private static final String CHANNEL_ID = "melrovia_offline_speech";
  private static final int NOTIFICATION_ID = 2046;
  private static final int SAMPLE_RATE = 16000;
  // whisper.cpp gets 5 s windows.
  private static final int WINDOW_SAMPLES = SAMPLE_RATE * 5;

  public interface Listener {
    void onEvent(String eventName, JSONObject data);
  }

  // Static and volatile: set by the plugin, read from the main, capture and whisper threads.
  private static volatile Listener listener;
  private static volatile boolean recordingActive = false;

  public static void setListener(Listener newListener) {
    listener = newListener;
  }

  public static void clearListener(Listener oldListener) {
    // Only the listener that is set is cleared, so a newer plugin instance keeps its events.
    if (listener == oldListener) listener = null;
  }

  public static boolean isRecordingActive() {
    return recordingActive;
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final JSONArray segments = new JSONArray();
  private volatile String id;
  private String language;
  private boolean partialResults;
  private File audio;
  private PcmWaveWriter writer;
  private MediaProjection projection;
  private AudioRecord recorder;
  private Thread captureThread;
  private volatile boolean running = false;
  private volatile boolean paused = false;
  private volatile boolean cancelled = false;
  // Samples written to the WAV so far; only the capture thread advances it.
  private volatile long samples = 0;

  // whisper.cpp: native context, the window being filled and the thread that transcribes.
  private long whisperContext = 0;
  private ExecutorService worker;
  private short[] window;
  private int windowCount = 0;

  // SpeechRecognizer: used on the main thread only; the capture thread writes into the pipe.
  private SpeechRecognizer recognizer;
  private ParcelFileDescriptor pipeRead;
  private volatile OutputStream pipe;
  private long sessionStart = 0;
  private boolean stopping = false;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if ("com.melrovia.app.OFFLINE_SPEECH_START".equals(action)) {
      // A second start while recording is ignored; the running recording goes on.
      if (id == null) start(intent);
    } else if (id == null) {
      // A control action with no recording left just ends the service.
      stopSelf();
    } else if ("com.melrovia.app.OFFLINE_SPEECH_PAUSE".equals(action) && !paused) {
      paused = true;
      // The recognizer session is dropped; whisper keeps its window, as paused audio is not kept.
      if (recognizer != null) {
        recognizer.cancel();
        closePipe();
      }
      emit("recordingState", "state", "PAUSED");
    } else if ("com.melrovia.app.OFFLINE_SPEECH_RESUME".equals(action) && paused) {
      paused = false;
      if (recognizer != null) listen();
      emit("recordingState", "state", "RECORDING");
    } else if ("com.melrovia.app.OFFLINE_SPEECH_STOP".equals(action) && !stopping) {
      stop();
    } else if ("com.melrovia.app.OFFLINE_SPEECH_CANCEL".equals(action)) {
      cancelled = true;
      if (whisperContext != 0) WhisperNative.nativeCancel(whisperContext);
      if (recognizer != null) recognizer.cancel();
      finish();
    }
    // Not restarted by the system if killed; recovery closes the row on the next load.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void start(Intent intent) {
    boolean system = "system".equals(intent.getStringExtra("audioSource"));
    // Runs first so the foreground call follows startForegroundService promptly.
    startAsForeground(system);
    id = intent.getStringExtra("offlineRecordingId");
    language = intent.getStringExtra("language");
    partialResults = intent.getBooleanExtra("partialResults", true);
    recordingActive = true;
    // Same engine rule as OfflineSpeechPlugin: system audio always goes to whisper.cpp, the mic
    // to the on-device recognizer, else whisper.cpp, else the system recognizer.
    boolean onDevice = !system && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
    if (system || (!onDevice && WhisperNative.isRuntimeSupported())) {
      whisperContext = WhisperNative.nativeInit(WhisperModelManager.modelFile(this).getAbsolutePath());
      if (whisperContext == 0) {
        fail("WHISPER_MODEL_LOAD_FAILED", "Whisper model could not be loaded");
        return;
      }
      worker = Executors.newSingleThreadExecutor();
      window = new short[WINDOW_SAMPLES];
    }
    audio = new File(getFilesDir(), "offline_recordings/" + id + ".wav");
    try {
      recorder = createRecorder(system, intent);
      recorder.startRecording();
      writer = new PcmWaveWriter(audio, SAMPLE_RATE);
    } catch (Exception error) {
      fail("AUDIO_CAPTURE_FAILED", String.valueOf(error.getMessage()));
      return;
    }
    OfflineDatabase.get(this).create(id, audio.getAbsolutePath(), System.currentTimeMillis(), language,
        intent.getStringExtra("targetLanguage"), intent.getLongExtra("quotaSnapshotAt", System.currentTimeMillis()));
    running = true;
    captureThread = new Thread(this::captureLoop, "OfflineSpeechCapture");
    captureThread.start();
    if (whisperContext == 0) {
      recognizer = onDevice ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this) : SpeechRecognizer.createSpeechRecognizer(this);
      recognizer.setRecognitionListener(this);
      listen();
    }
    emit("recordingState", "state", "RECORDING");
  }

  private AudioRecord createRecorder(boolean system, Intent intent) {
    AudioRecord.Builder builder = new AudioRecord.Builder()
        .setAudioFormat(new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build())
        .setBufferSizeInBytes(SAMPLE_RATE * 2);
    if (!system) return builder.setAudioSource(MediaRecorder.AudioSource.MIC).build();
    // The plugin sends system audio only on Q and later, where playback capture exists.
    MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    projection = manager.getMediaProjection(intent.getIntExtra("projectionResultCode", 0),
        intent.getParcelableExtra("projectionResultData"));
    if (projection == null) throw new IllegalStateException("media projection unavailable");
    return builder.setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(projection)
        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
        .addMatchingUsage(AudioAttributes.USAGE_GAME)
        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
        .build()).build();
  }

  private void captureLoop() {
    // 100 ms reads. Paused audio is read and dropped: it is neither written nor recognized.
    short[] buffer = new short[SAMPLE_RATE / 10];
    while (running) {
      int read = recorder.read(buffer, 0, buffer.length);
      // A stop in progress also ends reads with an error.
      if (read < 0) break;
      if (read == 0 || paused) continue;
      try {
        writer.write(buffer, read);
      } catch (Exception error) {
        emit("recognitionError", "code", "AUDIO_WRITE_FAILED", "message", String.valueOf(error.getMessage()));
        break;
      }
      long base = samples;
      samples = base + read;
      if (window != null) {
        for (int i = 0; i < read; i++) {
          window[windowCount++] = buffer[i];
          if (windowCount == WINDOW_SAMPLES) transcribeWindow(base + i + 1);
        }
      }
      OutputStream out = pipe;
      if (out != null) {
        ByteBuffer bytes = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(buffer, 0, read);
        // A pipe the recognizer has closed, or one replaced meanwhile, only loses this chunk.
        try { out.write(bytes.array()); } catch (Exception ignored) {}
      }
    }
  }

  // Hands the filled window, which ends at sample `end`, to the whisper thread as floats.
  private void transcribeWindow(long end) {
    float[] floats = new float[windowCount];
    for (int i = 0; i < windowCount; i++) floats[i] = window[i] / 32768f;
    long begin = end - windowCount;
    windowCount = 0;
    // At most four threads, leaving a core for capture and the UI.
    int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
    // whisper.cpp takes the bare language code: "en-US" becomes "en".
    String whisperLanguage = language.split("-")[0].toLowerCase(Locale.ROOT);
    worker.execute(() -> {
      if (cancelled) return;
      String text = WhisperNative.nativeTranscribe(whisperContext, floats, whisperLanguage, threads);
      if (!cancelled) addSegment(text, begin, end);
    });
  }

  private void listen() {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
    // From T the recognizer reads this service's capture, so the WAV holds what was recognized.
    // Earlier, or without a pipe, it listens to the microphone itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        ParcelFileDescriptor[] pair = ParcelFileDescriptor.createPipe();
        closePipe();
        pipeRead = pair[0];
        pipe = new ParcelFileDescriptor.AutoCloseOutputStream(pair[1]);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pair[0]);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE);
      } catch (Exception ignored) {
      }
    }
    sessionStart = samples;
    recognizer.startListening(intent);
  }

  private void closePipe() {
    OutputStream out = pipe;
    pipe = null;
    // Closing the write end tells the recognizer the audio has ended.
    try { if (out != null) out.close(); } catch (Exception ignored) {}
    try { if (pipeRead != null) pipeRead.close(); } catch (Exception ignored) {}
    pipeRead = null;
  }

  private void stop() {
    stopping = true;
    stopCapture();
    if (worker != null) {
      // The remainder (if 0.1 s or more: whisper.cpp misbehaves on less) is transcribed, then the
      // recording is closed once the whisper thread is idle.
      if (windowCount >= SAMPLE_RATE / 10) transcribeWindow(samples);
      worker.execute(() -> main.post(this::finish));
    } else if (recognizer != null && !paused) {
      closePipe();
      recognizer.stopListening();
      // The last result closes the recording; without one, it is closed after 2 s.
      main.postDelayed(this::finish, 2000);
    } else {
      finish();
    }
  }

  private void stopCapture() {
    running = false;
    // Stopping the recorder unblocks the capture thread, which is joined before the release.
    if (recorder != null) try { recorder.stop(); } catch (Exception ignored) {}
    if (captureThread != null) try { captureThread.join(1000); } catch (InterruptedException ignored) {}
    captureThread = null;
    if (recorder != null) recorder.release();
    recorder = null;
    if (projection != null) projection.stop();
    projection = null;
  }

  // Closes the recording as OfflineDatabase.recoverInterruptedTasks does, then leaves.
  private void finish() {
    String recordingId = id;
    if (recordingId == null) return;
    // Drops the pending wait for a last result, which is this close.
    main.removeCallbacksAndMessages(null);
    stopCapture();
    closePipe();
    if (recognizer != null) recognizer.destroy();
    recognizer = null;
    if (worker != null) {
      // Freed on the whisper thread, after any transcription still running there.
      long context = whisperContext;
      worker.execute(() -> WhisperNative.nativeFree(context));
      worker.shutdown();
    }
    // A header that could not be finished is reported as lastError, as an interrupted one is.
    String writeError = null;
    try { writer.close(); } catch (IOException error) { writeError = "AUDIO_WRITE_FAILED"; }
    OfflineDatabase database = OfflineDatabase.get(this);
    synchronized (this) {
      database.updateProgress(recordingId, System.currentTimeMillis(), samples / (double) SAMPLE_RATE, segments, "LOCAL_SAVED");
    }
    database.updateSync(recordingId, "WAITING_FOR_NETWORK", null, 0, "PENDING", writeError, 0, null,
        WhisperModelManager.sha256(audio), audio.length());
    emit("recordingState", "state", "LOCAL_SAVED");
    leave();
  }

  // A start that cannot record: reported, and nothing is stored.
  private void fail(String code, String message) {
    emit("recognitionError", "code", code, "message", message);
    stopCapture();
    if (whisperContext != 0) WhisperNative.nativeFree(whisperContext);
    if (worker != null) worker.shutdown();
    leave();
  }

  private void leave() {
    id = null;
    recordingActive = false;
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  // Keeps a final result as a segment (times in seconds of the recording) and reports it.
  private synchronized void addSegment(String text, long begin, long end) {
    if (text == null || text.trim().isEmpty()) return;
    Object[] fields = { "text", text.trim(), "start", begin / (double) SAMPLE_RATE, "end", end / (double) SAMPLE_RATE };
    segments.put(json(fields));
    OfflineDatabase.get(this).updateProgress(id, 0, samples / (double) SAMPLE_RATE, segments, null);
    emit("finalResult", fields);
  }

  // Every event carries the recording's id.
  private void emit(String eventName, Object... pairs) {
    Listener current = listener;
    JSONObject data = json(pairs);
    try { data.put("offlineRecordingId", id); } catch (Exception ignored) {}
    if (current != null) current.onEvent(eventName, data);
  }

  private static JSONObject json(Object... pairs) {
    JSONObject object = new JSONObject();
    try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); } catch (Exception ignored) {}
    return object;
  }

  private static String firstResult(Bundle results) {
    List<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    return texts == null || texts.isEmpty() ? null : texts.get(0);
  }

  @Override
  public void onResults(Bundle results) {
    addSegment(firstResult(results), sessionStart, samples);
    if (stopping) finish();
    else if (!paused) listen();
  }

  @Override
  public void onPartialResults(Bundle partial) {
    String text = firstResult(partial);
    if (partialResults && text != null) emit("partialResult", "text", text);
  }

  @Override
  public void onError(int error) {
    if (stopping) {
      finish();
    } else if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
      // No match and silence are routine between utterances: listening simply starts again.
      if (!paused) listen();
    } else {
      emit("recognitionError", "code", "SPEECH_RECOGNIZER_ERROR_" + error, "message", "SpeechRecognizer error " + error);
    }
  }

  @Override public void onReadyForSpeech(Bundle params) {}
  @Override public void onBeginningOfSpeech() {}
  @Override public void onRmsChanged(float rmsdB) {}
  @Override public void onBufferReceived(byte[] buffer) {}
  @Override public void onEndOfSpeech() {}
  @Override public void onEvent(int eventType, Bundle params) {}

  private void startAsForeground(boolean system) {
    // The compat manager creates the channel only from O onward, where channels exist.
    NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
        CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("离线语音识别").build());
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("鼠鼠翻译正在离线识别")
        .setContentText(system ? "正在识别设备播放的声音" : "正在识别麦克风的声音")
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
    // The foreground type is passed explicitly where it exists: media projection from Q for
    // system audio, microphone from R.
    if (Build.VERSION.SDK_INT >= (system ? Build.VERSION_CODES.Q : Build.VERSION_CODES.R)) {
      startForeground(NOTIFICATION_ID, notification, system
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      return;
    }
    startForeground(NOTIFICATION_ID, notification);
  }
}
