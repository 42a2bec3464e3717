/*
 * Owns one MediaCodec encoder and a drain thread that moves the encoder's output into the shared
 * MediaMuxerWrapper. The constructor registers the encoder with the muxer; prepare creates,
 * configures and starts the codec; startRecording sets mIsCapturing and starts run on a new
 * thread. Subclasses queue input through encode and call frameAvailableSoon, which counts a
 * request and wakes run. stopRecording clears mIsCapturing, wakes run and joins it. run then
 * queues end of stream, drains up to it, releases the codec and tells the muxer and the listener.
 */
package cn.lansalia.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the encoders: a thread of its own drains the codec into the muxer when woken by
 * frameAvailableSoon().
 */
public abstract class MediaEncoder implements Runnable {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    /**
     * 10 000 µs, so 10 ms, the longest wait for a free input or output buffer.
     */
    private static final long TIMEOUT_US = 10000;

    private final MediaMuxerWrapper mMuxer;
    private final MediaEncoderListener mListener;
    private final Object mSync = new Object();
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec mMediaCodec;
    private Thread mThread;
    /**
     * Requests since the drain thread last woke, guarded by mSync and reset on each wake, so
     * several requests lead to one drain.
     */
    private int mRequestDrain;
    /**
     * Set once the end-of-stream buffer is queued; every later encode call returns at once.
     */
    private boolean mInputEnded;
    /**
     * Set by the output format change; drain writes every sample to this track.
     */
    private int mTrackIndex;
    protected volatile boolean mIsCapturing;

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /** Its MIME type chooses the codec. */
    protected abstract MediaFormat createFormat();

    void prepare() throws IOException {
        MediaFormat format = createFormat();
        mMediaCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    void release() {
        if (mMediaCodec != null) mMediaCodec.release();
    }

    void startRecording() {
        mIsCapturing = true;
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
    }

    /** Returns once the stream is drained to its end and the codec released. */
    void stopRecording() {
        mIsCapturing = false;
        // Wakes run if it is waiting, so it sees mIsCapturing false and leaves its loop.
        frameAvailableSoon();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void frameAvailableSoon() {
        synchronized (mSync) {
            mRequestDrain++;
            mSync.notifyAll();
        }
    }

    /** Queues the remaining bytes; null ends the stream. Input while not recording, or with no free buffer, is dropped. */
    public synchronized void encode(ByteBuffer buffer) {
        // A null buffer passes even after capture stops, which run relies on when it ends the
        // stream.
        if (mInputEnded || (buffer != null && !mIsCapturing)) return;
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
        // With no input buffer free within 10 ms, the data or the end-of-stream mark is dropped;
        // run keeps calling encode(null) until drain sees the end.
        if (index < 0) return;
        ByteBuffer input = mMediaCodec.getInputBuffer(index);
        input.clear();
        if (buffer != null) input.put(buffer);
        mInputEnded = buffer == null;
        // After put, the position is the byte count. The timestamp is the time of queuing in
        // microseconds.
        mMediaCodec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000,
                mInputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    @Override
    public void run() {
        while (true) {
            synchronized (mSync) {
                try {
                    while (mIsCapturing && mRequestDrain == 0) mSync.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends capture the same way a stop does.
                    mIsCapturing = false;
                }
                mRequestDrain = 0;
            }
            // Checked after the lock is released, so a stop that arrives with a pending request
            // skips this drain and goes straight to ending the stream.
            if (!mIsCapturing) break;
            drain();
        }
        // Each pass queues end of stream if it is not queued yet and drains. drain returns false
        // when no output comes within 10 ms, so the loop repeats until the end-of-stream buffer
        // comes out.
        do {
            encode(null);
        } while (!drain());
        mMediaCodec.stop();
        mMediaCodec.release();
        // The muxer counts this call and stops once the last encoder has made it.
        mMuxer.encoderStopped();
        mListener.onStopped(this);
    }

    /** Writes the output that is ready; true once the end of the stream came out. */
    private boolean drain() {
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            // The format change comes before any data buffer, so mTrackIndex is set before the
            // first write.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
            } else if (index >= 0) {
                // Codec config data stands in the output format already.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    mMuxer.writeSampleData(mTrackIndex, mMediaCodec.getOutputBuffer(index), mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                // Returns only after the buffer is given back to the codec.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
            }
        }
    }
}
