package cn.lansalia.usb;

import java.nio.ByteBuffer;

/**
 * Receives each preview frame from UVCCamera, on the camera's own thread.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
