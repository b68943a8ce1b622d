/*
 * Runs TorchCamera2Capturer against Robolectric's camera, sensor and looper shadows, while Events
 * records each callback as a short string in arrival order. A test adds camera 0, calls initialize
 * then startCapture, and drains the camera thread and the SurfaceTextureHelper's looper with idle
 * so queued work has run before the assertions. Private fields such as cameraLock, requestBuilder
 * and captureSession are read by reflection for state no public call reports. Extra shadows make
 * the camera busy, skip abortCaptures or refuse a session with two surfaces.
 */
package torch.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TorchCamera2CapturerTest.AbortableSession::class])
class TorchCamera2CapturerTest {
    /** Robolectric's session throws from abortCaptures; with no captures in flight it has nothing to abort. */
    @Implements(CameraCaptureSessionImpl::class)
    class AbortableSession : ShadowCameraCaptureSessionImpl() {
        @Implementation
        protected fun abortCaptures() {}
    }

    /** A camera that another app holds. */
    @Implements(CameraManager::class)
    class BusyCamera : ShadowCameraManager() {
        @Implementation
        protected fun openCamera(cameraId: String, callback: CameraDevice.StateCallback, handler: Handler?) {
            throw CameraAccessException(CameraAccessException.CAMERA_IN_USE)
        }
    }

    /** A device that can't configure a session with a second surface. */
    @Implements(CameraDeviceImpl::class)
    class OneSurfaceDevice : ShadowCameraDeviceImpl() {
        @Implementation
        override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler) {
            // One surface takes Robolectric's normal path; two or more get onConfigureFailed
            // posted to the handler instead.
            if (outputs.size == 1) return super.createCaptureSession(outputs, callback, handler)
            handler.post { callback.onConfigureFailed(Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)) }
        }
    }

    /** Records what the capturer tells its host, in order. */
    class Events : CapturerObserver, CameraVideoCapturer.CameraEventsHandler, CameraVideoCapturer.CameraSwitchHandler {
        /**
         * Synchronized so callbacks on the capturer's threads and reads on the test thread don't
         * race.
         */
        val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onCapturerStarted(success: Boolean) { seen += "started $success" }
        override fun onCapturerStopped() { seen += "stopped" }
        override fun onFrameCaptured(frame: VideoFrame) { seen += "frame ${frame.buffer.width}x${frame.buffer.height}" }
        override fun onCameraError(error: String) { seen += "error" }
        override fun onCameraDisconnected() { seen += "disconnected" }
        override fun onCameraFreezed(error: String) { seen += "freezed" }
        override fun onCameraOpening(cameraName: String) { seen += "opening" }
        override fun onFirstFrameAvailable() { seen += "first frame" }
        override fun onCameraClosed() { seen += "closed" }
        override fun onCameraSwitchDone(isFrontCamera: Boolean) { seen += "switched" }
        override fun onCameraSwitchError(error: String) { seen += "switch error" }
        fun count(event: String) = seen.count { it == event }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private val events = Events()
    private val capturer = TorchCamera2Capturer(context, "0", events)
    private lateinit var helper: SurfaceTextureHelper

    @Before
    fun setUp() {
        helper = SurfaceTextureHelper.create("helper", null)
    }

    @After
    fun tearDown() {
        capturer.dispose()
        helper.dispose()
    }

    /**
     * Registers camera 0 with the given flash flag; any sizes become YUV_420_888 outputs, and with
     * none the characteristics carry no stream map.
     */
    private fun addCamera(flash: Boolean = true, vararg sizes: Size) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        if (sizes.isNotEmpty()) {
            val map = StreamConfigurationMapBuilder.newBuilder()
            sizes.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(cameraManager).addCamera("0", characteristics)
    }

    /**
     * Reads a private capturer field by name through reflection; a renamed field makes the test
     * fail with NoSuchFieldException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        TorchCamera2Capturer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(capturer) as T

    /**
     * Runs queued work on the camera thread, then on the helper's looper; a chain that posts back
     * again, as in a format change, needs a second call.
     */
    private fun idle() {
        shadowOf(field<HandlerThread>("cameraThread").looper).idle()
        shadowOf(helper.handler.looper).idle()
    }

    /**
     * Counts devices the shadow manager created that still accept createCaptureRequest, which the
     * tests take as the number still open.
     */
    @Suppress("UNCHECKED_CAST")
    private fun openCameras() = (ShadowCameraManager::class.java.getDeclaredField("createdCameras")
        .apply { isAccessible = true }.get(null) as Set<CameraDevice>)
        .count { runCatching { it.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }.isSuccess }

    private fun request() = field<CaptureRequest.Builder>("requestBuilder").build()

    /**
     * initialize has to come before startCapture; the width and height are the request, and the
     * delivered size can differ.
     */
    private fun start(width: Int = 1280, height: Int = 720) {
        capturer.initialize(helper, context, events)
        capturer.startCapture(width, height, 30)
        idle()
    }

    /**
     * Forces one frame through the helper and returns the newest frame event, whose text holds the
     * delivered buffer size.
     */
    private fun frameSize(): String {
        helper.forceFrame()
        idle()
        return events.seen.last { it.startsWith("frame") }
    }

    @Test
    fun captureStartsDeliversFramesAndStops() {
        addCamera(true, Size(1920, 1080), Size(640, 480))
        start()
        assertEquals(listOf("started true"), events.seen)
        // 1280x720 isn't listed, and the expected 1920x1080 (area 2,073,600) wins over 640x480
        // even though 307,200 is nearer in area to 921,600.
        assertEquals("frame 1920x1080", frameSize())

        capturer.stopCapture()
        assertEquals(listOf("stopped", "closed"), events.seen.takeLast(2))
    }

    @Test
    fun changeCaptureFormatRestartsAtTheNewSize() {
        addCamera(true, Size(1920, 1080), Size(640, 480))
        start()
        // A format change is a stop and a fresh start: stopped and closed fall between two
        // successful starts, and the next frame has the new size.
        capturer.changeCaptureFormat(640, 480, 30)
        idle()
        idle()
        assertEquals(listOf("started true", "stopped", "closed", "started true"), events.seen)
        assertEquals("frame 640x480", frameSize())
    }

    @Test
    fun changeCaptureFormatWhileOpeningClosesTheFirstCamera() {
        addCamera()
        val gate = CountDownLatch(1)
        // The latch blocks the camera thread so startCapture and changeCaptureFormat both queue
        // before the first open runs, making the change arrive while the camera is opening.
        field<Handler>("cameraHandler").post { gate.await() }
        capturer.initialize(helper, context, events)
        capturer.startCapture(1280, 720, 30)
        capturer.changeCaptureFormat(1280, 720, 30)
        gate.countDown()
        idle()
        idle()
        // No start is reported for the first open, one device is left open and the lock's single
        // permit is free again.
        assertEquals(listOf("stopped", "closed", "started true"), events.seen)
        assertEquals(1, openCameras())
        assertEquals(1, field<Semaphore>("cameraLock").availablePermits())
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun aCameraInUseFailsTheStartAndFreesTheLock() {
        addCamera()
        start()
        // CAMERA_IN_USE from openCamera gives a failed start and an error, and the lock is
        // released for a later start.
        assertEquals(listOf("started false", "error"), events.seen)
        assertEquals(1, field<Semaphore>("cameraLock").availablePermits())
    }

    @Test
    fun aStartThatCannotTakeTheLockFailsAndStopsListening() {
        addCamera()
        // With the only permit held elsewhere the start fails; the forced frame then yields no
        // frame event, so the capturer no longer listens to the helper.
        field<Semaphore>("cameraLock").acquire()
        start()
        helper.forceFrame()
        idle()
        assertEquals(listOf("started false", "error"), events.seen)
    }

    @Test
    fun sizeFallsBackToClosestAreaThenToTheRequest() {
        // Neither square size fits 1280x720; the expected 640x640 has area 409,600, nearer 921,600
        // than 2000x2000's 4,000,000.
        addCamera(true, Size(640, 640), Size(2000, 2000))
        start(1280, 720)
        assertEquals("frame 640x640", frameSize())
        capturer.stopCapture()
        // Re-adding camera 0 without sizes leaves no stream map, and the next start delivers the
        // requested 800x600 unchanged.
        shadowOf(cameraManager).removeCamera("0")
        addCamera(true)
        start(800, 600)
        assertEquals("frame 800x600", frameSize())
    }

    @Test
    fun startWithoutInitializeReportsAnError() {
        addCamera()
        // Without initialize, startCapture reports only an error and no start event.
        capturer.startCapture(1280, 720, 30)
        assertEquals(listOf("error"), events.seen)
    }

    @Test
    fun disposeEndsTheCameraThread() {
        addCamera()
        start()
        val thread = field<HandlerThread>("cameraThread")
        // dispose has to end the camera HandlerThread, not only stop capture.
        capturer.dispose()
        assertFalse(thread.isAlive)
    }

    @Test
    fun torchFollowsSetTorchWhenTheCameraHasAFlash() {
        addCamera(flash = true)
        start()
        // The torch goes through the capture request: FLASH_MODE switches between TORCH and OFF
        // when FLASH_INFO_AVAILABLE is true.
        capturer.setTorch(true)
        idle()
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request().get(CaptureRequest.FLASH_MODE))
        capturer.setTorch(false)
        idle()
        assertEquals(CaptureRequest.FLASH_MODE_OFF, request().get(CaptureRequest.FLASH_MODE))
    }

    @Test
    fun torchLeavesACameraWithoutFlashAlone() {
        addCamera(flash = false)
        start()
        capturer.setTorch(true)
        idle()
        // Without a flash the request never gets FLASH_MODE, so the key reads null.
        assertNull(request().get(CaptureRequest.FLASH_MODE))
    }

    @Test
    fun recordingAddsTheSurfaceToANewSession() {
        addCamera()
        start()
        val session = field<Any>("captureSession")
        val recorder = Surface(SurfaceTexture(1))
        // Recording builds a new capture session whose request targets both the recorder and the
        // preview surface.
        assertTrue(capturer.requestStartRecording(recorder))
        assertNotSame(session, field("captureSession"))
        assertTrue(request().containsTarget(recorder))
        assertTrue(request().containsTarget(field("previewSurface")))

        capturer.stopCapture()
        // Once capture has stopped, the same call returns false.
        assertFalse(capturer.requestStartRecording(recorder))
    }

    @Test
    @Config(shadows = [OneSurfaceDevice::class])
    fun recordingFailsWhenTheSessionCannotBeConfigured() {
        addCamera()
        start()
        // The device refuses two surfaces, so requestStartRecording returns false before any idle,
        // and the configure failure later arrives as an error event.
        assertFalse(capturer.requestStartRecording(Surface(SurfaceTexture(1))))
        idle()
        assertEquals("error", events.seen.last())
    }

    @Test
    fun switchingCamerasIsRefused() {
        // Both switchCamera forms answer with a switch error, with no camera added at all.
        capturer.switchCamera(events)
        capturer.switchCamera(events, "1")
        idle()
        assertEquals(2, events.count("switch error"))
        assertFalse(capturer.isScreencast)
    }

    @Test
    fun disconnectIsReportedAndTheCameraReopens() {
        addCamera()
        start()
        // A disconnect is reported, the lock's permit comes back, and a new startCapture opens the
        // camera again.
        shadowOf(cameraManager).triggerDisconnect()
        idle()
        assertEquals(listOf("started true", "disconnected"), events.seen)
        assertEquals(1, field<Semaphore>("cameraLock").availablePermits())
        capturer.startCapture(1280, 720, 30)
        idle()
        assertEquals("started true", events.seen.last())
    }

    @Test
    fun onlyATurnBetweenPortraitAndLandscapeRebuildsTheSession() {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        addCamera()
        start()
        // Sends one accelerometer reading, then advances the camera thread 100 ms so delayed work
        // runs before both loopers are drained.
        fun turn(x: Float, y: Float) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build())
            shadowOf(field<HandlerThread>("cameraThread").looper).idleFor(Duration.ofMillis(100))
            idle()
        }
        // 0° to 180° keeps the same axis and restarts nothing; 180° to 90° crosses between
        // portrait and landscape and adds a second successful start.
        turn(0f, -9.8f) // 0° to 180°
        assertEquals(1, events.count("started true"))
        turn(-9.8f, 0f) // 180° to 90°
        assertEquals(2, events.count("started true"))
    }
}
