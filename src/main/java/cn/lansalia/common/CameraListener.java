package cn.lansalia.common;

/**
 * Events from USBCamera and CameraHandler, most on the camera's handler thread.
 */
public interface CameraListener {

    void onOpen();

    void onClose();

    void onStartPreview();

    void onStopPreview();

    void onStartRecording();

    void onStopRecording();

    /** The code is one of CameraError's. */
    void onError(int code);
}
