// Stand-in for ML Kit written for this project. Nothing is fetched, so no condition is kept.
package com.google.mlkit.common.model;

public class DownloadConditions {
  public static class Builder {
    public Builder requireWifi() {
      return this;
    }

    public DownloadConditions build() {
      return new DownloadConditions();
    }
  }
}
