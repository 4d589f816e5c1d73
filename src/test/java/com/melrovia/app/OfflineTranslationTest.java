/*
 * Tests for the OfflineTranslation plugin, which runs on ML Kit's downloadable translation models
 * and language identification. Every call goes through ok or error, which assert the reply's
 * success flag and unwrap data or the error message. Because downloaded models outlive a test,
 * each test first deletes all of them, so prepare, translate and the download calls start from a
 * state with no models.
 */
package com.melrovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTranslationTest {
    /**
     * P is the plugin name used by every call and listener in these tests.
     */
    private static final String P = "OfflineTranslation";
    private AppHost host;

    @Before
    public void start() throws Exception {
        // Downloaded models live for the whole JVM: start every test with none.
        for (String language : TranslateLanguage.getAllLanguages()) {
            RemoteModelManager.getInstance().deleteDownloadedModel(new TranslateRemoteModel.Builder(language).build());
        }
        host = AppHost.start();
    }

    @Test
    public void answersCapabilitiesAndIdentifiesLanguages() throws Exception {
        assertEquals("google_ml_kit", ok("isSupported", null).getString("provider"));
        assertEquals("[\"en\",\"fr\",\"de\",\"es\",\"zh\"]", ok("getSupportedLanguages", null).getString("languages"));
        assertEquals("en", ok("identifyLanguage", o("text", "The weather is nice today and I am going to the park.")).getString("language"));
        assertEquals("fr", ok("identifyLanguage", o("text", "Le chat dort sur le canapé pendant que nous mangeons.")).getString("language"));
        assertEquals("de", ok("identifyLanguage", o("text", "Ich habe heute keine Zeit, weil ich arbeiten muss.")).getString("language"));
        // Text made only of digits yields a null language, not an error; blank text is rejected
        // instead.
        assertTrue(ok("identifyLanguage", o("text", "12345")).isNull("language"));
        assertEquals("INVALID_TEXT", error("identifyLanguage", o("text", "  ")));
    }

    @Test
    public void preparesModelsAndTranslates() throws Exception {
        JSONObject enFr = o("text", "Hello, world!").put("sourceLanguage", "en-US").put("targetLanguage", "fr");
        // With no models downloaded yet, translating fails until prepare fetches them.
        assertEquals("OFFLINE_TRANSLATION_FAILED", error("translate", enFr));
        host.addListener(P, "modelDownloadProgress");
        host.addListener(P, "modelDownloadComplete");
        JSONObject ready = ok("prepare", enFr);
        // prepare reduces en-US to its base language, so both codes come back short.
        assertEquals("en fr", ready.getString("sourceLanguage") + " " + ready.getString("targetLanguage"));
        assertEquals("[{\"language\":\"en\",\"progress\":0}, {\"language\":\"fr\",\"progress\":0}]", host.events("modelDownloadProgress").toString());
        assertEquals("[{\"language\":\"en\"}, {\"language\":\"fr\"}]", host.events("modelDownloadComplete").toString());
        assertEquals("Bonjour, monde!", ok("translate", enFr).getString("translatedText"));
        // Whitespace-only text translates to an empty string instead of failing; enFr is changed
        // in place from here on.
        assertEquals("", ok("translate", enFr.put("text", " ")).getString("translatedText"));
        ok("deleteLanguageModel", o("language", "fr"));
        // Deleting the fr model makes translation fail again.
        assertEquals("OFFLINE_TRANSLATION_FAILED", error("translate", enFr.put("text", "Hello")));
        // zh_TW and zh-CN both reduce to zh, so source and target are treated as the same language
        // and the pair is rejected.
        assertEquals("INVALID_LANGUAGE_PAIR", error("prepare", o("sourceLanguage", "zh_TW").put("targetLanguage", "zh-CN")));
        assertEquals("OFFLINE_STT_LANGUAGE_UNSUPPORTED", error("prepare", o("sourceLanguage", "en").put("targetLanguage", "xx")));
    }

    @Test
    public void downloadsListsAndDeletesModels() throws Exception {
        host.addListener(P, "modelDownloadProgress");
        assertTrue(ok("downloadLanguageModel", o("language", "de").put("wifiOnly", false)).getBoolean("downloaded"));
        // A single download reports progress 0 and then 100 for the same language.
        assertEquals("[{\"language\":\"de\",\"progress\":0}, {\"language\":\"de\",\"progress\":100}]", host.events("modelDownloadProgress").toString());
        // de-AT is reduced to de, so it counts as downloaded.
        assertTrue(ok("isLanguageDownloaded", o("language", "de-AT")).getBoolean("downloaded"));
        assertEquals("[\"de\"]", ok("getDownloadedLanguageModels", null).getString("languages"));
        assertTrue(ok("deleteLanguageModel", o("language", "de")).getBoolean("deleted"));
        assertTrue(!ok("isLanguageDownloaded", o("language", "de")).getBoolean("downloaded"));
        assertEquals("[]", ok("getDownloadedLanguageModels", null).getString("languages"));
        for (String method : new String[] {"downloadLanguageModel", "isLanguageDownloaded", "deleteLanguageModel"}) {
            // pt is not in the supported list, so all three model calls reject it with the same
            // error.
            assertEquals("OFFLINE_STT_LANGUAGE_UNSUPPORTED", error(method, o("language", "pt")));
        }
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call(P, method, options);
        // The reply text is the assertion message, so a failed call shows its error in the test
        // output.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call(P, method, options);
        assertTrue(reply.toString(), !reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private static JSONObject o(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }
}
