/*
 * Connects a USB camera to a UVCCameraTextureView. A USBMonitor finds the device and handles its
 * permission, and a CameraHandler does the camera work on its own thread. The constructor
 * registers the monitor and starts the handler thread; release undoes both and must be the last
 * call. A SurfaceTextureListener starts or stops the preview as the view's texture appears or goes
 * away. Camera events and errors reach the app through the CameraListener given to setListener.
 */
package cn.lansalia.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import cn.lansalia.usb.DeviceFilter;
import cn.lansalia.usb.USBMonitor;

import com.mrobot.usb.R;

import java.io.File;
import java.util.List;

/**
 * 1、调用USBCamera.open()促发connectCamera()连接usb camera，
 *    mUSBMonitor.requestPermission(device)后，如果成功获取权限，会触发mOnDeviceConnectListener.onConnect()
 * 2、通过mCameraHandler.open(ctrlBlock)打开UVCCamera，如果监听到UVCCamera已打开，即onOpen
 * 3、调用mCameraHandler.startPreview(mCameraView)打开预览并设置回调，如果打开预览成功，即onStartPreview
 *
 */

public class USBCamera {

    private final static String TAG = USBCamera.class.getSimpleName();

    private Context mContext;

    private USBMonitor mUSBMonitor;
    /**
     * Device chosen by connectCamera; connect and disconnect events for any other device id are
     * ignored, and closeCamera clears it.
     */
    private UsbDevice mUSBDevice;

    private UVCCameraTextureView mCameraView;
    private Surface mPreviewSurface;
    private CameraHandler mCameraHandler;

    private CameraListener mListener;

    public USBCamera(Context context, UVCCameraTextureView cameraView) {
        mContext = context;
        mCameraView = cameraView;

        init();
    }

    private void init() {
        Log.d(TAG, "init");
        mUSBMonitor = new USBMonitor(mContext, mOnDeviceConnectListener);
        mUSBMonitor.register();

        mCameraHandler = CameraHandler.createHandler();
    }

    /**
     * After this mCameraHandler is null, so setListener, setFrameCallback, startPreview,
     * captureStill and the recording calls would throw; open returns early because mUSBMonitor is
     * null.
     */
    public void release() {
        Log.d(TAG, "release");
        mUSBMonitor.unregister();
        mUSBMonitor.destroy();
        mUSBMonitor = null;

        mCameraHandler.release();
        mCameraHandler = null;
    }

    /**
     * The same listener goes to the handler, so handler events and the errors raised here arrive
     * in one place; set it before open so a missing device is reported.
     */
    public void setListener(CameraListener listener) {
        mListener = listener;
        mCameraHandler.setListener(mListener);
    }

    /**
     * Forwarded as is, so it is ignored unless the camera is already open when called.
     */
    public void setFrameCallback(CameraHandler.FrameCallback callback) {
        mCameraHandler.setFrameCallback(callback);
    }

    public void open() {
        Log.d(TAG, "open");
        if (mUSBMonitor == null) return;
        connectCamera();
    }

    /**
     * Uses only the first filter from the device_filter resource, which must define at least one.
     * Of the matching devices, the first is chosen and permission is requested for it, with the
     * outcome arriving through onConnect or onCancel. With no match the listener gets
     * ERROR_CODE_NOT_FOUND_CAMERA.
     */
    private void connectCamera() {
        Log.d(TAG, "connectCamera");
        List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter);
        List<UsbDevice>  deviceList = mUSBMonitor.getDeviceList(filter.get(0));

        if (deviceList.size() > 0) {
            mUSBDevice = deviceList.get(0);
            Log.d(TAG, "get usb device success, id = " + mUSBDevice.getDeviceId());
            mUSBMonitor.requestPermission(mUSBDevice);
            Log.d(TAG, "request usb permission");
        } else {
            // mUSBDevice may still hold the device from an earlier open, so the logged id is that
            // one, or -1.
            Log.d(TAG, "get usb device fail, id = " + (mUSBDevice != null ? mUSBDevice.getDeviceId() : -1));
            if (mListener != null) {
                //找不到摄像头，通知app
                mListener.onError(CameraError.ERROR_CODE_NOT_FOUND_CAMERA);
            }
        }
    }

    /**
     * Clearing mUSBDevice makes later connect and disconnect events be ignored until open picks a
     * device again.
     */
    public void closeCamera() {
        Log.d(TAG, "closeCamera");
        if (mCameraHandler == null) {
            return;
        }
        mCameraHandler.close();
        mUSBDevice = null;
    }

    /**
     * The handler posts a preview start only if the view already has a SurfaceTexture; the
     * listener added here lets onSurfaceTextureAvailable retry once the texture exists.
     */
    public void startPreview() {
        if (mCameraView == null) return;
        mCameraHandler.startPreview(mCameraView);
        mCameraView.addSurfaceTextureListener(mSurfaceTextureListener);
    }

    /**
     * Prepares the target on the caller's thread before queuing the capture: a directory path
     * throws, an existing file is deleted and missing parent directories are created. The path
     * needs a parent component, since getParentFile is dereferenced.
     */
    public void captureStill(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            throw new IllegalArgumentException("capture still path must be a file");
        }
        if (file.exists()) {
            file.delete();
        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        mCameraHandler.captureStill(path);
    }

    public void startRecording(String path) {
        mCameraHandler.startRecording(path);
    }

    public void stopRecording() {
        mCameraHandler.stopRecording();
    }

    private USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            Log.d(TAG, "UsbDevice onAttach, id = " + device.getDeviceId());
        }

        @Override
        public void onDettach(UsbDevice device) {
            Log.d(TAG, "UsbDevice onDettach, id = " + device.getDeviceId());
        }

        // Acts only for the device picked in connectCamera. Both calls post messages, so the
        // handler thread handles the open before the preview start.
        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            Log.d(TAG, "UsbDevice onConnect, id = " + device.getDeviceId());
            if (mCameraHandler == null || mUSBDevice == null || device.getDeviceId() != mUSBDevice.getDeviceId()) return;
            mCameraHandler.open(ctrlBlock);
            startPreview();
        }

        // Closes the camera when the chosen device disconnects; close does nothing if the camera
        // is not open.
        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.d(TAG, "UsbDevice onDisconnect, id = " + device.getDeviceId());
            if (mCameraHandler == null || mUSBDevice == null || device.getDeviceId() != mUSBDevice.getDeviceId()) return;
            mCameraHandler.close();
        }

        // Reported for any device, with no check against mUSBDevice.
        @Override
        public void onCancel(UsbDevice device) {
            Log.d(TAG, "UsbDevice onCancel, id = " + device.getDeviceId());
            if (mListener != null) {
                //请求usb权限被取消，通知app
                mListener.onError(CameraError.ERROR_CODE_USB_PERMISSION_CANCEL);
            }
        }
    };

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // Restarts the preview once a texture exists for an open camera that is not yet
        // previewing, which covers a startPreview call made before the texture was ready.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (mCameraHandler != null && mCameraHandler.isOpened() && !mCameraHandler.isPreviewing()) {
                startPreview();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        // Stops the preview when the texture goes away; returning false tells TextureView not to
        // release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (mCameraHandler != null && mCameraHandler.isPreviewing()) {
                mCameraHandler.stopPreview();
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
}
