// native-lib's extractors for AudioExtractor: decode the first audio stream of a file to 16-bit
// samples, one or two stereo tracks, handed to consumeDataFromNative block by block.
#include "native-lib.h"

#include <algorithm>
#include <atomic>
#include <map>
#include <memory>
#include <mutex>
#include <vector>

extern "C" {
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
}

namespace {

jclass gIOException;
jmethodID gConsumeData;

struct Extractor {
    std::mutex lock;                   // guards the demuxer and decoder (decode vs seek)
    AVFormatContext *fmt = nullptr;
    AVCodecContext *dec = nullptr;
    SwrContext *swr = nullptr;
    AVFrame *frame = nullptr;
    AVPacket *pkt = nullptr;
    int stream = -1, channels = 0, tracks = 0, rate = 0, bitRate = 0;
    int64_t durationSamples = 0;
    long durationMs = 0;
    int64_t next = 0;                  // sample position of the next decoded sample
    int64_t skipTo = 0;                // samples before this (the seek target) are dropped
    std::atomic<int> generation{0};    // counts seeks, so blocks decoded before one are dropped
    std::atomic<int> endMs{0}, positionMs{0};
    std::atomic<bool> decoding{false}, stopped{true};

    ~Extractor() {
        swr_free(&swr);
        avcodec_free_context(&dec);
        avformat_close_input(&fmt);
        av_frame_free(&frame);
        av_packet_free(&pkt);
    }
};

std::mutex gTableLock;
std::map<int, std::shared_ptr<Extractor>> gExtractors;
int gNextHandle = 1;

std::shared_ptr<Extractor> find(int handle) {
    std::lock_guard<std::mutex> g(gTableLock);
    auto it = gExtractors.find(handle);
    return it == gExtractors.end() ? nullptr : it->second;
}

// Decodes the next block into out (16-bit, all channels interleaved) and sets from to its first
// sample's position; returns its frame count, 0 for nothing yet, -1 at the end. Caller holds lock.
int decodeBlock(Extractor *x, std::vector<int16_t> &out, int64_t &from) {
    while (true) {
        int r = avcodec_receive_frame(x->dec, x->frame);
        if (r == AVERROR(EAGAIN)) {
            r = av_read_frame(x->fmt, x->pkt);
            if (r < 0) {
                avcodec_send_packet(x->dec, nullptr);   // end of file: drain the decoder
            } else {
                if (x->pkt->stream_index == x->stream) avcodec_send_packet(x->dec, x->pkt);
                av_packet_unref(x->pkt);
            }
            continue;
        }
        if (r < 0) return -1;
        AVStream *st = x->fmt->streams[x->stream];
        if (x->frame->best_effort_timestamp != AV_NOPTS_VALUE) {
            x->next = av_rescale_q(x->frame->best_effort_timestamp, st->time_base, AVRational{1, x->rate});
        }
        from = x->next;
        int n = x->frame->nb_samples;
        x->next += n;
        out.resize((size_t)n * x->channels);
        uint8_t *dst = reinterpret_cast<uint8_t *>(out.data());
        n = swr_convert(x->swr, &dst, n, const_cast<const uint8_t **>(x->frame->extended_data), n);
        if (n <= 0) return 0;
        // Decoding stops at the end time, or at the stream's duration (AAC decodes its padding too).
        int64_t end = x->durationSamples;
        if (x->endMs > 0 && x->endMs < x->durationMs) end = (int64_t)x->endMs * x->rate / 1000;
        if (from >= end) return -1;
        if (from + n > end) n = (int)(end - from);
        int skip = x->skipTo > from ? (int)std::min<int64_t>(n, x->skipTo - from) : 0;
        if (skip == n) return 0;
        out.erase(out.begin(), out.begin() + (size_t)skip * x->channels);
        from += skip;
        return n - skip;
    }
}

} // namespace

void extractorOnLoad(JNIEnv *env) {
    gIOException = (jclass)env->NewGlobalRef(env->FindClass("java/io/IOException"));
    jclass cls = env->FindClass("fm/evermix/audioutils/AudioExtractor");
    gConsumeData = env->GetMethodID(cls, "consumeDataFromNative", "(I[SI)V");
    env->DeleteLocalRef(cls);
}

extern "C" {

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_getExtractorJni(JNIEnv *env, jobject, jstring path,
        jstring) {
    const char *p = env->GetStringUTFChars(path, nullptr);
    std::string file(p);
    env->ReleaseStringUTFChars(path, p);
    auto x = std::make_shared<Extractor>();
    const AVCodec *codec = nullptr;
    if (avformat_open_input(&x->fmt, file.c_str(), nullptr, nullptr) < 0
            || avformat_find_stream_info(x->fmt, nullptr) < 0
            || (x->stream = av_find_best_stream(x->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0) {
        env->ThrowNew(gIOException, ("Unable to read audio from " + file).c_str());
        return -1;
    }
    AVStream *st = x->fmt->streams[x->stream];
    x->dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(x->dec, st->codecpar);
    x->channels = x->dec->ch_layout.nb_channels;
    x->rate = x->dec->sample_rate;
    if (avcodec_open2(x->dec, codec, nullptr) < 0
            || swr_alloc_set_opts2(&x->swr, &x->dec->ch_layout, AV_SAMPLE_FMT_S16, x->rate,
                    &x->dec->ch_layout, x->dec->sample_fmt, x->rate, 0, nullptr) < 0
            || swr_init(x->swr) < 0) {
        env->ThrowNew(gIOException, ("Unable to decode audio from " + file).c_str());
        return -1;
    }
    // 4 channels are two stereo tracks (1-2 and 3-4); 1 or 2 channels are one track.
    x->tracks = x->channels == 4 ? 2 : 1;
    x->bitRate = st->codecpar->bit_rate > 0 ? st->codecpar->bit_rate : x->fmt->bit_rate;
    x->durationSamples = st->duration != AV_NOPTS_VALUE
            ? av_rescale_q(st->duration, st->time_base, AVRational{1, x->rate})
            : av_rescale_q(x->fmt->duration, AV_TIME_BASE_Q, AVRational{1, x->rate});
    x->durationMs = x->durationSamples * 1000 / x->rate;
    x->frame = av_frame_alloc();
    x->pkt = av_packet_alloc();
    std::lock_guard<std::mutex> g(gTableLock);
    gExtractors[gNextHandle] = x;
    return gNextHandle++;
}

JNIEXPORT void JNICALL Java_fm_evermix_audioutils_AudioExtractor_closeExtractorJni(JNIEnv *, jobject, jint h) {
    std::lock_guard<std::mutex> g(gTableLock);
    gExtractors.erase(h);
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_getSampleRateJni(JNIEnv *, jobject, jint h, jint) {
    auto x = find(h);
    return x ? x->rate : 0;
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_getChannelCountJni(JNIEnv *, jobject, jint h, jint) {
    auto x = find(h);
    return x ? x->channels / x->tracks : 0;
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_getBitRateJni(JNIEnv *, jobject, jint h, jint) {
    auto x = find(h);
    return x ? x->bitRate : 0;
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_getTrackCountJni(JNIEnv *, jobject, jint h) {
    auto x = find(h);
    return x ? x->tracks : 0;
}

JNIEXPORT jlong JNICALL Java_fm_evermix_audioutils_AudioExtractor_getDurationJni(JNIEnv *, jobject, jint h) {
    auto x = find(h);
    return x ? x->durationMs : 0;
}

// Runs on a Java thread and blocks: hands each block of each track to consumeDataFromNative from
// the current position, then a length of 0 to each track at the end.
JNIEXPORT void JNICALL Java_fm_evermix_audioutils_AudioExtractor_startExtractorJni(JNIEnv *env, jobject thiz, jint h) {
    auto x = find(h);
    if (!x) return;
    x->stopped = false;
    x->decoding = true;
    std::vector<int16_t> out;
    int perTrack = x->channels / x->tracks;
    bool atEnd = false;
    while (x->decoding) {
        int64_t from = 0;
        int n, generation;
        {
            std::lock_guard<std::mutex> g(x->lock);
            generation = x->generation;
            n = decodeBlock(x.get(), out, from);
        }
        if (n < 0) {
            atEnd = true;
            break;
        }
        for (int t = 0; t < x->tracks && n > 0 && x->decoding && generation == x->generation; t++) {
            x->positionMs = (int)(from * 1000 / x->rate);
            int length = n * perTrack;
            jshortArray data = env->NewShortArray(length);
            jshort *d = env->GetShortArrayElements(data, nullptr);
            for (int i = 0; i < n; i++) {
                for (int c = 0; c < perTrack; c++) d[i * perTrack + c] = out[(size_t)i * x->channels + t * perTrack + c];
            }
            env->ReleaseShortArrayElements(data, d, 0);
            env->CallVoidMethod(thiz, gConsumeData, t, data, length);
            env->DeleteLocalRef(data);
        }
    }
    if (atEnd) {
        for (int t = 0; t < x->tracks; t++) env->CallVoidMethod(thiz, gConsumeData, t, nullptr, 0);
        x->positionMs = -1;
    }
    x->stopped = true;
}

JNIEXPORT jboolean JNICALL Java_fm_evermix_audioutils_AudioExtractor_isStoppedJni(JNIEnv *, jobject, jint h) {
    auto x = find(h);
    return !x || x->stopped;
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_setDecodingJni(JNIEnv *, jobject, jint h,
        jboolean enable) {
    auto x = find(h);
    if (!x) return -1;
    x->decoding = enable;
    return 0;
}

// Seeks one decoder frame early (AAC's first frame after a seek is wrong) and drops what comes
// before the target; may come while decoding.
JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_seekToJni(JNIEnv *, jobject, jint h, jint ms) {
    auto x = find(h);
    if (!x) return -1;
    std::lock_guard<std::mutex> g(x->lock);
    AVStream *st = x->fmt->streams[x->stream];
    int64_t target = (int64_t)ms * x->rate / 1000;
    int64_t early = target - x->dec->frame_size;
    int r = av_seek_frame(x->fmt, x->stream, av_rescale_q(early, AVRational{1, x->rate}, st->time_base),
            AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(x->dec);
    x->next = early;
    x->skipTo = target;
    x->generation++;
    x->positionMs = ms;
    return r;
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioExtractor_getSampleTimeJni(JNIEnv *, jobject, jint h) {
    auto x = find(h);
    return x ? x->positionMs.load() : -1;
}

JNIEXPORT void JNICALL Java_fm_evermix_audioutils_AudioExtractor_setStartAndEndTimeJni(JNIEnv *, jobject, jint h,
        jint, jint endTime) {
    // The start is where AudioExtractor seeks to; decoding stops at the end.
    auto x = find(h);
    if (x) x->endMs = endTime;
}

}
