/*
 * Checks the muxer's counting with two encoders that register through their constructors and are
 * never prepared. The muxer must start on the second added track, not the first, and stop only on
 * the second encoderStopped.
 */
package cn.lansalia.encoder;

import static org.junit.Assert.*;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {

    @Test
    public void muxerStartsWithEveryTrackAndStopsWithEveryEncoder() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(File.createTempFile("movie", ".mp4").getPath());
        // Null listeners do no harm here: the constructor only stores the listener, and prepare,
        // which calls it, never runs.
        new MediaVideoBufferEncoder(muxer, 640, 480, null);
        new MediaAudioEncoder(muxer, null);
        muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 480));
        assertFalse(muxer.isStarted());
        muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        assertTrue(muxer.isStarted());
        muxer.encoderStopped();
        assertTrue(muxer.isStarted());
        muxer.encoderStopped();
        assertFalse(muxer.isStarted());
    }
}
