package com.melrovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Web.class, AppHost.ServiceWorkers.class, AppHost.Projection.class, AppHost.Audio.class})
public class SpeechTest {
    private AppHost host;
    private TextToSpeech tts;

    @Before
    public void start() throws Exception {
        for (String name : new String[] {"zh-cn-xiaoxiao", "zh-cn-yunxi", "en-us-tom"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.forLanguageTag(name.substring(0, 5)), 400, 300, false, Collections.emptySet()));
        }
        host = AppHost.start();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void speaksQueuedTextOnInitWithStyledVoiceAndClampedRate() throws Exception {
        assertTrue(speak(o("text", "一")).getBoolean("queued"));
        speak(o("text", "二"));
        speak(o("text", " 三 ").put("queueMode", "add").put("voiceStyle", "calm").put("rate", 2).put("pitch", "0.3"));
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        init(TextToSpeech.SUCCESS);
        assertEquals(List.of("二", "三"), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        assertEquals("zh-cn-yunxi", shadowOf(tts).getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals((int) (1.35f * 100), params.getInt("rate"));
        assertEquals((int) (0.65f * 100), params.getInt("pitch"));

        JSONObject data = speak(o("text", "四").put("voiceStyle", "gentle").put("rate", 0.3).put("pitch", "x"));
        assertFalse(data.has("queued"));
        assertEquals("四", shadowOf(tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        assertEquals("zh-cn-xiaoxiao", shadowOf(tts).getCurrentVoice().getName());
        assertEquals((int) (0.65f * 100), params.getInt("rate"));
        assertEquals(100, params.getInt("pitch"));
        for (JSONObject blank : new JSONObject[] {o("text", "  "), new JSONObject()}) {
            assertEquals("译文为空", host.call("MelroViaTts", "speak", blank).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void stopClearsQueueAndVoiceSettingsOpenOrReject() throws Exception {
        speak(o("text", "一"));
        assertTrue(call("stop").getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());
        init(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());

        assertTrue(call("openVoiceSettings").getBoolean("success"));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, last());
        shadowOf(host.app).checkActivities(true);
        assertEquals("当前系统没有可打开的语音包设置页", call("openVoiceSettings").getJSONObject("error").getString("message"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "TtsSettings";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.settings.TTS_SETTINGS"), settings);
        assertTrue(call("openVoiceSettings").getBoolean("success"));
        assertEquals("com.android.settings.TTS_SETTINGS", last());
    }

    private void init(int status) {
        shadowOf(tts).getOnInitListener().onInit(status);
    }

    private JSONObject speak(JSONObject options) throws Exception {
        JSONObject reply = host.call("MelroViaTts", "speak", options);
        assertTrue(reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private JSONObject call(String method) throws Exception {
        return host.call("MelroViaTts", method, null);
    }

    private String last() {
        return host.started.get(host.started.size() - 1).getAction();
    }

    private static JSONObject o(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }
}
