// Stand-in for ML Kit written for this project.
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {
  public static LanguageIdentifier getClient() {
    return new LanguageIdentifier();
  }
}
