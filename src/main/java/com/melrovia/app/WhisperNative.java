/*
 * Loads the native Whisper library at most once per process and declares its JNI entry points.
 * isLoaded caches both success and failure, so a failed load is never retried.
 */
package com.melrovia.app;

import android.os.Build;
import android.util.Log;

final class WhisperNative {
    private static final String TAG = "MelroViaWhisper";

    private static volatile boolean attempted = false;
    private static volatile boolean loaded = false;

    private WhisperNative() {}

    static boolean isRuntimeSupported() {
        // Requires API level 26 or higher as well as a loaded library.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isLoaded();
    }

    // Synchronized, so a second caller waits for a load in progress instead of reading "attempted".
    static synchronized boolean isLoaded() {
        if (loaded) return true;
        if (attempted) return false;
        attempted = true;
        try {
            System.loadLibrary("melrovia_whisper");
            // Success also needs the native side to confirm it, not just loadLibrary returning.
            loaded = nativeLibraryLoaded();
            return loaded;
        } catch (Throwable error) {
            Log.w(TAG, "whisper native library unavailable", error);
            loaded = false;
            return false;
        }
    }

    static native boolean nativeLibraryLoaded();

    static native long nativeInit(String modelPath);

    static native String nativeTranscribe(long context, float[] samples, String language, int maxThreads);

    static native void nativeCancel(long context);

    static native void nativeFree(long context);

    static native String nativeSystemInfo();
}
