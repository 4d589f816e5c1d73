/*
 * Exposes Android text-to-speech to the web layer as a Capacitor plugin: speak plays text with a
 * requested language, voice style, rate and pitch, stop silences it, and openVoiceSettings opens
 * the system voice-data screen. The engine is created asynchronously in load, so speak calls that
 * arrive before onInit reports are kept in pendingQueue. They are replayed in order once the
 * engine is ready, or dropped if it fails. Every spoken utterance passes through speakText, which
 * sets the language, a scored voice from chooseVoice, and clamped rate and pitch on the shared
 * engine before queuing the text.
 */
package com.melrovia.app;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(name = "MelroViaTts")
public class MelroViaTtsPlugin extends Plugin implements TextToSpeech.OnInitListener {
    /**
     * Null until the UI-thread task in load runs, and null again after handleOnDestroy; speak only
     * touches it once ready is true, and stop checks for null.
     */
    private TextToSpeech tts;
    /**
     * Together with initFailed this encodes three states: both false while init is pending, ready
     * after success, initFailed after failure; nothing resets them afterwards.
     */
    private boolean ready = false;
    private boolean initFailed = false;
    /**
     * Utterances accepted before the engine is ready, oldest first; cleared by onInit, by stop,
     * and by any non-add speak that arrives while init is pending.
     */
    private final ArrayDeque<PendingUtterance> pendingQueue = new ArrayDeque<>();

    @Override
    public void load() {
        // The engine is built on the main thread; the constructor returns at once and the outcome
        // arrives later through onInit, with this plugin as listener.
        getActivity().runOnUiThread(() -> {
            tts = new TextToSpeech(getContext(), this);
        });
    }

    // onInit, speak and stop share the plugin's monitor, so a speak call cannot queue an item
    // after the replay has drained the queue.
    @Override
    public synchronized void onInit(int status) {
        // If init fails, ready stays false, the queue is dropped unplayed and every later speak
        // call is rejected.
        ready = status == TextToSpeech.SUCCESS;
        initFailed = !ready;
        if (initFailed) pendingQueue.clear();
        if (ready) {
            // Replays in arrival order; each item's return value is discarded because its call was
            // already resolved when it was queued.
            while (!pendingQueue.isEmpty()) {
                PendingUtterance item = pendingQueue.poll();
                speakText(item.text, item.languageTag, item.queueMode, item.voiceStyle, item.rate, item.pitch);
            }
        }
    }

    @PluginMethod
    public synchronized void speak(PluginCall call) {
        // Missing or whitespace-only text is rejected before any engine state is checked.
        String text = call.getString("text", "").trim();
        if (text.isEmpty()) {
            call.reject("译文为空");
            return;
        }

        String languageTag = call.getString("lang", "zh-CN");
        String queueMode = call.getString("queueMode", "flush");
        String voiceStyle = call.getString("voiceStyle", "default");
        // Rate and pitch may arrive as JSON numbers or numeric strings.
        float rate = floatValue(call, "rate", 1.0f);
        float pitch = floatValue(call, "pitch", 1.0f);

        if (initFailed) {
            call.reject("语音播放失败");
            return;
        }

        if (!ready) {
            // A flush request replaces everything queued so far while add appends, so speak(A,
            // flush), speak(B, add), speak(C, flush) before init leaves only C.
            if (!"add".equals(queueMode)) {
                pendingQueue.clear();
            }
            pendingQueue.add(new PendingUtterance(text, languageTag, queueMode, voiceStyle, rate, pitch));
            // The call resolves with queued true before any audio plays; playback happens later in
            // onInit.
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("queued", true);
            call.resolve(result);
            return;
        }

        // speakText returns the engine's SUCCESS or ERROR, and only ERROR becomes a rejection.
        int speakResult = speakText(text, languageTag, queueMode, voiceStyle, rate, pitch);
        if (speakResult == TextToSpeech.ERROR) {
            call.reject("语音播放失败");
            return;
        }
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    /**
     * Reconfigures the shared engine on every call and then enqueues the text, so language, voice,
     * rate and pitch are all set before speak runs.
     */
    private int speakText(String text, String languageTag, String queueMode, String voiceStyle, float rate, float pitch) {
        Locale locale = Locale.forLanguageTag(languageTag);
        int languageResult = tts.setLanguage(locale);
        // If the requested language lacks data or is unsupported, the device default locale is
        // used instead; other results are accepted as they are.
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.getDefault());
        }

        // Null means no installed voice shares the requested language, so only setLanguage
        // applies; a setVoice that throws also leaves the language-based voice in place.
        Voice selectedVoice = chooseVoice(languageTag, voiceStyle);
        if (selectedVoice != null) {
            try {
                tts.setVoice(selectedVoice);
            } catch (Exception ignored) {
            }
        }
        // Both values are held to 0.65–1.35, so a rate of 2.0 becomes 1.35 and 0.5 becomes 0.65.
        tts.setSpeechRate(clamp(rate, 0.65f, 1.35f));
        tts.setPitch(clamp(pitch, 0.65f, 1.35f));

        Bundle params = new Bundle();
        // Any mode other than "add", including unknown strings, flushes the engine's queue.
        int playMode = "add".equals(queueMode) ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
        return tts.speak(text, playMode, params, UUID.randomUUID().toString());
    }

    @PluginMethod
    public void openVoiceSettings(PluginCall call) {
        try {
            // The install-voice-data screen is tried first. If starting it throws, for instance
            // when no activity handles the intent, the TTS settings action is tried next. The call
            // is rejected only when both throw.
            Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            getActivity().startActivity(intent);
            call.resolve();
            return;
        } catch (Exception ignored) {
        }

        try {
            Intent fallback = new Intent("com.android.settings.TTS_SETTINGS");
            getActivity().startActivity(fallback);
            call.resolve();
            return;
        } catch (Exception ignored) {
        }

        call.reject("当前系统没有可打开的语音包设置页");
    }

    @PluginMethod
    public synchronized void stop(PluginCall call) {
        // Clearing under the monitor means pending items are not replayed by a later onInit.
        pendingQueue.clear();
        if (tts != null) tts.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) {
            // Stop and then shutdown release the engine; nulling the field lets stop's null check
            // skip it afterwards.
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.handleOnDestroy();
    }

    /**
     * Scores every voice whose language matches the request and returns the highest, or null if
     * none matches or the list can't be read. Ties keep the first voice seen, since only a
     * strictly higher score replaces best.
     */
    private Voice chooseVoice(String languageTag, String voiceStyle) {
        if (tts == null) return null;
        Set<Voice> voices;
        try {
            voices = tts.getVoices();
        } catch (Exception ignored) {
            return null;
        }
        if (voices == null || voices.isEmpty()) return null;

        Locale requestedLocale = Locale.forLanguageTag(languageTag);
        String requestedLanguage = safeLower(requestedLocale.getLanguage());
        String requestedCountry = safeLower(requestedLocale.getCountry());

        Voice best = null;
        int bestScore = Integer.MIN_VALUE;

        for (Voice voice : voices) {
            if (voice == null || voice.getLocale() == null) continue;
            Locale voiceLocale = voice.getLocale();
            String voiceLanguage = safeLower(voiceLocale.getLanguage());
            if (!requestedLanguage.equals(voiceLanguage)) continue;

            int score = 0;
            // A matching country adds 60 and any other country of the same language adds 42; a tag
            // without a country, such as "zh", always takes 42.
            if (!requestedCountry.isEmpty() && requestedCountry.equals(safeLower(voiceLocale.getCountry()))) {
                score += 60;
            } else {
                score += 42;
            }

            if (!voice.isNetworkConnectionRequired()) score += 10;
            // Quality and latency add small integer bonuses: with zh-CN requested, an offline
            // zh-CN voice of quality 400 and latency 200 scores 60 + 10 + 400/100 + 300/120 = 60 +
            // 10 + 4 + 2 = 76 before any style bonus.
            score += Math.max(0, voice.getQuality()) / 100;
            score += Math.max(0, 500 - voice.getLatency()) / 120;

            String voiceName = safeLower(voice.getName());
            // Gender is inferred by substring match on the lowercased voice name, so a listed part
            // also matches any longer name that contains it.
            boolean maleLike = containsAny(voiceName, "male", "man", "boy", "david", "daniel", "george", "tom", "alex", "matthew", "yunxi", "yunjian", "yunye", "yunyang", "kangkang", "pengfei");
            boolean femaleLike = containsAny(voiceName, "female", "woman", "girl", "susan", "samantha", "victoria", "jenny", "aria", "lucy", "xiaoxiao", "xiaoyi", "xiaomeng", "huihui", "yaoyao", "hanhan", "tingting");

            // Calm raises male-like names by 26 and lowers female-like ones by 8, gentle and
            // lively do the reverse, clear adds 14 for quality words, and other styles add
            // nothing; a calm request for a male-like voice in the example reaches 102.
            if ("calm".equals(voiceStyle)) {
                if (maleLike) score += 26;
                else if (femaleLike) score -= 8;
            } else if ("gentle".equals(voiceStyle) || "lively".equals(voiceStyle)) {
                if (femaleLike) score += 26;
                else if (maleLike) score -= 8;
            } else if ("clear".equals(voiceStyle)) {
                if (containsAny(voiceName, "clear", "standard", "enhanced", "premium", "neural", "natural")) score += 14;
            }

            if (score > bestScore) {
                bestScore = score;
                best = voice;
            }
        }

        return best;
    }

    private float floatValue(PluginCall call, String key, float fallback) {
        // Reads the raw value so that both 1.2 and "1.2" give 1.2f, while "fast", a missing key or
        // any other type gives the fallback.
        Object value = call.getData() == null ? null : call.getData().opt(key);
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private boolean containsAny(String text, String... parts) {
        if (text == null) return false;
        for (String part : parts) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    /**
     * Snapshot of one already-validated speak request, held until onInit replays it.
     */
    private static class PendingUtterance {
        final String text;
        final String languageTag;
        final String queueMode;
        final String voiceStyle;
        final float rate;
        final float pitch;

        PendingUtterance(String text, String languageTag, String queueMode, String voiceStyle, float rate, float pitch) {
            this.text = text;
            this.languageTag = languageTag;
            this.queueMode = queueMode;
            this.voiceStyle = voiceStyle;
            this.rate = rate;
            this.pitch = pitch;
        }
    }
}
