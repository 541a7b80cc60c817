/*
 * Streams frames drawn on a surface as video, together with audio from a mixer source, in FLV over
 * RTMP. The constructor builds the video encoder and the FLV muxer, plus the audio source and AAC
 * encoder when audio is on, and stores the profile's frame size, frame rate and capped bit rate.
 * Callers call primeWithStreamUrl first, which prepares the encoder and, for rotations of 90 or
 * 270, puts an off-screen GL thread in front of it, and then start. Encoded frames come back
 * through the encoder callbacks and reach the muxer only while streaming and not paused; RTMP
 * failure and disconnect callbacks call stop and notify the Client or the Dart side.
 */
package fm.evermix.live_streaming;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pedro.encoder.Frame;
import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.audio.GetAacData;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.encoder.video.GetVideoData;
import com.pedro.encoder.video.VideoEncoder;
import com.pedro.rtplibrary.view.OffScreenGlThread;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

import java.nio.ByteBuffer;

public class LiveStreamer implements SurfaceTexture.OnFrameAvailableListener, GetVideoData, GetAacData, ConnectCheckerRtmp, GetMicrophoneData {

    public static final String TAG = "M2mLiveStreamer";

    /**
     * Value is 2,560,000. The constructor caps the profile's bit rate at this: a profile asking
     * for 5,000,000 gets 2,560,000, while one asking for 1,000,000 keeps its own rate.
     */
    public static final int MAX_VIDEO_BIT_RATE = 2560 * 1000;

    public CamcorderProfile mRecordingProfile;
    public Activity mActivity;
    public DartMessenger mEventMessenger;
    public boolean mAudioEnabled;

    public int mOrientationHint;

    public int mVideoFrameWidth;
    public int mVideoFrameHeight;
    public int mVideoFrameRate;
    public int mVideoBitRate;

    /**
     * Set by primeWithStreamUrl for rotations of 90 or 270, and read by getSurface to choose which
     * surface frames must be drawn on.
     */
    public boolean mUseOpenGl;

    public VideoEncoder mVideoEncoder;
    public AudioEncoder mAudioEncoder;
    public AudioFromMixbox mAudioFromMixbox;

    public SrsFlvMuxer mSrsFlvMuxer;

    /**
     * Set true by start and false by stop. It gates the sends to the muxer and pause/resume, and a
     * second stop call does nothing while it is false.
     */
    public boolean mLiveStreaming;
    /**
     * While true, encoded frames are dropped instead of sent, but the encoders keep running; start
     * clears it.
     */
    public boolean mIsPaused;
    public String mStreamUrl;
    /**
     * Set on RTMP connection success and used only to log how many seconds the connection lasted.
     */
    public long mConnectionTime;
    public Client mClient;

    public OffScreenGlThread mOffScreenGlThread;

    /**
     * Input size passed to prepareAudioEncoder.
     */
    public static final int AUDIO_ENCODER_INPUT_SIZE = 4096;

    public interface Client {
        void onConnectionSuccess();

        void onConnectionFailed(String reason);
    }


    /**
     * Audio parts are built only when audioEnabled is true. Without them primeWithStreamUrl
     * returns false, so start and stop, which use them, do nothing.
     */
    public LiveStreamer(CamcorderProfile recordingProfile,
                        boolean audioEnabled,
                        Activity activity,
                        DartMessenger eventMessenger,
                        Client client) {
        mRecordingProfile = recordingProfile;
        mAudioEnabled = audioEnabled;

        mActivity = activity;
        mEventMessenger = eventMessenger;
        mClient = client;

        mVideoEncoder = new VideoEncoder(this);
        mSrsFlvMuxer = new SrsFlvMuxer(this);

        if (mAudioEnabled) {
            mAudioFromMixbox = new AudioFromMixbox(mActivity, mEventMessenger, this);
            mAudioFromMixbox.prepare();
            mAudioFromMixbox.isInitialised();
            setAudioEncoder(recordingProfile.audioCodec);
            mAudioEncoder = new AudioEncoder(this);

            Log.i(TAG, "profile recordingProfile.audioBitRate " + recordingProfile.audioBitRate);
            mAudioEncoder.prepareAudioEncoder(recordingProfile.audioBitRate, mAudioFromMixbox.getSampleRate(), true, AUDIO_ENCODER_INPUT_SIZE);
        }

        setVideoEncoder(recordingProfile.videoCodec);
        // Uses the lower of the profile rate and MAX_VIDEO_BIT_RATE.
        int bitRate = Math.min(recordingProfile.videoBitRate, MAX_VIDEO_BIT_RATE);
        setVideoEncodingBitRate(bitRate);
        setVideoFrameRate(recordingProfile.videoFrameRate);

        setVideoSize(recordingProfile.videoFrameWidth, recordingProfile.videoFrameHeight);

        Log.i(TAG, "using videoBitRate " + bitRate
                + "; profile recordingProfile.videoBitRate " + recordingProfile.videoBitRate
                + " videoFrameRate " + recordingProfile.videoFrameRate
                + " recordingProfile.videoFrameWidth " + recordingProfile.videoFrameWidth
                + " recordingProfile.videoFrameHeight " + recordingProfile.videoFrameHeight

        );

        mLiveStreaming = false;

        // The GL thread is created here for every instance, but it is initialised and started only
        // by primeWithStreamUrl when the rotation needs it.
        mOffScreenGlThread = new OffScreenGlThread(mActivity);
    }

    public void setOrientationHint(int degrees) {
        mOrientationHint = degrees;
    }

    public void setVideoSize(int width, int height) {
        mVideoFrameWidth = width;
        mVideoFrameHeight = height;
    }

    public boolean isMixboxConnected() {
        return mAudioFromMixbox != null && mAudioFromMixbox.isReady();
    }

    public void setVideoFrameRate(int rate) {
        mVideoFrameRate = rate;
    }

    public void setVideoEncodingBitRate(int bitRate) {
        mVideoBitRate = bitRate;
    }

    public void setVideoEncoder(int encoder) {
    }

    /**
     * Returns false and changes nothing when the mixer source is null or not ready. Otherwise it
     * prepares the encoder from the stored size, rate, bit rate and rotation, and stores the URL
     * that start requires. It must run before getSurface, whose choice of surface depends on
     * mUseOpenGl set here.
     */
    public boolean primeWithStreamUrl(String url, int rotation) {

        if (isMixboxConnected()) {

            setOrientationHint(rotation);
            prepareVideo();
            // For example, rotation 90 takes the GL path, while 0 or 180 feeds the encoder's own
            // input surface directly.
            mUseOpenGl = rotation == 90 || rotation == 270;

            if (mUseOpenGl) {
                mOffScreenGlThread.init();
                Log.i(TAG, "mOffScreenGlThread.setEncoderSize " + mVideoEncoder.getWidth() + " h " + mVideoEncoder.getHeight());

                mOffScreenGlThread.setEncoderSize(mVideoEncoder.getWidth(), mVideoEncoder.getHeight());
                // The GL thread adds no rotation of its own; prepareVideo has already passed the
                // rotation to the video encoder.
                mOffScreenGlThread.setRotation(0);
                mOffScreenGlThread.start();
                // The encoder's input surface becomes the GL thread's output, so frames drawn on
                // the GL surface returned by getSurface reach the encoder.
                mOffScreenGlThread.addMediaCodecSurface(mVideoEncoder.getInputSurface());
            }

            mStreamUrl = url;
            // Prime audioFromMixbox
            mAudioFromMixbox.start();
            return true;
        } else {
            return false;
        }
    }

    private void startEncoders() {
        mVideoEncoder.start();
        mAudioEncoder.start();
    }

    /**
     * Does nothing until primeWithStreamUrl has stored a URL. Frames the encoders emit before
     * mLiveStreaming turns true are dropped by the data callbacks.
     */
    public void start() {
        if (mStreamUrl != null) {

            Log.i(TAG, "start mVideoEncoder.getRotation() " + mVideoEncoder.getRotation() +
                    " mVideoEncoder.getWidth " + mVideoEncoder.getWidth() + " mVideoEncoder.getHeight() " + mVideoEncoder.getHeight()
            );

            startEncoders();

            mLiveStreaming = true;
            mIsPaused = false;
            // Portrait rotations swap width and height for the muxer
            if (mVideoEncoder.getRotation() == 90 || mVideoEncoder.getRotation() == 270) {
                // For example, an encoder at 1280x720 with rotation 90 gives the muxer 720x1280.
                mSrsFlvMuxer.setVideoResolution(mVideoEncoder.getHeight(), mVideoEncoder.getWidth());

            } else {
                mSrsFlvMuxer.setVideoResolution(mVideoEncoder.getWidth(), mVideoEncoder.getHeight());
            }

            mSrsFlvMuxer.start(mStreamUrl);
        }
    }

    /**
     * The flag is cleared first, so the data callbacks stop sending and a nested stop returns at
     * once. If one shutdown step throws, the steps after it are skipped and only a log line is
     * written.
     */
    public void stop() {
        Log.i(TAG, "stop when mLiveStreaming " + mLiveStreaming);
        if (mLiveStreaming) {
            mLiveStreaming = false;
            try {
                mOffScreenGlThread.removeMediaCodecSurface();
                mOffScreenGlThread.stop();
                mAudioFromMixbox.stop();
                mVideoEncoder.stop();
                mAudioEncoder.stop();

                mSrsFlvMuxer.stop();
            } catch (Exception e) {
                Log.e(TAG, "couldnt stop LiveStreamer");
            }
        }
    }

    /**
     * Takes effect only while streaming; start clears the flag again.
     */
    public void pause() {
        Log.i(TAG, "pause");
        if (mLiveStreaming) {
            mIsPaused = true;
        }
    }

    public void resume() {
        Log.i(TAG, "resume");
        if (mLiveStreaming) {
            mIsPaused = false;
        }
    }

    public void setAudioEncoder(int encoder) {

    }

    /**
     * Valid only after primeWithStreamUrl, because the encoder surface exists only once
     * prepareVideo has run.
     */
    public Surface getSurface() {
        Surface surface;
        if (mUseOpenGl) {
            surface = mOffScreenGlThread.getSurface();
        } else {
            surface = mVideoEncoder.getInputSurface();
        }

        Log.i(TAG, "Asked for surface returning" + surface);
        return surface;
    }

    /**
     * Uses the stored settings with no hardware rotation; the overloads below add an I-frame
     * interval of 2 and AVC profile and level of -1, and always ask for surface input.
     */
    public boolean prepareVideo() {
        return prepareVideo(mVideoFrameWidth, mVideoFrameHeight, mVideoFrameRate, mVideoBitRate, false, mOrientationHint);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean hardwareRotation, int rotation) {
        return prepareVideo(width, height, fps, bitrate, hardwareRotation, 2, rotation);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean hardwareRotation, int iFrameInterval, int rotation) {
        return prepareVideo(width, height, fps, bitrate, hardwareRotation, iFrameInterval, rotation, -1, -1);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean hardwareRotation, int iFrameInterval, int rotation, int avcProfile,
                                int avcProfileLevel) {
        return mVideoEncoder.prepareVideoEncoder(width, height, fps, bitrate, rotation, hardwareRotation, iFrameInterval, FormatVideoEncoder.SURFACE, avcProfile, avcProfileLevel);
    }

    /**
     * Releases only the mixer audio source.
     */
    public void release() {
        Log.i(TAG, "release");
        if (mAudioFromMixbox != null) {
            mAudioFromMixbox.release();
        }
    }

    public void reset() {
        Log.i(TAG, "reset");
        mVideoEncoder.reset();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "onFrameAvailable called");
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        // Called by the video encoder for each encoded buffer.
        if (mLiveStreaming && !mIsPaused) {
            mSrsFlvMuxer.sendVideo(h264Buffer, info);
        }
    }

    @Override
    public void inputPCMData(Frame frame) {
        // Passes PCM from the mixer source straight to the AAC encoder.
        mAudioEncoder.inputPCMData(frame);
    }

    @Override
    public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        if (mLiveStreaming && !mIsPaused) {
            mSrsFlvMuxer.sendAudio(aacBuffer, info);
        }
    }

    @Override
    public void onConnectionSuccessRtmp() {
        Log.i(TAG, "onConnectionSuccessRtmp ");
        mConnectionTime = System.currentTimeMillis();
        if (mClient != null) {
            mClient.onConnectionSuccess();
        }
    }

    @Override
    public void onNewBitrateRtmp(long l) {

    }

    @Override
    public void onAuthErrorRtmp() {
        Log.e(TAG, "onAuthErrorRtmp");
        // Stops the stream without notifying the Client.
        stop();
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        Log.e(TAG, "onConnectionFailedRtmp "
                + reason
                + " was connected for "
                + (System.currentTimeMillis() - mConnectionTime) / 1000);

        stop();

        if (mClient != null) {
            mClient.onConnectionFailed(reason);
        }
    }

    @Override
    public void onDisconnectRtmp() {
        Log.i(TAG, "onDisconnectRtmp was connected for " + (System.currentTimeMillis() - mConnectionTime) / 1000);

        stop();

        // The Dart event is posted to the UI thread, because this callback comes from the muxer.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEventMessenger.send(DartMessenger.EventType.LIVE_STREAM_DISCONNECTED, "Network connection has been lost.");
            }
        });
    }


    @Override
    public void onAuthSuccessRtmp() {

    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {

    }

    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {

    }

    @Override
    public void onSpsPps(ByteBuffer byteBuffer, ByteBuffer byteBuffer1) {

    }

    @Override
    public void onSpsPpsVps(ByteBuffer byteBuffer, ByteBuffer byteBuffer1, ByteBuffer byteBuffer2) {

    }

}
