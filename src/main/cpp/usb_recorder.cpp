// native-lib's engine for UsbRecorder: started on the mixbox, it reads the device's frames on its
// own thread at the device's pace, computes each channel's power while levels are on, writes the
// frames to the recordings (the shared writers) and hands 16-bit PCM to the stream handler.
#include "native-lib.h"
#include "mixbox.h"

#include <atomic>
#include <cmath>
#include <mutex>
#include <thread>
#include <vector>

namespace {

const int kBlockFrames = 1024;       // frames read at once: 4096 bytes of streamed stereo
const double kSilence = -160;        // power in dB of a silent channel

JavaVM *gVm;
jmethodID gHandleAudio;              // AudioEngineStreamHandler.handleAudioFromNative

// The engine may still run at exit: its thread and what it uses are never destroyed.
std::mutex gEngineLock;              // serialises starting and stopping the engine
std::thread *gThread;
std::atomic<bool> gRunning(false), gStarted(false), gLevels(false);

std::mutex gLock;                    // guards the session state below
Mixbox *gBox;
int gChannels, gRate;
std::vector<double> &gPower = *new std::vector<double>;
std::vector<std::string> &gRecordings = *new std::vector<std::string>;
int gStreamChannels;                 // channels streamed, 0 when not streaming
jobject gStreamHandler;
long long gSessionFrames;

void startSession() {
    if (gRecordings.empty() && gStreamChannels == 0) gSessionFrames = 0;
}

void endSession() {
    for (const std::string &path : gRecordings) writerClose(path);
    gRecordings.clear();
    gStreamChannels = 0;
}

void engineLoop(Mixbox *box, int channels) {
    JNIEnv *env;
    gVm->AttachCurrentThreadAsDaemon(reinterpret_cast<void **>(&env), nullptr);
    std::vector<short> frames(kBlockFrames * channels);
    std::vector<float> samples(frames.size());
    std::vector<jbyte> pcm;
    while (gRunning) {
        int n = mixboxRead(box, frames.data(), kBlockFrames);
        if (n <= 0) break;
        std::lock_guard<std::mutex> lock(gLock);
        if (gLevels) {
            for (int c = 0; c < channels; c++) {
                double sum = 0;
                for (int f = 0; f < n; f++) {
                    double x = frames[f * channels + c] / 32768.0;
                    sum += x * x;
                }
                gPower[c] = sum > 0 ? 10 * std::log10(sum / n) : kSilence;
            }
        }
        if (gRecordings.empty() && gStreamChannels == 0) continue;
        gSessionFrames += n;
        for (int i = 0; i < n * channels; i++) samples[i] = frames[i] / 32768.0f;
        for (const std::string &path : gRecordings) writerWrite(path, samples.data(), n * channels);
        if (gStreamChannels > 0 && gStreamHandler != nullptr) {
            // the first gStreamChannels channels of each frame, 16-bit little-endian
            int size = n * gStreamChannels * 2;
            pcm.resize(size);
            for (int f = 0; f < n; f++) {
                for (int c = 0; c < gStreamChannels; c++) {
                    short s = frames[f * channels + c];
                    pcm[(f * gStreamChannels + c) * 2] = (jbyte) (s & 0xff);
                    pcm[(f * gStreamChannels + c) * 2 + 1] = (jbyte) ((s >> 8) & 0xff);
                }
            }
            jbyteArray buffer = env->NewByteArray(size);
            env->SetByteArrayRegion(buffer, 0, size, pcm.data());
            env->CallIntMethod(gStreamHandler, gHandleAudio, buffer, size);
            if (env->ExceptionCheck()) {
                env->ExceptionDescribe();
                env->ExceptionClear();
            }
            env->DeleteLocalRef(buffer);
        }
    }
    gStarted = false;
    gVm->DetachCurrentThread();
}

// Ends the thread, the session and the device; the caller holds gEngineLock.
void stopEngineLocked() {
    gRunning = false;
    if (gThread != nullptr) {
        gThread->join();
        delete gThread;
        gThread = nullptr;
    }
    gStarted = false;
    std::lock_guard<std::mutex> lock(gLock);
    endSession();
    if (gBox != nullptr) mixboxClose(gBox);
    gBox = nullptr;
}

}  // namespace

void recorderOnLoad(JavaVM *vm, JNIEnv *env) {
    gVm = vm;
    jclass handler = env->FindClass("fm/evermix/audio_capture/AudioEngineStreamHandler");
    gHandleAudio = env->GetMethodID(handler, "handleAudioFromNative", "([BI)I");
    env->DeleteLocalRef(handler);
}

extern "C" {

JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_startEngine(JNIEnv *env, jobject, jint nOutputChannels, jint nSampleRate, jint, jint nDeviceFd, jstring, jbyteArray rawDescriptors, jint rawDescriptorLength) {
    std::lock_guard<std::mutex> engineLock(gEngineLock);
    stopEngineLocked();
    std::vector<unsigned char> descriptors(rawDescriptorLength);
    env->GetByteArrayRegion(rawDescriptors, 0, rawDescriptorLength, reinterpret_cast<jbyte *>(descriptors.data()));
    Mixbox *box = mixboxOpen(nDeviceFd, descriptors.data(), rawDescriptorLength, nOutputChannels, nSampleRate);
    if (box == nullptr) return;
    {
        std::lock_guard<std::mutex> lock(gLock);
        gBox = box;
        gChannels = nOutputChannels;
        gRate = nSampleRate;
        gPower.assign(nOutputChannels, kSilence);
    }
    gRunning = true;
    gStarted = true;
    gThread = new std::thread(engineLoop, box, (int) nOutputChannels);
}

// Without force the engine keeps running while it records or streams.
JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_stopEngine(JNIEnv *, jobject, jboolean force) {
    std::lock_guard<std::mutex> engineLock(gEngineLock);
    {
        std::lock_guard<std::mutex> lock(gLock);
        if (!force && (!gRecordings.empty() || gStreamChannels > 0)) return;
    }
    stopEngineLocked();
}

JNIEXPORT jboolean JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_engineIsStarted(JNIEnv *, jobject) {
    return gStarted;
}

JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_startComputingAudioLevels(JNIEnv *, jobject) {
    gLevels = true;
}

JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_stopComputingAudioLevels(JNIEnv *, jobject) {
    gLevels = false;
    std::lock_guard<std::mutex> lock(gLock);
    gPower.assign(gPower.size(), kSilence);
}

JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_stopConsuming(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(gLock);
    endSession();
}

// Seconds of frames recorded or streamed since the session started.
JNIEXPORT jdouble JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_getTheSessionTime(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(gLock);
    return gRate > 0 ? (double) gSessionFrames / gRate : 0;
}

// dB relative to full scale: a full-scale sine gives about -3, silence -160.
JNIEXPORT jdouble JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_getChannelPower(JNIEnv *, jobject, jint nChannel) {
    std::lock_guard<std::mutex> lock(gLock);
    return nChannel >= 0 && nChannel < (int) gPower.size() ? gPower[nChannel] : kSilence;
}

JNIEXPORT jboolean JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_getIsRecording(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(gLock);
    return !gRecordings.empty();
}

JNIEXPORT jboolean JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_getIsStreaming(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(gLock);
    return gStreamChannels > 0;
}

// Adds a recording of every channel to the session; the format (UsbRecorder's constants, the same
// as the writer's) carries the bit rate, so quality is not used.
JNIEXPORT jboolean JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_setRecording(JNIEnv *env, jobject, jstring xFileName, jint nRecordingFormat, jint) {
    const char *chars = env->GetStringUTFChars(xFileName, nullptr);
    std::string path(chars);
    env->ReleaseStringUTFChars(xFileName, chars);
    std::lock_guard<std::mutex> lock(gLock);
    if (!writerOpen(path, nRecordingFormat, gChannels, gRate)) return false;
    startSession();
    gRecordings.push_back(path);
    return true;
}

// config is the number of channels streamed, from the first.
JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_setStreaming(JNIEnv *, jobject, jint config) {
    std::lock_guard<std::mutex> lock(gLock);
    startSession();
    gStreamChannels = config;
}

JNIEXPORT void JNICALL Java_fm_evermix_audio_1capture_UsbRecorder_setStreamHandler(JNIEnv *env, jobject, jobject streamHandler) {
    std::lock_guard<std::mutex> lock(gLock);
    if (gStreamHandler != nullptr) env->DeleteGlobalRef(gStreamHandler);
    gStreamHandler = streamHandler != nullptr ? env->NewGlobalRef(streamHandler) : nullptr;
}

}  // extern "C"
