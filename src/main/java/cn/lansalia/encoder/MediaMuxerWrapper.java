package cn.lansalia.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tracks of its encoders into one MPEG-4 file. The muxer starts once every encoder
 * has added its track, and stops and is released once every encoder has stopped.
 */
public class MediaMuxerWrapper {

    private final MediaMuxer mMediaMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mTrackCount;
    private int mStoppedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(String path) throws IOException {
        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    public void prepare() throws IOException {
        try {
            for (MediaEncoder encoder : mEncoders) encoder.prepare();
        } catch (IOException e) {
            for (MediaEncoder encoder : mEncoders) encoder.release();
            mMediaMuxer.release();
            throw e;
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) encoder.startRecording();
    }

    /** Returns once every encoder has stopped and the file is complete. */
    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) encoder.stopRecording();
    }

    synchronized boolean isStarted() {
        return mIsStarted;
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mMediaMuxer.addTrack(format);
        if (++mTrackCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
        }
        return track;
    }

    /** Samples that come before every track is added are dropped. */
    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mIsStarted) mMediaMuxer.writeSampleData(track, data, info);
    }

    synchronized void encoderStopped() {
        if (++mStoppedCount < mEncoders.size()) return;
        if (mIsStarted) mMediaMuxer.stop();
        mMediaMuxer.release();
        mIsStarted = false;
    }
}
