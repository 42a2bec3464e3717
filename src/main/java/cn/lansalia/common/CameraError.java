/*
 * Integer codes passed to CameraListener.onError for camera lookup, open, preview, USB permission
 * and recording failures.
 */
package cn.lansalia.common;

public class CameraError {

    public static final int ERROR_CODE_NOT_FOUND_CAMERA = 0;

    public static final int ERROR_CODE_CAMERA_OPEN_FAIL = 1;

    public static final int ERROR_CODE_CAMERA_START_PREVIEW_FAIL = 2;

    public static final int ERROR_CODE_USB_PERMISSION_CANCEL = 3;
    public static final int ERROR_CODE_CAMERA_START_RECORDING_FAIL = 4;
}
