// Stand-in for the USB mixbox's audio input as the engine reads it through the USB connection (the
// device and its USB audio stream are not here): a sine on each channel pair (441 Hz on 1-2, 882 Hz
// on 3-4, ...) at a different level per channel, delivered at the device's pace from its opening.
#include "mixbox.h"

#include <chrono>
#include <cmath>
#include <thread>

namespace {

// Peak level of each channel, repeating every four channels: about -9, -15, -21 and -27 dB power.
const double kLevels[] = {0.5, 0.25, 0.125, 0.0625};

}  // namespace

struct Mixbox {
    int channelCount;
    int sampleRate;
    long long frames;
    std::chrono::steady_clock::time_point opened;
};

Mixbox *mixboxOpen(int, const unsigned char *, int, int channelCount, int sampleRate) {
    return new Mixbox{channelCount, sampleRate, 0, std::chrono::steady_clock::now()};
}

int mixboxRead(Mixbox *box, short *frames, int frameCount) {
    std::this_thread::sleep_until(box->opened + std::chrono::microseconds((box->frames + frameCount) * 1000000 / box->sampleRate));
    for (int f = 0; f < frameCount; f++) {
        double t = (double) (box->frames + f) / box->sampleRate;
        for (int c = 0; c < box->channelCount; c++) {
            double sine = std::sin(2 * M_PI * 441 * (c / 2 + 1) * t);
            frames[f * box->channelCount + c] = (short) std::lrint(32767 * kLevels[c % 4] * sine);
        }
    }
    box->frames += frameCount;
    return frameCount;
}

void mixboxClose(Mixbox *box) {
    delete box;
}
