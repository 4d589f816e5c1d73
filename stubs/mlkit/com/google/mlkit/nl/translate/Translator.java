// Stand-in for ML Kit written for this project. It is no translation engine: it maps each word
// (a run of letters) through the small word list words.tsv and keeps unknown words, punctuation
// and spacing as they are. A word starting with a capital gives a capitalized word.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Translator {
  private static final Pattern WORD = Pattern.compile("\\p{L}+");
  // One row per word, one tab-separated column per language of TranslateLanguage.getAllLanguages.
  private static final List<String[]> ROWS = readWords();
  private final int source;
  private final int target;
  private final String[] languages;

  Translator(TranslatorOptions options) {
    languages = new String[] {options.source, options.target};
    source = TranslateLanguage.getAllLanguages().indexOf(options.source);
    target = TranslateLanguage.getAllLanguages().indexOf(options.target);
  }

  public Task<String> translate(String text) {
    for (String language : languages) {
      TranslateRemoteModel model = new TranslateRemoteModel.Builder(language).build();
      if (!RemoteModelManager.getInstance().isModelDownloaded(model).getResult()) {
        return Tasks.forException(
            new IllegalStateException("Translation model not downloaded: " + language));
      }
    }
    return Tasks.forResult(
        WORD.matcher(text).replaceAll(match -> Matcher.quoteReplacement(word(match.group()))));
  }

  // The stand-in holds nothing to release.
  public void close() {}

  private String word(String word) {
    for (String[] row : ROWS) {
      if (!row[source].equalsIgnoreCase(word)) continue;
      String translated = row[target];
      if (!Character.isUpperCase(word.charAt(0))) return translated;
      return translated.substring(0, 1).toUpperCase() + translated.substring(1);
    }
    return word;
  }

  private static List<String[]> readWords() {
    List<String[]> rows = new ArrayList<>();
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                Translator.class.getResourceAsStream("words.tsv"), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        if (!line.startsWith("#")) rows.add(line.split("\t"));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return rows;
  }
}
