/*
 * Stand-in for the UVC camera device and its native driver, which can't be had here. While
 * previewing it makes moving stripes, handed to the frame callback as YUV 4:2:0 semi-planar
 * frames and drawn on the preview surface.
 */
package cn.lansalia.usb;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UVCCamera {

    private static final int STRIPE = 32;

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mWidth = 640;
    private int mHeight = 480;
    private volatile Surface mSurface;
    private volatile IFrameCallback mFrameCallback;
    private volatile Thread mPreviewThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock.getConnection() == null) throw new IllegalStateException("the USB device is not open");
        mCtrlBlock = ctrlBlock;
    }

    /** Sizes up to 1280x720 are supported. */
    public void setPreviewSize(int width, int height, int mode) {
        if (width <= 0 || height <= 0 || width > 1280 || height > 720) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
        }
        mWidth = width;
        mHeight = height;
    }

    public void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    public synchronized void startPreview() {
        if (mCtrlBlock == null || mPreviewThread != null) return;
        mPreviewThread = new Thread(this::makeFrames, "UVCCamera");
        mPreviewThread.start();
    }

    /** Returns once the frame thread has ended. */
    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Captures to no surface of its own, so nothing to stop. */
    public void stopCapture() {
    }

    /** Has no controls, such as exposure, to read back. */
    public void updateCameraParams() {
    }

    public void destroy() {
        stopPreview();
        mCtrlBlock = null;
        mFrameCallback = null;
        mSurface = null;
    }

    private void makeFrames() {
        int width = mWidth;
        int height = mHeight;
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, width * height, data.length, (byte) 128);
        ByteBuffer frame = ByteBuffer.wrap(data);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        for (int n = 0; mPreviewThread == Thread.currentThread(); n++) {
            int shift = n * 4 % (2 * STRIPE);
            for (int x = 0; x < width; x++) {
                byte luma = (byte) ((x + shift) / STRIPE % 2 == 0 ? 235 : 16);
                for (int y = 0; y < height; y++) data[y * width + x] = luma;
            }
            IFrameCallback callback = mFrameCallback;
            if (callback != null) callback.onFrame(frame.clear());
            Surface surface = mSurface;
            try {
                if (surface != null && surface.isValid()) {
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(Color.BLACK);
                    for (int x = -shift; x < width; x += 2 * STRIPE) canvas.drawRect(x, 0, x + STRIPE, height, paint);
                    surface.unlockCanvasAndPost(canvas);
                }
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // The surface was released meanwhile.
            }
        }
    }
}
