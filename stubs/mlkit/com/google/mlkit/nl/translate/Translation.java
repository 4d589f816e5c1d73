// Stand-in for ML Kit written for this project.
package com.google.mlkit.nl.translate;

public class Translation {
  public static Translator getClient(TranslatorOptions options) {
    return new Translator(options);
  }
}
