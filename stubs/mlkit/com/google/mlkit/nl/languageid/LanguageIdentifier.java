// Stand-in for ML Kit written for this project. It hands the text on to the optimaize language
// detector, whose built-in profiles are loaded once, on first use. "und" means the detector is
// not confident of any language.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;

public class LanguageIdentifier {
  private static LanguageDetector detector;

  LanguageIdentifier() {}

  public Task<String> identifyLanguage(String text) {
    try {
      return Tasks.forResult(detector().detect(text).transform(l -> l.getLanguage()).or("und"));
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  // The detector holds nothing to release.
  public void close() {}

  private static synchronized LanguageDetector detector() throws IOException {
    if (detector == null) {
      detector =
          LanguageDetectorBuilder.create(NgramExtractors.standard())
              .withProfiles(new LanguageProfileReader().readAllBuiltIn())
              .build();
    }
    return detector;
  }
}
