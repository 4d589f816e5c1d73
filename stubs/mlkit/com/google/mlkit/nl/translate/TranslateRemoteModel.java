// Stand-in for ML Kit written for this project: names the translation model of one language.
// Models are equal when their languages are.
package com.google.mlkit.nl.translate;

import com.google.mlkit.common.model.RemoteModel;

public class TranslateRemoteModel extends RemoteModel {
  private final String language;

  private TranslateRemoteModel(String language) {
    this.language = language;
  }

  public String getLanguage() {
    return language;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof TranslateRemoteModel
        && language.equals(((TranslateRemoteModel) other).language);
  }

  @Override
  public int hashCode() {
    return language.hashCode();
  }

  public static class Builder {
    private final String language;

    public Builder(String language) {
      this.language = language;
    }

    public TranslateRemoteModel build() {
      return new TranslateRemoteModel(language);
    }
  }
}
