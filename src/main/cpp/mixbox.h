// The mixbox as UsbRecorder's engine sees it: opened on the USB connection, read at its own pace.
#pragma once

struct Mixbox;

Mixbox *mixboxOpen(int fd, const unsigned char *descriptors, int descriptorLength, int channelCount, int sampleRate);
// Blocks until frameCount frames have come from the device and fills them in as interleaved
// 16-bit samples; returns the frames read, 0 or less once the device is closed.
int mixboxRead(Mixbox *box, short *frames, int frameCount);
void mixboxClose(Mixbox *box);
