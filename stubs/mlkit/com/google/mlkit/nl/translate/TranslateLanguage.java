// Stand-in for ML Kit written for this project: the languages of the stand-in's word list
// (words.tsv), in the order of its columns.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TranslateLanguage {
  private static final List<String> ALL = Arrays.asList("en", "fr", "de", "es", "zh");

  public static List<String> getAllLanguages() {
    return ALL;
  }

  // For example, "en-us" gives "en" and "pt-br" gives null.
  public static String fromLanguageTag(String tag) {
    String language = Locale.forLanguageTag(tag).getLanguage();
    return ALL.contains(language) ? language : null;
  }
}
