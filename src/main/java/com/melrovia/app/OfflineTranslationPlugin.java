/*
 * Exposes offline translation to the web layer through ML Kit: language identification, model
 * download, check, listing and deletion, and text translation. Each request normalizes its
 * language codes through normalize and, for pairs, checks them with validPair before any ML Kit
 * work starts. Model work is asynchronous and answers through task listeners, while translations
 * run one at a time on a single worker thread that reuses one cached translator per language pair.
 * prepare and deleteLanguageModel queue translator warm-up or closing on that same worker, so the
 * cached translator only changes between translations. Download progress and completion are also
 * sent to JavaScript as plugin events.
 */
package com.melrovia.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

@CapacitorPlugin(name = "OfflineTranslation")
public class OfflineTranslationPlugin extends Plugin {
  /**
   * A single worker thread handles translate requests one at a time, so translator lookup and each
   * translation keep request order. The cached translator is only swapped or closed on it, so never
   * while it is translating.
   */
  private final ExecutorService serial = Executors.newSingleThreadExecutor();
  /**
   * Created in load and closed in handleOnDestroy, so identifyLanguage needs load to have run
   * first.
   */
  private LanguageIdentifier languageIdentifier;
  /**
   * Together with translatorPair this forms a one-entry cache: a null translator and an empty pair
   * mean nothing is cached. Both fields change only inside the synchronized ensureTranslator and
   * closeTranslator.
   */
  private Translator translator;
  private String translatorPair = "";

  @Override
  public void load() {
    languageIdentifier = LanguageIdentification.getClient();
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject result = new JSObject();
    // Reported as supported without any device or model check; whether models are present is
    // answered by isLanguageDownloaded.
    result.put("supported", true);
    result.put("provider", "google_ml_kit");
    call.resolve(result);
  }

  @PluginMethod
  public void getSupportedLanguages(PluginCall call) {
    JSArray languages = new JSArray();
    // Lists every language ML Kit can translate, downloaded or not.
    for (String language : TranslateLanguage.getAllLanguages()) languages.put(language);
    JSObject result = new JSObject();
    result.put("languages", languages);
    call.resolve(result);
  }

  @PluginMethod
  public void identifyLanguage(PluginCall call) {
    // A missing text becomes an empty string, and whitespace-only text is rejected just like empty
    // text.
    String text = call.getString("text", "").trim();
    if (text.isEmpty()) {
      call.reject("INVALID_TEXT");
      return;
    }
    languageIdentifier
        .identifyLanguage(text)
        .addOnSuccessListener(
            language -> {
              JSObject result = new JSObject();
              // "und" means the language could not be determined
              result.put("language", "und".equals(language) ? null : language);
              call.resolve(result);
            })
        .addOnFailureListener(error -> call.reject("OFFLINE_LANGUAGE_IDENTIFICATION_FAILED", error));
  }

  @PluginMethod
  public void prepare(PluginCall call) {
    // normalize returns null for blank or unsupported codes, and validPair then rejects the call.
    String source = normalize(call.getString("sourceLanguage"));
    String target = normalize(call.getString("targetLanguage"));
    if (!validPair(call, source, target)) return;
    // Without an explicit false, downloads wait for Wi-Fi.
    boolean wifiOnly = call.getBoolean("wifiOnly", true);
    // Only the 0 progress event and the completion events are sent here, with no intermediate or
    // 100 percent progress, unlike downloadLanguageModel.
    notifyModelProgress(source, 0);
    notifyModelProgress(target, 0);
    ensureModels(
        source,
        target,
        wifiOnly,
        () -> {
          // Queued behind any running translation, so the cached translator is not swapped under
          // it. A destroyed plugin has no worker left and caches nothing.
          if (!serial.isShutdown()) serial.execute(() -> ensureTranslator(source, target));
          notifyModelComplete(source);
          notifyModelComplete(target);
          JSObject result = new JSObject();
          result.put("ready", true);
          result.put("sourceLanguage", source);
          result.put("targetLanguage", target);
          // Resolves once both models are downloaded, without waiting for the queued translator
          // warm-up.
          call.resolve(result);
        },
        error -> call.reject("TRANSLATION_MODEL_DOWNLOAD_FAILED", error));
  }

  @PluginMethod
  public void translate(PluginCall call) {
    // The text is translated as given; it is only trimmed for the emptiness check below.
    String text = call.getString("text", "");
    String source = normalize(call.getString("sourceLanguage"));
    String target = normalize(call.getString("targetLanguage"));
    if (!validPair(call, source, target)) return;
    // Checked after validPair, so blank text with an invalid pair is still rejected, while blank
    // text with a valid pair returns "" without touching the worker.
    if (text.trim().isEmpty()) {
      JSObject result = new JSObject();
      result.put("translatedText", "");
      call.resolve(result);
      return;
    }
    // Translator setup and the translation are serialized: the worker waits for each result, so
    // a later request with another pair cannot close the translator while it is translating.
    serial.execute(
        () -> {
          Translator activeTranslator;
          synchronized (OfflineTranslationPlugin.this) {
            activeTranslator = ensureTranslator(source, target);
          }
          Task<String> translation = activeTranslator
              .translate(text)
              .addOnSuccessListener(
                  translatedText -> {
                    JSObject result = new JSObject();
                    result.put("translatedText", translatedText);
                    call.resolve(result);
                  })
              .addOnFailureListener(error -> call.reject("OFFLINE_TRANSLATION_FAILED", error));
          try {
            // Blocks the worker until the translation finishes, which holds back the next queued
            // request. This is allowed here because the worker is not the main thread, where
            // Tasks.await refuses to block.
            Tasks.await(translation);
          } catch (Exception ignored) {
            // The failure listener rejects the call.
          }
        });
  }

  @PluginMethod
  public void downloadLanguageModel(PluginCall call) {
    String language = normalize(call.getString("language"));
    // Only the language code is validated here, not whether a model exists for it.
    if (language == null) {
      call.reject("OFFLINE_STT_LANGUAGE_UNSUPPORTED");
      return;
    }

    boolean wifiOnly = call.getBoolean("wifiOnly", true);
    TranslateRemoteModel model = model(language);
    DownloadConditions.Builder builder = new DownloadConditions.Builder();
    if (wifiOnly) builder.requireWifi();

    // This method sends only 0 and, on success, 100; there are no intermediate percentages.
    notifyModelProgress(language, 0);

    RemoteModelManager.getInstance()
        .download(model, builder.build())
        .addOnSuccessListener(
            unused -> {
              notifyModelProgress(language, 100);
              notifyModelComplete(language);
              JSObject result = new JSObject();
              result.put("downloaded", true);
              result.put("language", language);
              call.resolve(result);
            })
        .addOnFailureListener(error -> call.reject("TRANSLATION_MODEL_DOWNLOAD_FAILED", error));
  }

  @PluginMethod
  public void isLanguageDownloaded(PluginCall call) {
    String language = normalize(call.getString("language"));
    if (language == null) {
      call.reject("OFFLINE_STT_LANGUAGE_UNSUPPORTED");
      return;
    }

    RemoteModelManager.getInstance()
        .isModelDownloaded(model(language))
        .addOnSuccessListener(
            downloaded -> {
              JSObject result = new JSObject();
              result.put("downloaded", downloaded);
              result.put("language", language);
              call.resolve(result);
            })
        .addOnFailureListener(error -> call.reject("TRANSLATION_MODEL_CHECK_FAILED", error));
  }

  @PluginMethod
  public void getDownloadedLanguageModels(PluginCall call) {
    RemoteModelManager.getInstance()
        .getDownloadedModels(TranslateRemoteModel.class)
        .addOnSuccessListener(
            downloadedModels -> {
              JSArray languages = new JSArray();
              for (TranslateRemoteModel model : downloadedModels) {
                // Each entry is the model's language code in the same form that normalize
                // produces.
                languages.put(model.getLanguage());
              }
              JSObject result = new JSObject();
              result.put("languages", languages);
              call.resolve(result);
            })
        .addOnFailureListener(error -> call.reject("TRANSLATION_MODEL_CHECK_FAILED", error));
  }

  @PluginMethod
  public void deleteLanguageModel(PluginCall call) {
    String language = normalize(call.getString("language"));
    if (language == null) {
      call.reject("OFFLINE_STT_LANGUAGE_UNSUPPORTED");
      return;
    }

    RemoteModelManager.getInstance()
        .deleteDownloadedModel(model(language))
        .addOnSuccessListener(
            unused -> {
              // The cached translator is closed whichever model was deleted, once a running
              // translation is done. The next translate rebuilds it for its pair.
              if (!serial.isShutdown()) serial.execute(this::closeTranslator);
              JSObject result = new JSObject();
              result.put("deleted", true);
              call.resolve(result);
            })
        .addOnFailureListener(error -> call.reject("TRANSLATION_MODEL_DELETE_FAILED", error));
  }

  // Downloads the source model first, then the target model.
  private void ensureModels(
      String source,
      String target,
      boolean wifiOnly,
      Runnable onSuccess,
      Consumer<Exception> onFailure) {
    // One conditions object serves both downloads, so the Wi-Fi rule applies to each.
    DownloadConditions.Builder builder = new DownloadConditions.Builder();
    if (wifiOnly) builder.requireWifi();
    DownloadConditions conditions = builder.build();
    RemoteModelManager manager = RemoteModelManager.getInstance();
    manager
        .download(model(source), conditions)
        .continueWithTask(
            task -> {
              // Rethrowing the source failure skips the target download and reaches the failure
              // listener, so onFailure sees the first error.
              if (!task.isSuccessful()) throw task.getException();
              return manager.download(model(target), conditions);
            })
        .addOnSuccessListener(unused -> onSuccess.run())
        .addOnFailureListener(onFailure::accept);
  }

  private synchronized Translator ensureTranslator(String source, String target) {
    // For example, source "en" and target "fr" give the key "en>fr". The same key returns the
    // cached translator, and any other key closes it and builds a new one.
    String pair = source + ">" + target;
    if (translator != null && pair.equals(translatorPair)) return translator;
    // Closing before replacing keeps at most one translator open at a time.
    closeTranslator();
    translator =
        Translation.getClient(
            new TranslatorOptions.Builder()
                .setSourceLanguage(source)
                .setTargetLanguage(target)
                .build());
    translatorPair = pair;
    return translator;
  }

  private synchronized void closeTranslator() {
    if (translator != null) translator.close();
    translator = null;
    // Resets the key so the next ensureTranslator cannot match a closed translator.
    translatorPair = "";
  }

  private boolean validPair(PluginCall call, String source, String target) {
    if (source == null || target == null) {
      call.reject("OFFLINE_STT_LANGUAGE_UNSUPPORTED");
      return false;
    }
    // Compared after normalization, so "zh-TW" and "zh_CN" both become "zh" and are rejected as
    // the same language.
    if (source.equals(target)) {
      call.reject("INVALID_LANGUAGE_PAIR");
      return false;
    }
    return true;
  }

  private TranslateRemoteModel model(String language) {
    return new TranslateRemoteModel.Builder(language).build();
  }

  private String normalize(String language) {
    if (language == null || language.trim().isEmpty()) return null;
    // For example, " ZH_hant " becomes "zh-hant", and the startsWith check then reduces it to
    // "zh". Every Chinese variant maps to one code.
    String normalized = language.trim().toLowerCase().replace('_', '-');
    if (normalized.startsWith("zh")) normalized = "zh";
    // Returns null for tags ML Kit does not support, which callers treat as an unsupported
    // language.
    return TranslateLanguage.fromLanguageTag(normalized);
  }

  private void notifyModelProgress(String language, int progress) {
    JSObject result = new JSObject();
    result.put("language", language);
    result.put("progress", progress);
    notifyListeners("modelDownloadProgress", result);
  }

  private void notifyModelComplete(String language) {
    JSObject result = new JSObject();
    result.put("language", language);
    notifyListeners("modelDownloadComplete", result);
  }

  @Override
  protected void handleOnDestroy() {
    // Runs on teardown. After shutdownNow the worker accepts no more tasks, and prepare and
    // deleteLanguageModel check isShutdown before queuing.
    closeTranslator();
    if (languageIdentifier != null) languageIdentifier.close();
    serial.shutdownNow();
    super.handleOnDestroy();
  }
}
