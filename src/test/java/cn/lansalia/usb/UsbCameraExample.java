/*
 * Sets up a Robolectric host for USBCamera and runs a camera through its whole life: open, preview
 * with a frame callback, a still, two seconds of recording, close and release, then prints the
 * frame count and file sizes. USBCameraTest shares its static helpers. setUpHost installs
 * pass-through codecs and a paced silent microphone, and listener turns CameraListener calls into
 * strings in sEvents, which await reads. attach, answerPermission and detach change the shadow
 * UsbManager and deliver broadcasts, and showView makes a view with a SurfaceTexture.
 */
package cn.lansalia.usb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.*;
import android.os.Looper;

import cn.lansalia.common.CameraListener;
import cn.lansalia.common.USBCamera;
import cn.lansalia.common.UVCCameraTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * The example: does the host's part under Robolectric, which the tests share, then uses USBCamera
 * as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraExample {

    /**
     * Replaced by each call to listener; await reads the queue that the last listener created.
     */
    private static LinkedBlockingQueue<String> sEvents;

    @Test
    public void run() throws Exception {
        setUpHost();
        USBCamera camera = new USBCamera(context(), showView());
        camera.setListener(listener());
        attach(239, true);
        camera.open();
        await("onOpen");
        AtomicInteger frames = new AtomicInteger();
        // Set after onOpen, so frames are counted only from here on.
        camera.setFrameCallback(frame -> frames.incrementAndGet());
        await("onStartPreview");
        File folder = Files.createTempDirectory("usb-camera").toFile();
        File still = new File(folder, "still.jpg");
        File movie = new File(folder, "movie.mp4");
        camera.captureStill(still.getPath());
        camera.startRecording(movie.getPath());
        await("onStartRecording");
        Thread.sleep(2000);
        camera.stopRecording();
        await("onStopRecording");
        camera.closeCamera();
        await("onClose");
        camera.release();
        System.out.println("frames: " + frames + "\n" + still + ": " + still.length() + " bytes\n"
                + movie + ": " + movie.length() + " bytes");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Codecs that pass their input through, and silence at the pace of 16-bit mono 44.1 kHz. */
    public static void setUpHost() {
        // Input and output buffers of 460800 bytes, one 640x480 YUV 4:2:0 frame; each codec copies
        // its input to its output unchanged.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(460800, 460800, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", config);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", config);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                // 11338 ns per byte: 2 bytes per sample at 44100 Hz is 1/88200 s a byte, so a
                // 2048-byte read takes about 23 ms, the pace of a real microphone.
                LockSupport.parkNanos(size * 11338L);
                // Writes nothing, so the encoder's direct buffer keeps its zeros, which is
                // silence.
                return size;
            }
        });
    }

    public static CameraListener listener() {
        sEvents = new LinkedBlockingQueue<>();
        return (CameraListener) Proxy.newProxyInstance(CameraListener.class.getClassLoader(),
                new Class<?>[] {CameraListener.class}, (proxy, method, args) -> {
                    // Only the first argument goes into the name, e.g. "onError(" + code + ")"; a
                    // method with no arguments gives just its name.
                    String event = method.getName() + (args == null ? "" : "(" + args[0] + ")");
                    System.out.println("CameraListener." + event);
                    sEvents.add(event);
                    // All of CameraListener's methods are void, so they return null.
                    return null;
                });
    }

    /** Waits up to 5 s for the event, passing over those before it. */
    public static void await(String event) throws InterruptedException {
        // Each poll waits up to 5 s, so the time limit counts from the last event and not in
        // total; each event before the one wanted is taken off the queue.
        for (String next; (next = sEvents.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (next.equals(event)) return;
        }
        fail("no " + event);
    }

    /** Always on the same port, so it takes the last device's place. */
    public static UsbDevice attach(int deviceClass, boolean permitted) {
        // Vendor 0x1234, product 1, the given class, subclass 2, protocol 1. The name is
        // USBMonitor's map key, so a later connect replaces the earlier block.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 1, deviceClass, 2, 1, "Maker", "Camera",
                "1.0", new UsbConfiguration[0], "1", false, true, false, false, true).build(new IUsbSerialReader.Default());
        // Sets whether the app already holds permission for the device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void answerPermission(UsbDevice device, boolean granted) {
        // Sends the same action as the monitor's PendingIntent, carrying the answer.
        send(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted), device);
    }

    public static void detach(UsbDevice device) {
        // Removed from the shadow manager before the broadcast, so the device list no longer holds
        // the device when the receiver runs.
        shadowOf(usbManager()).removeUsbDevice(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    public static UVCCameraTextureView showView() {
        UVCCameraTextureView view = new UVCCameraTextureView(context());
        // Gives the view a size of 640x480, so that captureStillImage's getBitmap has something to
        // return.
        view.layout(0, 0, 640, 480);
        giveSurfaceTexture(view);
        return view;
    }

    public static void giveSurfaceTexture(UVCCameraTextureView view) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        view.setSurfaceTexture(surfaceTexture);
        // Calls the listener directly to deliver the available event at the view's size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 640, 480);
    }

    private static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    private static void send(Intent intent, UsbDevice device) {
        // Aimed at this package, to match the receiver's not-exported registration.
        context().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(context().getPackageName()));
        // Runs the work queued on the main looper, so the receiver has handled the broadcast
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
