/*
 * Tests for the MelroViaTts plugin on Robolectric's ShadowTextToSpeech. start() takes the shadow
 * of the TextToSpeech instance created during the host's start. speak calls made before onInit are
 * held and then played once initialisation succeeds. The tests check which texts are spoken, the
 * queue mode, the chosen voice, and the rate and pitch after clamping, as well as how stop and
 * openVoiceSettings behave.
 */
package com.melrovia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends AppTest {
    private ShadowTextToSpeech tts;

    public SpeechTest() {
        super("MelroViaTts");
    }

    @Override
    public void start() throws Exception {
        super.start();
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speaksQueuedTextOnInitWithStyledVoiceAndClampedRate() throws Exception {
        for (String name : new String[] {"zh-CN-xiaoxiao", "zh-CN-yunxi", "en-US-tom"}) {
            // The first five characters of each name give the voice's locale, such as zh-CN or
            // en-US.
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.forLanguageTag(name.substring(0, 5)), 400, 300, false, Set.of()));
        }
        assertTrue(ok("speak", o("text", "一")).getBoolean("queued"));
        ok("speak", o("text", "二"));
        // Here the text is trimmed, a rate of 2 is expected to be clamped to 1.35, a pitch of 0.3
        // to be raised to 0.65, and calm to pick zh-CN-yunxi.
        ok("speak", o("text", " 三 ").put("queueMode", "add").put("voiceStyle", "calm").put("rate", 2).put("pitch", "0.3"));
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // 一 is missing because the second speak used the default flush mode, which replaced it; 三
        // was added after it, which leaves queue mode 1.
        assertEquals("[二, 三] 1 zh-CN-yunxi", tts.getSpokenTextList() + " " + tts.getQueueMode() + " " + tts.getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // The engine keeps rate and pitch as the value times 100, which gives 135 and 65 here.
        assertEquals((int) (1.35f * 100) + " " + (int) (0.65f * 100), params.getInt("rate") + " " + params.getInt("pitch"));

        // Once initialised, speak speaks at once and its reply has no queued flag; gentle picks
        // zh-CN-xiaoxiao, and the unreadable pitch falls back to 1.0, that is 100.
        assertFalse(ok("speak", o("text", "四").put("voiceStyle", "gentle").put("pitch", "x")).has("queued"));
        assertEquals("四 0 zh-CN-xiaoxiao", tts.getLastSpokenText() + " " + tts.getQueueMode() + " " + tts.getCurrentVoice().getName());
        assertEquals(100, params.getInt("pitch"));
        assertEquals("译文为空", error("speak", o("text", "  ")));
    }

    @Test
    public void stopClearsQueueAndVoiceSettingsOpenOrReject() throws Exception {
        ok("speak", o("text", "一"));
        ok("stop", null);
        // stop must also clear the text queued before init, so onInit has nothing to speak.
        assertTrue(tts.isStopped());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.getSpokenTextList().isEmpty());

        ok("openVoiceSettings", null);
        // Without the activity check, the first choice of screen is the install-voice-data action.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, lastScreen());
        // From now on, starting an activity that no component resolves fails, so the call must
        // report that no settings page can be opened.
        shadowOf(host.app).checkActivities(true);
        assertEquals("当前系统没有可打开的语音包设置页", error("openVoiceSettings", null));
        // Once the TTS settings action resolves, openVoiceSettings opens that page instead.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.settings.TTS_SETTINGS"), new ResolveInfo());
        ok("openVoiceSettings", null);
        assertEquals("com.android.settings.TTS_SETTINGS", lastScreen());
    }

    private String lastScreen() {
        // Returns the action of the most recently started intent.
        return host.started.get(host.started.size() - 1).getAction();
    }
}
