// JNI side of com.melrovia.app.WhisperNative over whisper.cpp.
#include <jni.h>

#include <atomic>
#include <string>

#include "whisper.h"

namespace {

struct Session {
    whisper_context *ctx;
    std::atomic<bool> cancelled{false};
};

void quiet(ggml_log_level, const char *, void *) {}

bool aborted(void *data) {
    return static_cast<Session *>(data)->cancelled.load();
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_melrovia_app_WhisperNative_nativeLibraryLoaded(JNIEnv *, jclass) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_melrovia_app_WhisperNative_nativeInit(JNIEnv *env, jclass, jstring modelPath) {
    if (modelPath == nullptr) return 0;
    whisper_log_set(quiet, nullptr);
    const char *path = env->GetStringUTFChars(modelPath, nullptr);
    whisper_context *ctx = nullptr;
    try {
        ctx = whisper_init_from_file_with_params(path, whisper_context_default_params());
    } catch (...) {
        ctx = nullptr;
    }
    env->ReleaseStringUTFChars(modelPath, path);
    if (ctx == nullptr) return 0;
    return reinterpret_cast<jlong>(new Session{ctx});
}

JNIEXPORT jstring JNICALL Java_com_melrovia_app_WhisperNative_nativeTranscribe(
        JNIEnv *env, jclass, jlong context, jfloatArray samples, jstring language, jint maxThreads) {
    Session *session = reinterpret_cast<Session *>(context);
    if (session == nullptr || samples == nullptr) return nullptr;
    jsize count = env->GetArrayLength(samples);
    // whisper_full misreads buffers this short (about 0.1 s of 16 kHz audio).
    if (count < 1600) return env->NewStringUTF("");

    std::string lang = "auto";
    if (language != nullptr) {
        const char *chars = env->GetStringUTFChars(language, nullptr);
        std::string given(chars);
        env->ReleaseStringUTFChars(language, chars);
        given = given.substr(0, given.find_first_of("-_"));
        if (whisper_lang_id(given.c_str()) >= 0) lang = given;
    }

    whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    params.n_threads = maxThreads > 0 ? maxThreads : 1;
    params.language = lang.c_str();
    params.no_timestamps = true;
    params.print_progress = false;
    params.print_realtime = false;
    params.print_timestamps = false;
    params.abort_callback = aborted;
    params.abort_callback_user_data = session;
    session->cancelled.store(false);

    std::string text;
    jfloat *pcm = env->GetFloatArrayElements(samples, nullptr);
    try {
        if (whisper_full(session->ctx, params, pcm, count) == 0) {
            int segments = whisper_full_n_segments(session->ctx);
            for (int i = 0; i < segments; i++) text += whisper_full_get_segment_text(session->ctx, i);
        }
    } catch (...) {
        text.clear();
    }
    env->ReleaseFloatArrayElements(samples, pcm, JNI_ABORT);

    // Built from the UTF-8 bytes: NewStringUTF expects modified UTF-8 and rejects some sequences.
    jbyteArray bytes = env->NewByteArray(static_cast<jsize>(text.size()));
    env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(text.size()), reinterpret_cast<const jbyte *>(text.data()));
    jclass stringClass = env->FindClass("java/lang/String");
    jmethodID ctor = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    return static_cast<jstring>(env->NewObject(stringClass, ctor, bytes, env->NewStringUTF("UTF-8")));
}

JNIEXPORT void JNICALL Java_com_melrovia_app_WhisperNative_nativeCancel(JNIEnv *, jclass, jlong context) {
    Session *session = reinterpret_cast<Session *>(context);
    if (session != nullptr) session->cancelled.store(true);
}

JNIEXPORT void JNICALL Java_com_melrovia_app_WhisperNative_nativeFree(JNIEnv *, jclass, jlong context) {
    Session *session = reinterpret_cast<Session *>(context);
    if (session == nullptr) return;
    whisper_free(session->ctx);
    delete session;
}

JNIEXPORT jstring JNICALL Java_com_melrovia_app_WhisperNative_nativeSystemInfo(JNIEnv *env, jclass) {
    return env->NewStringUTF(whisper_print_system_info());
}

}  // extern "C"
