// native-lib: the JNI library that AudioExtractor, AudioWriter and UsbRecorder call.
#include "native-lib.h"

extern "C" {
#include <libavutil/log.h>
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *) {
    JNIEnv *env;
    if (vm->GetEnv(reinterpret_cast<void **>(&env), JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    av_log_set_level(AV_LOG_ERROR);  // FFmpeg's notes would otherwise go to stderr, where a phone has none
    extractorOnLoad(env);
    recorderOnLoad(vm, env);
    return JNI_VERSION_1_6;
}
