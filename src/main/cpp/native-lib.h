// native-lib: what the parts of the project's JNI library share.
#pragma once

#include <jni.h>
#include <string>

// Each part looks up its Java classes and method ids here, on the loading Java thread.
void extractorOnLoad(JNIEnv *env);
void recorderOnLoad(JavaVM *vm, JNIEnv *env);

// Writers keyed by output path, shared by AudioWriter and the UsbRecorder's recording.
// Format 0 is WAV (16-bit PCM), 1 is M4A (AAC) at 320000 b/s, 2 is M4A at 192000 b/s.
// Returns false when the file can't be written.
bool writerOpen(const std::string &path, int format, int channelCount, int sampleRate);
// Takes count interleaved floats in -1..1; returns the count taken, negative on an error.
int writerWrite(const std::string &path, const float *samples, int count);
// Finishes the file and forgets the writer.
void writerClose(const std::string &path);
