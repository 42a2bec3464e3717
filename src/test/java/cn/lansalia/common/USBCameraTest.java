/*
 * Robolectric tests of USBCamera through its public calls, on the fake host from
 * UsbCameraExample's helpers: shadow codecs and microphone, a laid-out view with a SurfaceTexture,
 * devices attached on one port, and a listener proxy that queues the name of each event. setUp
 * builds a new camera for every test. Each test then drives it and waits for events in order with
 * await, which drops earlier events. tearDown releases the camera unless the test has already done
 * so and cleared mCamera.
 */
package cn.lansalia.common;

import static cn.lansalia.usb.UsbCameraExample.*;
import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class USBCameraTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private UVCCameraTextureView mView;
    private USBCamera mCamera;

    @Before
    public void setUp() {
        setUpHost();
        mView = showView();
        mCamera = new USBCamera(context(), mView);
        mCamera.setListener(listener());
    }

    @After
    public void tearDown() {
        if (mCamera != null) mCamera.release();
    }

    private UsbDevice openCamera() throws InterruptedException {
        // Class 239 with permission granted, so open leads straight to onOpen and then to a
        // preview on the view's surface.
        UsbDevice device = attach(239, true);
        mCamera.open();
        await("onOpen");
        await("onStartPreview");
        return device;
    }

    @Test
    public void openPreviewsAndHandsOnFrames() throws Exception {
        openCamera();
        // await drops any events in between, so this checks only that both events come again.
        openCamera(); // reopens the previewing camera
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        mCamera.setFrameCallback(frames::add);
        byte[] first = frames.poll(5, TimeUnit.SECONDS);
        byte[] second = frames.poll(5, TimeUnit.SECONDS);
        // 460800 = 640 × 480 × 3 / 2, one YUV 4:2:0 frame at the stub's default size.
        assertEquals(460800, first.length);
        // The stripes move 4 pixels each frame, so two frames in a row differ.
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void openReportsNoCameraAndBothPermissionAnswers() throws Exception {
        // Class 8 fails the camera check, so open reports that no camera was found.
        attach(8, true);
        mCamera.open();
        await("onError(" + CameraError.ERROR_CODE_NOT_FOUND_CAMERA + ")");
        UsbDevice device = attach(239, false);
        mCamera.open();
        // Permission was withheld at attach, so open waits for the answer sent here as a
        // broadcast.
        answerPermission(device, false);
        await("onError(" + CameraError.ERROR_CODE_USB_PERMISSION_CANCEL + ")");
        mCamera.open();
        answerPermission(device, true);
        await("onOpen");
    }

    @Test
    public void previewFollowsTheSurfaceTexture() throws Exception {
        openCamera();
        // Calls the view's own listener, as the view does when its surface goes away.
        mView.getSurfaceTextureListener().onSurfaceTextureDestroyed(mView.getSurfaceTexture());
        await("onStopPreview");
        giveSurfaceTexture(mView);
        await("onStartPreview");
    }

    @Test
    public void captureStillWritesAnImage() throws Exception {
        openCamera();
        File file = new File(mFolder.getRoot(), "stills/still.jpg");
        // The stills folder does not exist yet, so the decode asserted below also shows that
        // captureStill creates it.
        mCamera.captureStill(file.getPath());
        mCamera.closeCamera();
        await("onClose");
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        // A path naming an existing folder is rejected at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mCamera.captureStill(mFolder.getRoot().getPath()));
    }

    @Test
    public void recordingWritesAMovie() throws Exception {
        openCamera();
        File file = new File(mFolder.getRoot(), "movie.mp4");
        mCamera.startRecording(file.getPath());
        await("onStartRecording");
        // Half a second of video frames and audio.
        Thread.sleep(500);
        mCamera.stopRecording();
        await("onStopRecording");
        // Larger than one raw frame, since the shadow codecs pass their input through unchanged.
        assertTrue(file.length() > 460800);
        // A path under a regular file cannot be created, so starting fails through onError.
        mCamera.startRecording(new File(file, "movie.mp4").getPath());
        await("onError(" + CameraError.ERROR_CODE_CAMERA_START_RECORDING_FAIL + ")");
    }

    @Test
    public void closeAndDetachCloseTheCamera() throws Exception {
        UsbDevice device = openCamera();
        mCamera.closeCamera();
        await("onStopPreview");
        await("onClose");
        // Detaches the closed camera, then opens one again on the same port and detaches it while
        // it previews, which must stop the preview and close the camera.
        detach(device);
        detach(openCamera());
        await("onStopPreview");
        await("onClose");
    }

    @Test
    public void releaseEndsTheHandlerThread() throws Exception {
        // Takes the CameraHandler thread with the highest id, the newest, which is this test's
        // when older ones still exist.
        Thread handlerThread = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("CameraHandler")).max(Comparator.comparing(Thread::getId)).get();
        mCamera.release();
        // Cleared so that tearDown does not release the camera a second time.
        mCamera = null;
        handlerThread.join(5000);
        assertFalse(handlerThread.isAlive());
    }
}
