/*
 * Reads 16-bit mono PCM from the microphone at 44.1 kHz and feeds it to the base class's codec,
 * which is set up as AAC-LC at 64 kbit/s. startRecording first lets the base class set
 * mIsCapturing and start its drain thread, then starts a reader thread. The reader runs until
 * mIsCapturing goes false, then stops and releases the AudioRecord; the drain thread queues the
 * end of stream itself.
 */
package cn.lansalia.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Encodes the microphone's sound, read on a thread of its own, into AAC.
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /** One AAC frame of 16-bit mono samples. */
    private static final int READ_SIZE = 1024 * 2;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        return format;
    }

    @Override
    void startRecording() {
        super.startRecording();
        // The reader sees mIsCapturing already true, because super.startRecording set it before
        // this thread starts.
        new Thread(this::record, "AudioRecord").start();
    }

    private void record() {
        // Four frames or the platform minimum, whichever is larger: 4 × 2048 = 8192 bytes unless
        // the minimum is more.
        int bufferSize = Math.max(READ_SIZE * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();
            ByteBuffer buffer = ByteBuffer.allocateDirect(READ_SIZE);
            while (mIsCapturing) {
                buffer.clear();
                int length = audioRecord.read(buffer, READ_SIZE);
                if (length > 0) {
                    // Limits the buffer to the bytes read, so encode copies only those; a read of
                    // 0 or an error code skips the frame.
                    buffer.limit(length);
                    encode(buffer);
                    // Wakes the drain thread to move the encoded output into the muxer.
                    frameAvailableSoon();
                }
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }
}
