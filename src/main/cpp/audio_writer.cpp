// native-lib's writers: WAV (16-bit PCM) or M4A (AAC) files from interleaved floats, keyed by path,
// for AudioWriter and the UsbRecorder's recording.
#include "native-lib.h"

#include <map>
#include <memory>
#include <mutex>

extern "C" {
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
}

namespace {

struct Writer {
    std::mutex lock;                   // one thread at a time in the file (write vs close)
    AVFormatContext *fmt = nullptr;    // null once closed
    AVCodecContext *enc = nullptr;
    AVStream *stream = nullptr;
    AVFrame *frame = nullptr;          // fills up to frameSize frames before encoding
    AVPacket *pkt = nullptr;
    int channels = 0, frameSize = 0, filled = 0;
    int64_t pts = 0;

    ~Writer() {
        if (fmt && fmt->pb) avio_closep(&fmt->pb);
        avformat_free_context(fmt);
        avcodec_free_context(&enc);
        av_frame_free(&frame);
        av_packet_free(&pkt);
    }
};

std::mutex gWritersLock;
std::map<std::string, std::shared_ptr<Writer>> gWriters;

std::shared_ptr<Writer> findWriter(const std::string &path) {
    std::lock_guard<std::mutex> g(gWritersLock);
    auto it = gWriters.find(path);
    return it == gWriters.end() ? nullptr : it->second;
}

// Sends the frame (null to drain) and writes the packets that come out.
int encode(Writer *w, AVFrame *frame) {
    int r = avcodec_send_frame(w->enc, frame);
    while (r >= 0) {
        r = avcodec_receive_packet(w->enc, w->pkt);
        if (r == AVERROR(EAGAIN) || r == AVERROR_EOF) return 0;
        if (r < 0) break;
        av_packet_rescale_ts(w->pkt, w->enc->time_base, w->stream->time_base);
        w->pkt->stream_index = 0;
        r = av_interleaved_write_frame(w->fmt, w->pkt);
    }
    return r;
}

int sendFilled(Writer *w) {
    w->frame->nb_samples = w->filled;
    w->frame->pts = w->pts;
    w->pts += w->filled;
    w->filled = 0;
    return encode(w, w->frame);
}

} // namespace

bool writerOpen(const std::string &path, int format, int channelCount, int sampleRate) {
    auto w = std::make_shared<Writer>();
    bool wav = format == 0;
    const AVCodec *codec = avcodec_find_encoder(wav ? AV_CODEC_ID_PCM_S16LE : AV_CODEC_ID_AAC);
    if (avformat_alloc_output_context2(&w->fmt, nullptr, wav ? "wav" : "ipod", path.c_str()) < 0 || !codec) {
        return false;
    }
    w->enc = avcodec_alloc_context3(codec);
    w->enc->sample_fmt = wav ? AV_SAMPLE_FMT_S16 : AV_SAMPLE_FMT_FLTP;
    w->enc->sample_rate = sampleRate;
    av_channel_layout_default(&w->enc->ch_layout, channelCount);
    w->enc->bit_rate = wav ? 0 : (format == 1 ? 320000 : 192000);
    w->enc->time_base = AVRational{1, sampleRate};
    if (w->fmt->oformat->flags & AVFMT_GLOBALHEADER) w->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    w->stream = avformat_new_stream(w->fmt, nullptr);
    w->frame = av_frame_alloc();
    w->pkt = av_packet_alloc();
    w->channels = channelCount;
    if (avcodec_open2(w->enc, codec, nullptr) < 0
            || avcodec_parameters_from_context(w->stream->codecpar, w->enc) < 0
            || avio_open(&w->fmt->pb, path.c_str(), AVIO_FLAG_WRITE) < 0
            || avformat_write_header(w->fmt, nullptr) < 0) {
        return false;
    }
    // The AAC encoder takes frames of exactly frame_size samples (a short last one is accepted).
    w->frameSize = w->enc->frame_size > 0 ? w->enc->frame_size : 1024;
    w->frame->format = w->enc->sample_fmt;
    w->frame->nb_samples = w->frameSize;
    av_channel_layout_copy(&w->frame->ch_layout, &w->enc->ch_layout);
    if (av_frame_get_buffer(w->frame, 0) < 0) {
        return false;
    }
    std::lock_guard<std::mutex> g(gWritersLock);
    gWriters[path] = w;
    return true;
}

int writerWrite(const std::string &path, const float *samples, int count) {
    auto w = findWriter(path);
    if (!w) return -1;
    std::lock_guard<std::mutex> g(w->lock);
    if (!w->fmt) return -1;
    int frames = count / w->channels;
    for (int i = 0; i < frames; i++) {
        // The encoder may still hold the last frame sent: a new frame starts on a writable buffer.
        if (w->filled == 0) {
            w->frame->nb_samples = w->frameSize;
            if (av_frame_make_writable(w->frame) < 0) return -1;
        }
        for (int c = 0; c < w->channels; c++) {
            float v = samples[i * w->channels + c];
            v = v > 1 ? 1 : (v < -1 ? -1 : v);
            if (w->enc->sample_fmt == AV_SAMPLE_FMT_S16) {
                reinterpret_cast<int16_t *>(w->frame->data[0])[w->filled * w->channels + c] = (int16_t)(v * 32767);
            } else {
                reinterpret_cast<float *>(w->frame->extended_data[c])[w->filled] = v;
            }
        }
        if (++w->filled == w->frameSize && sendFilled(w.get()) < 0) return -1;
    }
    return count;
}

void writerClose(const std::string &path) {
    std::shared_ptr<Writer> w;
    {
        std::lock_guard<std::mutex> g(gWritersLock);
        auto it = gWriters.find(path);
        if (it == gWriters.end()) return;
        w = it->second;
        gWriters.erase(it);
    }
    std::lock_guard<std::mutex> g(w->lock);
    if (!w->fmt) return;
    if (w->filled > 0) sendFilled(w.get());
    encode(w.get(), nullptr);
    av_write_trailer(w->fmt);
    avio_closep(&w->fmt->pb);
    avformat_free_context(w->fmt);
    w->fmt = nullptr;
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_fm_evermix_audioutils_AudioWriter_setWriting(JNIEnv *env, jobject, jstring path,
        jint, jint format, jint channelCount, jint sampleRate) {
    const char *p = env->GetStringUTFChars(path, nullptr);
    bool ok = writerOpen(p, format, channelCount, sampleRate);
    env->ReleaseStringUTFChars(path, p);
    return ok;
}

JNIEXPORT jint JNICALL Java_fm_evermix_audioutils_AudioWriter_writeFrames(JNIEnv *env, jobject, jstring path,
        jfloatArray data, jint count) {
    const char *p = env->GetStringUTFChars(path, nullptr);
    std::string key(p);
    env->ReleaseStringUTFChars(path, p);
    jfloat *samples = env->GetFloatArrayElements(data, nullptr);
    int r = writerWrite(key, samples, count);
    env->ReleaseFloatArrayElements(data, samples, JNI_ABORT);
    return r;
}

JNIEXPORT void JNICALL Java_fm_evermix_audioutils_AudioWriter_stopWriting(JNIEnv *env, jobject, jstring path) {
    const char *p = env->GetStringUTFChars(path, nullptr);
    writerClose(p);
    env->ReleaseStringUTFChars(path, p);
}

}
