/*
 * Supplies the H.264 format for the base encoder: the given frame size, YUV 4:2:0 semi-planar
 * input, 30 frames a second and a key frame every second. Frames reach the codec through the
 * inherited encode.
 */
package cn.lansalia.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Encodes the camera's raw YUV 4:2:0 semi-planar frames into H.264.
 */
public class MediaVideoBufferEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;

    private final int mWidth;
    private final int mHeight;

    public MediaVideoBufferEncoder(MediaMuxerWrapper muxer, int width, int height, MediaEncoderListener listener) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Width × height × 30 / 8 in int arithmetic: 640 × 480 gives 1 152 000 bit/s, and 1280 ×
        // 720 gives 3 456 000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * FRAME_RATE / 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }
}
