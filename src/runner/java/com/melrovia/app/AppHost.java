/*
 * Runs the app under Robolectric. start() resets process-wide state, installs a synchronous
 * WorkManager and one shared fed microphone for every AudioRecord, then launches MainActivity and
 * takes the bridge's JavaScript interface. Calls go in through post(), which notes the event name
 * of each addListener call, so events() can later tell events from replies in the log that the Web
 * shadow fills from everything the WebView evaluates. pump() waits for the plugin thread, runs the
 * main looper, delivers started and stopped services and collects launched screens, so most public
 * helpers call it after acting. The nested shadows supply projection consent, playback-capture
 * policy registration, cookies, service workers and model downloads.
 */
package com.melrovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerProxy;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host, not app code: launches MainActivity under Robolectric, posts plugin calls to the
 * bridge as the web layer's JavaScript does and plays Android's part.
 */
public class AppHost {
    /**
     * Action and extra keys of the platform's permission request intent, matched in takePending
     * and rebuilt in the result that answerPermission sends.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Milliseconds that waits for replies, prompts, downloads and the plugin thread allow before
     * giving up.
     */
    private static final long TIMEOUT = 10000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * controller, activity and webView are replaced by launch(), so after restartProcess they
     * point at the new MainActivity.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    // Every reply and event that reached the web layer, and {"launched": action or component} per screen.
    public final List<JSONObject> log = new ArrayList<>();
    /**
     * Every started activity intent, in the order screens() drained them.
     */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Activities started for a result, each waiting for answerPermission or answerActivity to send
     * its result.
     */
    private final List<IntentForResult> pending = new ArrayList<>();
    /**
     * callbackId of each addListener call mapped to its eventName; events() and eventName()
     * classify log messages through it, and restartProcess clears it because the old listeners are
     * gone.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * One live controller per service class, created on its first start in pump() and removed when
     * it stops; a later start reuses it, as a running service receives onStartCommand again.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // Each AudioRecord reads the microphone of the process that first read it.
    private final Map<Object, Microphone> recorders = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The source that recorders bind to on their first read; restartProcess marks it dead and
     * swaps in a fresh one, so recorders bound earlier fail while new ones read the new feed.
     */
    private volatile Microphone microphone = new Microphone();
    private MessageHandler bridge;
    /**
     * Counters for generated callback ids and service start ids; a callbackId already in a
     * caller's message is used as given.
     */
    private int nextCallbackId;
    private int nextStartId;

    // Each test has a new application, as a new process would: the database helper bound to an
    // earlier one goes.
    public static void newProcess() {
        // With the singleton cleared, the next OfflineDatabase.get opens a helper on the current
        // application.
        ReflectionHelpers.setStaticField(OfflineDatabase.class, "instance", null);
    }

    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        newProcess();
        // Set before launch, so anything that reads the current WebView package during startup
        // finds one with a version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Enqueued work runs on the calling thread, and the TestDriver used in runWork can release
        // its delays and constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // computeIfAbsent keeps each binding, so a recorder bound before restartProcess keeps
        // reading the dead microphone after the field changes; the weak keys let finished
        // recorders be collected.
        ShadowAudioRecord.setSourceProvider(record -> host.recorders.computeIfAbsent(record, r -> host.microphone));
        host.launch();
        return host;
    }

    private void launch() {
        // setup() runs the activity through create, start, resume and visible, so it is resumed
        // when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The shadow of the new WebView writes into the host's log, so replies from every launch
        // land in one list, and collects launched screens before each reply is logged.
        Web web = Shadow.extract(webView);
        web.log = log;
        web.beforeReply = this::screens;
        // androidBridge is the interface the web layer posts its messages to; post() calls it
        // directly.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pump();
    }

    // The app's process dies: the activity and services are dropped without their callbacks, the
    // recorders of the dead process fail their reads, what a new process starts without is reset,
    // and the launcher starts MainActivity again over the same files, database and permissions.
    public void restartProcess() {
        // The old WebView's shadow is detached: anything it still evaluates goes to a discarded
        // list and collects no screens.
        Web old = Shadow.extract(webView);
        old.log = new ArrayList<>();
        old.beforeReply = () -> { };
        newProcess();
        // The JVM keeps statics that a real new process would lose, so each static the app holds
        // across instances is reset by reflection.
        ReflectionHelpers.setStaticField(OfflineSpeechService.class, "listener", null);
        ReflectionHelpers.setStaticField(OfflineSpeechService.class, "recordingActive", false);
        ReflectionHelpers.setStaticField(SystemAudioCaptureService.class, "listener", null);
        ReflectionHelpers.setStaticField(FloatingSubtitleService.class, "visible", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "realtimeRecordingActive", false);
        // Marking the old microphone dead makes every recorder bound to it return
        // ERROR_DEAD_OBJECT; the new one starts empty, so audio must be fed again after the
        // restart.
        microphone.dead = true;
        microphone = new Microphone();
        // Controllers are dropped without destroy(), so no onDestroy runs, as when the process is
        // killed.
        services.clear();
        pending.clear();
        listeners.clear();
        // The dead process's reader threads see their failed reads and end.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // What the dead process started or stopped is not run.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStoppedService() != null
            || shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedActivityForResult() != null) {
            // Each call in the condition removes one queued item; the loop ends only once all four
            // queues are empty.
            continue;
        }
        launch();
    }

    // Posts {"callbackId","pluginId","methodName","options"} as the JS does; the callbackId may be absent.
    public String post(JSONObject message) throws Exception {
        // A generated id is the next counter value as a string, e.g. the first such call gets "1".
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++nextCallbackId));
        String callbackId = message.getString("callbackId");
        // Recorded before posting, so events that arrive under this callbackId during the pump are
        // already named.
        if ("addListener".equals(message.optString("methodName"))) {
            listeners.put(callbackId, message.getJSONObject("options").getString("eventName"));
        }
        // The JSON goes to the bridge as the web layer sends it; pump then lets the plugin thread
        // run and delivers any services or screens it started.
        bridge.postMessage(message.toString());
        pump();
        return callbackId;
    }

    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        // Null options are sent as an empty object.
        return post(new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options));
    }

    /**
     * Posts, then blocks until the reply arrives or TIMEOUT passes.
     */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return awaitReply(post(pluginId, methodName, options));
    }

    /**
     * Returns the callbackId under which this event's messages arrive.
     */
    public String addListener(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
    }

    public JSONObject reply(String callbackId) {
        // The first log message with the callbackId is returned, so for a call that answers more
        // than once only the earliest counts.
        for (JSONObject message : log) {
            if (callbackId.equals(message.optString("callbackId"))) return message;
        }
        return null;
    }

    public JSONObject awaitReply(String callbackId) {
        // After TIMEOUT the test fails with an AssertionError naming the call.
        if (!await(() -> reply(callbackId) != null, TIMEOUT)) throw new AssertionError("no reply to call " + callbackId);
        return reply(callbackId);
    }

    public List<JSONObject> events(String eventName) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : log) {
            // A message counts as this event when its callbackId was registered by addListener for
            // this name; the data objects are collected in arrival order.
            if (eventName.equals(listeners.get(message.optString("callbackId")))) events.add(message.optJSONObject("data"));
        }
        return events;
    }

    /**
     * Null for replies to ordinary calls and for launched entries, whose callbackId no listener
     * holds.
     */
    public String eventName(JSONObject message) {
        return listeners.get(message.optString("callbackId"));
    }

    // Pumps until the condition holds or ms pass; the main looper's clock follows real time.
    public boolean await(BooleanSupplier condition, long ms) {
        // Each round pumps, checks and only then tests the deadline, so the condition gets a final
        // check after time runs out and at least one try when ms is 0.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The looper clock advances by the 10 ms just slept, so a delayed post such as the
            // speech service's 2000 ms fallback fires after about 2 s of waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public void idle(long ms) {
        // A condition that never holds makes await run for the full ms, pumping throughout.
        await(() -> false, ms);
    }

    public void pump() {
        // The plugin thread is waited for first, so services and screens it started are visible
        // before they are drained.
        awaitPlugins();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A start for a class with no controller creates the service and calls startCommand; for a
        // running one onStartCommand is called directly, so onCreate runs once per service
        // lifetime.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = serviceClass(intent);
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                services.put(type, service);
                service.startCommand(0, ++nextStartId);
            } else {
                service.get().onStartCommand(intent, 0, ++nextStartId);
            }
        }
        // A stopService call destroys the matching controller; a stop for a service that is not
        // running is ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(serviceClass(intent));
            if (service != null) service.destroy();
        }
        // Services that called stopSelf are destroyed here, which runs their onDestroy; the key
        // set is copied because entries are removed while iterating.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) services.remove(type).destroy();
        }
        // Screens are collected after services, and the looper is idled again for work those steps
        // posted.
        screens();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plugin methods run on the bridge's "CapacitorPlugins" thread, and Robolectric records the
    // screens and services they start without a lock: they are read once that thread is idle.
    private void awaitPlugins() {
        // Skipped once no activity is alive, such as after destroy(), whose bridge would not run
        // the latch.
        if (activity == null || activity.isDestroyed()) return;
        CountDownLatch idle = new CountDownLatch(1);
        // The latch task queues behind whatever the plugin thread already holds, so its countdown
        // means earlier calls have finished.
        activity.getBridge().execute(idle::countDown);
        try {
            // A wait that times out returns without error, and pump goes on.
            idle.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void screens() {
        Intent intent;
        // Each started screen is logged as launched, by its action or else its short component
        // name, e.g. an explicit intent with no action logs its component.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            log.add(new JSONObject(Collections.singletonMap("launched",
                intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToShortString())));
        }
        IntentForResult forResult;
        while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) pending.add(forResult);
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            // Services are matched by the class named in the intent's component.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        // Null when the service is not running under this host.
        return service == null ? null : type.cast(service.get());
    }

    public void answerPermission(boolean grant) {
        // Waits up to TIMEOUT for a permission prompt and fails the test if none appears.
        Intent request = takePending(true);
        String[] permissions = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow's permission state is set before the result is delivered, so checks made
        // while handling it see the answer.
        if (grant) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        // Every requested permission gets the same answer, returned as RESULT_OK carrying the
        // names and the matching results array.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            new Intent(REQUEST_PERMISSIONS).putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
        pump();
    }

    // The overlay settings screen sets the overlay permission to the answer.
    public Intent answerActivity(boolean ok) {
        Intent request = takePending(false);
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.getAction())) ShadowSettings.setCanDrawOverlays(ok);
        // Other screens get RESULT_OK with an empty intent, or RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? new Intent() : null);
        pump();
        // Returns the answered intent so the caller can check which screen was opened.
        return request;
    }

    private Intent takePending(boolean permission) {
        // pending is scanned on each await round, and the last match is kept, so with several
        // waiting the newest of the requested kind is taken.
        IntentForResult[] found = new IntentForResult[1];
        await(() -> {
            for (IntentForResult request : pending) {
                // permission true selects permission requests; false selects every other screen.
                if (REQUEST_PERMISSIONS.equals(request.intent.getAction()) == permission) found[0] = request;
            }
            return found[0] != null;
        }, TIMEOUT);
        if (found[0] == null) throw new AssertionError(permission ? "no permission prompt" : "no screen launched for a result");
        // Removed so the same request cannot be answered twice.
        pending.remove(found[0]);
        return found[0].intent;
    }

    public void speech(boolean partial, String text) {
        Bundle results = new Bundle();
        // A single-candidate list, which a listener reading the first result sees as the text.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // Goes to the newest SpeechRecognizer created, whichever component made it.
        if (partial) recognizer().triggerOnPartialResults(results);
        else recognizer().triggerOnResults(results);
        pump();
    }

    public void speechError(int error) {
        recognizer().triggerOnError(error);
        pump();
    }

    // Answers the newest pending support query with the language lists, or fails it with an error code.
    public void recognitionSupport(JSONObject answer) throws Exception {
        // An error answer fails the query with that code; otherwise a missing list is sent as
        // empty.
        if (answer.has("error")) {
            recognizer().triggerSupportError(answer.getInt("error"));
        } else {
            recognizer().triggerSupportResult(new RecognitionSupport.Builder()
                .setSupportedOnDeviceLanguages(languages(answer, "supported"))
                .setInstalledOnDeviceLanguages(languages(answer, "installed"))
                .setPendingOnDeviceLanguages(languages(answer, "pending")).build());
        }
        pump();
    }

    private static List<String> languages(JSONObject answer, String key) throws Exception {
        JSONArray array = answer.optJSONArray(key);
        List<String> languages = new ArrayList<>();
        // A missing or null key gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) languages.add(array.getString(i));
        return languages;
    }

    // Answers the pending on-device model download: each progress value, then the outcome
    // ("success", "scheduled" or "error").
    public void modelDownload(String result, int... progress) {
        if (!await(() -> pendingDownload() != null, TIMEOUT)) throw new AssertionError("no model download pending");
        Recognizer download = pendingDownload();
        Executor executor = download.downloadExecutor;
        ModelDownloadListener listener = download.downloadListener;
        // The listener is cleared before answering, so pendingDownload no longer sees this
        // download and a later call waits for a new one.
        download.downloadListener = null;
        // Callbacks run through the app's own executor in the order given, progress values first
        // and then the outcome; any result other than success or scheduled fails with
        // ERROR_SERVER.
        for (int percent : progress) executor.execute(() -> listener.onProgress(percent));
        switch (result) {
            case "success": executor.execute(listener::onSuccess); break;
            case "scheduled": executor.execute(listener::onScheduled); break;
            default: executor.execute(() -> listener.onError(SpeechRecognizer.ERROR_SERVER));
        }
        pump();
    }

    private Recognizer pendingDownload() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Recognizer download = latest == null ? null : Shadow.extract(latest);
        // Only the newest recognizer is looked at, and its download counts as pending while its
        // listener is kept.
        return download != null && download.downloadListener != null ? download : null;
    }

    private ShadowSpeechRecognizer recognizer() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    public void ttsInit(boolean ok) {
        ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Completes the init of the newest TextToSpeech with SUCCESS or ERROR, as the engine's
        // callback would.
        engine.getOnInitListener().onInit(ok ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
        pump();
    }

    public void feedWav(File wav) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the RIFF chunks after the 12-byte header: each has a 4-byte id and a 4-byte
        // little-endian size and is padded to even length, e.g. a fmt chunk of size 16 at offset
        // 12 puts the next chunk at 36.
        for (int at = 12; at + 8 <= bytes.limit(); at += 8 + bytes.getInt(at + 4) + (bytes.getInt(at + 4) & 1)) {
            if (new String(bytes.array(), at, 4, "US-ASCII").equals("data")) {
                // The payload is clipped to the file's end when the size field claims more; only
                // the first data chunk is fed.
                feedPcm(Arrays.copyOfRange(bytes.array(), at + 8, Math.min(bytes.limit(), at + 8 + bytes.getInt(at + 4))));
                return;
            }
        }
        throw new IllegalArgumentException("no data chunk in " + wav);
    }

    public void feedPcm(byte[] pcm) {
        // Appended to the current microphone, after any samples not yet read.
        microphone.add(pcm);
    }

    public void pause() {
        // Each lifecycle helper checks the state first, so calling one twice or out of order does
        // nothing extra.
        if (state(Lifecycle.State.RESUMED)) controller.pause();
    }

    public void stop() {
        // Pausing first keeps the pause-then-stop order a real activity goes through.
        pause();
        if (state(Lifecycle.State.STARTED)) controller.stop();
    }

    public void resume() {
        // restart() brings a stopped activity back to started, and resume() then completes it.
        if (!state(Lifecycle.State.STARTED)) controller.restart();
        if (!state(Lifecycle.State.RESUMED)) controller.resume();
    }

    public void destroy() {
        stop();
        controller.destroy();
    }

    private boolean state(Lifecycle.State state) {
        // Pumps before reading the state, so lifecycle work already posted has run.
        pump();
        return activity.getLifecycle().getCurrentState().isAtLeast(state);
    }

    public List<WorkInfo> runWork() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo work : syncWork()) {
            // Enqueued work has its constraints and initial delay marked met, which lets the
            // driver run it on the synchronous executor; running or finished work is left alone.
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                driver.setAllConstraintsMet(work.getId());
                driver.setInitialDelayMet(work.getId());
            }
        }
        pump();
        // The infos are read again after the run, showing the state each work reached.
        return syncWork();
    }

    private List<WorkInfo> syncWork() throws Exception {
        // Only work enqueued under this unique name is looked at.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("melrovia-offline-recording-sync").get();
    }

    // Every AudioRecord (microphone or playback capture) reads the fed samples; when none are left
    // a read waits 20 ms and returns 0, and once its process has died every read fails. The
    // services read short[] only.
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Unread samples; add() builds a new buffer from the remainder plus the new PCM and flips
         * it for reading.
         */
        private ShortBuffer samples = ShortBuffer.allocate(0);
        volatile boolean dead;

        synchronized void add(byte[] pcm) {
            // An odd trailing byte is dropped, since pcm.length / 2 rounds down and the short view
            // ignores it.
            ShortBuffer joined = ShortBuffer.allocate(samples.remaining() + pcm.length / 2);
            joined.put(samples).put(ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()).flip();
            samples = joined;
        }

        @Override
        public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
            // Checked before the lock, so a dead source fails at once even with samples left.
            if (dead) return AudioRecord.ERROR_DEAD_OBJECT;
            int count;
            synchronized (this) {
                // At most size samples are read, e.g. a 1600-sample request against 1000 fed
                // returns 1000, then 0 until more are added.
                count = Math.min(size, samples.remaining());
                samples.get(audio, offset, count);
            }
            // The pause keeps an empty feed from spinning the reader thread in a tight loop.
            if (count == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
            }
            return count;
        }
    }

    /** Keeps every window.Capacitor.fromNative(...) payload the bridge evaluates (ShadowWebView keeps the last). */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /**
         * Replaced by launch() with the host's list.
         */
        List<JSONObject> log = new ArrayList<>();
        // Screens started before a reply are logged before it.
        Runnable beforeReply = () -> { };
        /**
         * Counts onResume calls on this WebView.
         */
        int resumes;

        @Implementation
        @Override
        protected void onResume() {
            super.onResume();
            resumes++;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The parent shadow's handling runs first, so its record of the last script is kept as
            // usual.
            super.evaluateJavascript(script, callback);
            String prefix = "window.Capacitor.fromNative(";
            // Only bridge-to-web messages are logged; other scripts are passed over.
            if (!script.startsWith(prefix)) return;
            beforeReply.run();
            try {
                // The text between the prefix and the last closing parenthesis is parsed as one
                // JSON object; a payload that does not parse fails the test.
                log.add(new JSONObject(script.substring(prefix.length(), script.lastIndexOf(')'))));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Keeps the executor and listener of an on-device model download, which Robolectric drops. */
    @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false, minSdk = 35)
    public static class Recognizer extends ShadowSpeechRecognizerProxy {
        Executor downloadExecutor;
        ModelDownloadListener downloadListener;

        @Implementation
        protected void triggerModelDownload(Intent intent, Executor executor, ModelDownloadListener listener) {
            // Recorded instead of starting a download; modelDownload later plays its callbacks.
            downloadExecutor = executor;
            downloadListener = listener;
        }
    }

    /** Keeps the third-party cookie setting, which Robolectric's cookie manager drops. */
    @Implements(CookieManager.class)
    public static class Cookies {
        /**
         * The one WebView allowed third-party cookies; setting false for any WebView clears it.
         */
        private static WebView thirdParty;
        private static final CookieManager MANAGER = new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                thirdParty = accept ? webView : null;
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                // True only for the last WebView given true.
                return webView == thirdParty;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            // Every caller gets this same manager, so a setting the app makes can be read back.
            return MANAGER;
        }
    }

    /** Robolectric has no WebView provider for ServiceWorkerController.getInstance(). */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns null settings and drops any client it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Consent data gives a projection that may capture audio. */
    @Implements(MediaProjectionManager.class)
    public static class Projection {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // A dynamic proxy answers every IMediaProjection call: true for boolean methods, 0 for
            // int ones and null otherwise; the result code and data are not looked at, so every
            // consent yields a projection.
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    return null;
                });
            return new MediaProjection(RuntimeEnvironment.getApplication(), projection);
        }
    }

    /** The audio policy of a playback capture registers without an audio service. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            // Marks the policy registered under a fixed id and reports success, so building a
            // playback-capture AudioRecord does not fail for lack of an audio service.
            policy.setRegistration("host-playback-capture");
            return AudioManager.SUCCESS;
        }
    }
}
