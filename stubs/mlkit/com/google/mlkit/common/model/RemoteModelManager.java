// Stand-in for ML Kit written for this project. A download only marks the model present; which
// models are present is kept in memory for the life of the process.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteModelManager {
  private static final RemoteModelManager INSTANCE = new RemoteModelManager();
  private final Set<RemoteModel> downloaded = ConcurrentHashMap.newKeySet();

  public static RemoteModelManager getInstance() {
    return INSTANCE;
  }

  public Task<Void> download(RemoteModel model, DownloadConditions conditions) {
    downloaded.add(model);
    return Tasks.forResult(null);
  }

  public Task<Boolean> isModelDownloaded(RemoteModel model) {
    return Tasks.forResult(downloaded.contains(model));
  }

  public <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> type) {
    Set<T> models = new HashSet<>();
    for (RemoteModel model : downloaded) if (type.isInstance(model)) models.add(type.cast(model));
    return Tasks.forResult(models);
  }

  public Task<Void> deleteDownloadedModel(RemoteModel model) {
    downloaded.remove(model);
    return Tasks.forResult(null);
  }
}
