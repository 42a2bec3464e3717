/*
 * Reports USB events through a broadcast receiver that register installs for three actions: this
 * app's permission answer, device attach and device detach. requestPermission either connects at
 * once or asks UsbManager, whose answer comes back to the receiver through mPermissionIntent.
 * connect opens the device, keeps its UsbControlBlock in mCtrlBlocks keyed by device name and
 * reports onConnect. A detach removes and closes that block and reports onDisconnect. destroy
 * unregisters the receiver and closes every block that is left.
 */
package cn.lansalia.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds USB devices, asks for permission to use them, opens them and reports attach, detach and
 * connection events, on the main thread.
 */
public class USBMonitor {

    /**
     * Package-private; UsbCameraExample in the same package sends this action to answer a
     * permission request.
     */
    static final String ACTION_USB_PERMISSION = "cn.lansalia.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /**
         * connect always passes true for createNew.
         */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device's connection, which is null once closed or if opening failed. */
    public static class UsbControlBlock {
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDeviceConnection connection) {
            mConnection = connection;
        }

        public synchronized UsbDeviceConnection getConnection() {
            return mConnection;
        }

        /**
         * Synchronized with getConnection, so a reader sees either the open connection or null; a
         * second close does nothing more.
         */
        public synchronized void close() {
            if (mConnection != null) mConnection.close();
            mConnection = null;
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    /**
     * Keyed by device name, such as "/dev/bus/usb/001/002", so a second connect on the same port
     * replaces the first block and closes it.
     */
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    /**
     * Null until register and again after unregister; unregister uses it to tell whether the
     * receiver is registered.
     */
    private PendingIntent mPermissionIntent;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public void register() {
        // Mutable, so that UsbManager can add the device and the answer.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Not exported, so only this app and the system can reach the receiver; the permission
        // intent is aimed at this package.
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister() {
        // Makes a second unregister, or one that has no register before it, do nothing.
        if (mPermissionIntent == null) return;
        mContext.unregisterReceiver(mReceiver);
        mPermissionIntent = null;
    }

    /** Also closes every device that is still open. */
    public void destroy() {
        unregister();
        // Closes blocks still held without reporting onDisconnect for them.
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) ctrlBlock.close();
        mCtrlBlocks.clear();
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (filter.matches(device)) devices.add(device);
        }
        return devices;
    }

    /** Connects at once if permission is held, else asks for it; onConnect or onCancel follows. */
    public void requestPermission(UsbDevice device) {
        // Needs register first, so that mPermissionIntent is set and the receiver hears the
        // answer.
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void connect(UsbDevice device) {
        // The block holds whatever openDevice returns, including null; UVCCamera.open rejects a
        // block with no connection.
        UsbControlBlock ctrlBlock = new UsbControlBlock(mUsbManager.openDevice(device));
        UsbControlBlock old = mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        // The block that was replaced is closed, so each device name keeps at most one open
        // connection here.
        if (old != null) old.close();
        mListener.onConnect(device, ctrlBlock, true);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents that carry no device are ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // onDettach is sent for every detach; onDisconnect is sent only if this monitor
                // had connected the device, and only after its block is closed.
                mListener.onDettach(device);
                UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    ctrlBlock.close();
                    mListener.onDisconnect(device, ctrlBlock);
                }
            }
        }
    };
}
