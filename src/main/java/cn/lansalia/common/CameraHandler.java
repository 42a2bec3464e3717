/*
 * Runs a UVC camera on its own looper thread. Public methods post messages, and handleMessage
 * dispatches them to private handlers that open, preview, capture stills, record and release the
 * camera. One looper handles the queue in order, so a caller can post open, preview and recording
 * steps back to back and each runs after the one before it. The handlers report progress and
 * failures through the CameraListener on that thread. Camera frames go to the video encoder while
 * recording and to an optional FrameCallback. The muxer and encoder are swapped under mSync, and
 * recording counts as active only once an encoder reports that it is prepared.
 */
package cn.lansalia.common;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import cn.lansalia.encoder.MediaAudioEncoder;
import cn.lansalia.encoder.MediaEncoder;
import cn.lansalia.encoder.MediaMuxerWrapper;
import cn.lansalia.encoder.MediaVideoBufferEncoder;
import cn.lansalia.usb.IFrameCallback;
import cn.lansalia.usb.USBMonitor;
import cn.lansalia.usb.UVCCamera;
import cn.lansalia.utils.MiscUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CameraHandler extends Handler {

    /**
     * Receives each preview frame as the byte array produced by MiscUtils.getByteArrayFromBuffer;
     * frames for which that returns null are not delivered.
     */
    public static interface FrameCallback {
        public void onFrame(byte[] frameData);
    }

    private final static String TAG = CameraHandler.class.getSimpleName();

    private static final int MSG_OPEN = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_PREVIEW_START = 2;
    private static final int MSG_PREVIEW_STOP = 3;
    private static final int MSG_CAPTURE_STILL = 4;
    private static final int MSG_CAPTURE_START = 5;
    private static final int MSG_CAPTURE_STOP = 6;
    private static final int MSG_RELEASE = 7;

    /**
     * Gets open, close, preview, recording and error events from the handler thread; handleRelease
     * sets it to null.
     */
    private CameraListener mListener;

    private UVCCamera mUVCCamera;
    /**
     * Set after startPreview succeeds and cleared on stop or close; isPreviewing also requires an
     * open camera.
     */
    private boolean mIsPreviewing;

    private UVCCameraTextureView mCameraView;

    private Surface mPreviewSurface;

    private MediaMuxerWrapper mMuxer;
    private final Object mSync = new Object();
    /**
     * Written only by mMediaEncoderListener: true after onPrepared and false after onStopped, so
     * it can lag behind mMuxer.
     */
    private boolean mIsRecording;
    /**
     * Encoder that onFrame feeds while recording; it is replaced under mSync when a recording
     * starts and is not cleared on stop, so isRecording gates its use.
     */
    private MediaVideoBufferEncoder mVideoEncoder;

    private FrameCallback mFrameCallback;

    /**
     * Starts a dedicated HandlerThread named after the class and binds the handler to its looper;
     * the thread ends only when handleRelease quits the looper.
     */
    public static CameraHandler createHandler() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        return new CameraHandler(thread.getLooper());
    }

    private CameraHandler(Looper looper) {
        super(looper);
    }

    public void setListener(CameraListener listener) {
        mListener = listener;
    }

    public boolean isOpened() {
        return mUVCCamera != null;
    }

    public boolean isPreviewing() {
        return mUVCCamera != null && mIsPreviewing;
    }

    public boolean isRecording() {
        return mIsRecording && mMuxer != null;
    }

    /**
     * The callback is stored only if a camera is already open at call time; otherwise it is
     * ignored. mUVCCamera is read on the calling thread.
     */
    public void setFrameCallback(FrameCallback callback) {
        if (mUVCCamera == null) {
            return;
        }
        mFrameCallback = callback;
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        Message msg = obtainMessage(MSG_OPEN, ctrlBlock);
        sendMessage(msg);
    }

    /**
     * Does nothing unless the camera is already open when called, so a close issued while the open
     * message is still queued is skipped; otherwise it stops recording and preview first, then
     * queues the close.
     */
    public void close() {
        if (isOpened()) {
            stopPreview();

            sendEmptyMessage(MSG_CLOSE);
        }
    }

    /**
     * Runs on the caller's thread. It builds a new Surface on the view's current SurfaceTexture
     * and posts it; if the texture does not exist yet, nothing is posted and the preview must be
     * started again later.
     */
    public void startPreview(UVCCameraTextureView cameraView) {
        if (cameraView == null) {
            throw new NullPointerException("cameraView is null");
        }

        mCameraView = cameraView;

        // A surface from an earlier call is released before the new one replaces it.
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }

        SurfaceTexture st = mCameraView.getSurfaceTexture();
        if (st != null) {
            mPreviewSurface = new Surface(st);
        }

        if (mPreviewSurface != null) {
            Message msg = obtainMessage(MSG_PREVIEW_START, mPreviewSurface);
            sendMessage(msg);
        }
    }

    /**
     * Drops any preview start still waiting in the queue, then queues the recording stop ahead of
     * the preview stop so recording is stopped first.
     */
    public void stopPreview() {
        removeMessages(MSG_PREVIEW_START);
        stopRecording();
        if (isPreviewing()) {
            sendEmptyMessage(MSG_PREVIEW_STOP);
        }
    }

    /**
     * The still is taken from the view's current image on the handler thread and is skipped if no
     * preview is running.
     */
    public void captureStill(String path) {
        Message msg = obtainMessage(MSG_CAPTURE_STILL, path);
        sendMessage(msg);
    }

    public void startRecording(String path) {
        Message msg = obtainMessage(MSG_CAPTURE_START, path);
        sendMessage(msg);
    }

    public void stopRecording() {
        sendEmptyMessage(MSG_CAPTURE_STOP);
    }

    public void release() {
        sendEmptyMessage(MSG_RELEASE);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case MSG_OPEN:
                handleOpen((USBMonitor.UsbControlBlock) msg.obj);
                break;
            case MSG_CLOSE:
                handleClose();
                break;
            case MSG_PREVIEW_START:
                handleStartPreview((Surface)msg.obj);
                break;
            case MSG_PREVIEW_STOP:
                handleStopPreview();
                break;
            case MSG_CAPTURE_STILL:
                handleCaptureStill((String)msg.obj);
                break;
            case MSG_CAPTURE_START:
                handleStartRecording((String)msg.obj);
                break;
            case MSG_CAPTURE_STOP:
                handleStopRecording();
                break;
            case MSG_RELEASE:
                handleRelease();
                break;
            default:
                break;
        }
    }

    /**
     * Closes any camera opened before, then opens a new one from the control block. On failure the
     * new instance is destroyed, mUVCCamera stays null and the listener gets
     * ERROR_CODE_CAMERA_OPEN_FAIL.
     */
    private void handleOpen(USBMonitor.UsbControlBlock ctrlBlock) {
        Log.d(TAG, "handleOpen");
        handleClose();
        UVCCamera uvcCamera = new UVCCamera();
        try {
            uvcCamera.open(ctrlBlock);
            mUVCCamera = uvcCamera;
            if (mListener != null) {
                mListener.onOpen();
            }
        } catch (Exception e) {
            e.printStackTrace();
            uvcCamera.destroy();
            if (mListener != null) {
                mListener.onError(CameraError.ERROR_CODE_CAMERA_OPEN_FAIL);
            }
        }
    }

    /**
     * Stops recording before the preview and the device are torn down; onClose fires only if a
     * camera was open, so a second close reports nothing.
     */
    private void handleClose() {
        Log.d(TAG, "handleClose");
        handleStopRecording();
        if (mUVCCamera != null) {
            mUVCCamera.stopPreview();
            mIsPreviewing = false;
            mUVCCamera.destroy();
            mUVCCamera = null;
            if (mListener != null) {
                mListener.onClose();
            }
        }
    }

    private void handleStartPreview(Surface surface) {
        Log.d(TAG, "handleStartPreview");
        // Ignored without an open camera or while a preview is already running, so duplicate start
        // messages do nothing.
        if ((mUVCCamera == null) || mIsPreviewing) return;
        try {
            Log.d(TAG, "try set preview mode " );
            // The preview size is fixed at 640x480, the same size handleStartRecording gives the
            // video encoder. If this throws IllegalArgumentException, the preview is not started
            // and the listener gets ERROR_CODE_CAMERA_START_PREVIEW_FAIL.
            mUVCCamera.setPreviewSize(640, 480, 0);
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onError(CameraError.ERROR_CODE_CAMERA_START_PREVIEW_FAIL);
            }
            return;
        }

        mSurface = surface;
        mUVCCamera.setPreviewDisplay(surface);
        // Camera frames go to mIFrameCallback, which feeds the encoder and the FrameCallback.
        mUVCCamera.setFrameCallback(mIFrameCallback, 5);
        mUVCCamera.startPreview();
        mUVCCamera.updateCameraParams();
        // Set only after startPreview returns, so the flag stays false if any earlier step throws.
        mIsPreviewing = true;
        if (mListener != null) {
            mListener.onStartPreview();
        }
    }

    /**
     * Does nothing unless a preview is flagged as running.
     */
    private void handleStopPreview() {
        Log.d(TAG, "handleStopPreview");
        if (mIsPreviewing) {
            if (mUVCCamera != null) {
                mUVCCamera.stopPreview();
                mIsPreviewing = false;
            }
            if (mListener != null) {
                mListener.onStopPreview();
            }
        }
    }

    /**
     * Needs an open camera with a running preview. The bitmap comes from the texture view, not
     * from the frame buffer, and MiscUtils.saveCapture writes it to path.
     */
    private void handleCaptureStill(String path) {
        if (!isPreviewing()) {
            return;
        }

        Bitmap bitmap = mCameraView.captureStillImage();
        MiscUtils.saveCapture(path, bitmap);
    }

    /**
     * Builds a muxer for path with a 640x480 video buffer encoder and an audio encoder, prepares
     * and starts it, then publishes muxer and encoder under mSync. An IOException reports
     * ERROR_CODE_CAMERA_START_RECORDING_FAIL and leaves the fields unchanged.
     */
    private void handleStartRecording(String path) {
        Log.d(TAG, "handleStartRecording");
        // Returns early only when both the prepared flag and a muxer are set.
        if (isRecording())
            return;
        try {
            final MediaMuxerWrapper muxer = new MediaMuxerWrapper(path);
            MediaVideoBufferEncoder videoEncoder = new MediaVideoBufferEncoder(muxer, 640, 480, mMediaEncoderListener);
            new MediaAudioEncoder(muxer, mMediaEncoderListener);
            muxer.prepare();
            muxer.startRecording();
            synchronized (mSync) {
                mMuxer = muxer;
                mVideoEncoder = videoEncoder;
            }
            if (mListener != null) {
                mListener.onStartRecording();
            }
        } catch (final IOException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onError(CameraError.ERROR_CODE_CAMERA_START_RECORDING_FAIL);
            }
        }
    }

    /**
     * Detaches the muxer and stops camera capture under mSync, then stops the muxer outside the
     * lock. onStopRecording fires only if a muxer was active. mIsRecording is cleared later, when
     * the encoder reports onStopped.
     */
    private void handleStopRecording() {
        Log.d(TAG, "handleStopRecording");
        MediaMuxerWrapper muxer;
        synchronized (mSync) {
            muxer = mMuxer;
            mMuxer = null;
            if (mUVCCamera != null) {
                mUVCCamera.stopCapture();
            }
        }
        if (muxer != null) {
            muxer.stopRecording();
            if (mListener != null) {
                mListener.onStopRecording();
            }
        }
    }

    /**
     * Closes the camera and drops the listener so no later events are sent. It then quits the
     * looper with quitSafely, which lets messages already due run but discards later delayed ones;
     * messages posted afterwards are not handled.
     */
    private void handleRelease() {
        Log.d(TAG, "handleRelease");
        handleClose();
        mListener = null;
        getLooper().quitSafely();
    }

    /**
     * These two callbacks are the only writers of mIsRecording.
     */
    private MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            Log.d(TAG, "MediaEncoderListener onPrepared");

            mIsRecording = true;
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            Log.d(TAG, "MediaEncoderListener onStopped");

            mIsRecording = false;
        }
    };

    private Surface mSurface;
    /**
     * Per-frame callback registered in handleStartPreview. It converts the frame to bytes first,
     * then passes the buffer to the encoder while recording and the bytes to the FrameCallback
     * when one is set.
     */
    private IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            byte [] data = MiscUtils.getByteArrayFromBuffer(frame);

            // Both checks are needed: isRecording covers the prepared flag and a live muxer, and
            // mVideoEncoder is null until the first recording starts.
            if (isRecording() && mVideoEncoder != null) {
                mVideoEncoder.frameAvailableSoon();
                mVideoEncoder.encode(frame);
            }

            if (mFrameCallback != null && data != null) {
                mFrameCallback.onFrame(data);
            }
        }
    };
}
