// Stand-in for ML Kit written for this project: the base of the models RemoteModelManager keeps.
package com.google.mlkit.common.model;

public abstract class RemoteModel {}
