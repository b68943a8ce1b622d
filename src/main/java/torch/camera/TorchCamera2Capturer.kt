/*
 * Streams frames from one fixed Camera2 camera into WebRTC through a SurfaceTextureHelper, with a
 * switchable torch and an optional second output surface for recording. Camera work runs on a
 * private handler thread. startCapture picks a sensor size, starts the frame listener, takes a
 * one-permit lock and opens the camera; onOpened then builds a capture session, and onConfigured
 * starts a repeating request aimed at the preview surface and any recorder surface. The volatile
 * cameraState, the lock and the device field are shared by these callbacks and by stopCapture,
 * which may run on another thread, so an open still in flight is closed by whichever side sees it
 * last. Rotation between portrait and landscape, and a recording request, rebuild the session from
 * scratch.
 */
package torch.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import androidx.activity.ActivityHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper

/**
 * Bound to one camera id for its whole life; both switchCamera overloads refuse to switch.
 */
@SuppressLint("StaticFieldLeak")
class TorchCamera2Capturer(
    private val appContext: Context,
    private val cameraId: String,
    private val eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {

    companion object {
        private const val TAG = "TorchCamera2Capturer"

        /**
         * No status for an open camera is defined, so cameraState stays OPENING from openCamera
         * until a stop, error or disconnect resets it; recreateSession accepts OPENING as running.
         */
        internal const val CAMERA_STATUS_IDLE = 1
        internal const val CAMERA_STATUS_OPENING = 2
        internal const val CAMERA_STATUS_CLOSING = 5

        /**
         * Returns an exact match if one exists, else the size closest in area among those whose
         * aspect ratio is within 0.05 of the target. For example, a target of 1280x720 (1.78) with
         * [1920x1080, 1280x960, 640x480] has no exact match, only 1920x1080 matches the ratio, so
         * it is returned. With no sizes, the requested size itself comes back.
         */
        private fun chooseSize(sizes: Array<Size>, targetWidth: Int, targetHeight: Int): Size {
            if (sizes.isEmpty()) return Size(targetWidth, targetHeight)

            val targetRatio = targetWidth.toDouble() / targetHeight

            val exact = sizes.find { it.width == targetWidth && it.height == targetHeight }
            if (exact != null) return exact

            val matchingRatio = sizes.filter { size ->
                val ratio = size.width.toDouble() / size.height
                abs(ratio - targetRatio) < 0.05
            }

            // When no ratio is close, the area rule is applied to every size, so 1280x720 against
            // [1280x960, 640x480] gives 1280x960.
            val candidates = if (matchingRatio.isNotEmpty()) matchingRatio else sizes.toList()
            return candidates.minByOrNull { size ->
                abs(size.width * size.height - targetWidth * targetHeight)
            } ?: sizes[0]
        }
    }

    private val cameraManager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Written on the camera thread and by stopCapture, and read by the frame listener, so volatile
     * keeps every thread on the latest value.
     */
    @Volatile private var cameraState = CAMERA_STATUS_IDLE

    // Background thread for all camera operations
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    /**
     * Every camera callback and posted task runs on this handler, so they run one at a time in
     * post order.
     */
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * One permit guards the open camera. startCapture takes it before openCamera; onOpened gives it
     * back, or a failed open when the camera never opened.
     */
    private val cameraLock = Semaphore(1)
    private val lastFrameTimestamp = AtomicLong(0)
    /**
     * How long startCapture waits for the permit before it gives up and reports an error.
     */
    private val closeTimeoutMs = 2000L

    private val transformMatrix = FloatArray(16)

    // Camera state required properties
    private var device: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Kept after onConfigured so setTorch can change the flash mode of the running repeating
     * request.
     */
    private var requestBuilder: CaptureRequest.Builder? = null

    // Frames pipeline
    private var capturerObserver: CapturerObserver? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    @Volatile private var torchEnabled = false
    private var previewSurface: Surface? = null
    private var recorderSurface: Surface? = null
    /**
     * Set by requestStartRecording; the next onConfigured or onConfigureFailed counts it down and
     * clears it.
     */
    private var sessionLatch: CountDownLatch? = null
    /**
     * Latest delayed recreateSession from the orientation listener; a newer turn or stopCapture
     * removes it from the handler before it runs.
     */
    private var pendingTask: Runnable? = null

    // Rotation and orientation
    private var orientationListener: OrientationEventListener? = null
    private var deviceOrientation = 0
    private var sensorOrientation = 0
    private var captureWidth = 0
    private var captureHeight = 0
    private var textureWidth = 0
    private var textureHeight = 0
    private var orientationLocked = false
    private var timestampOffset: Long = 0

    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            Log.d(TAG, "Camera opened")
            // stopCapture ran while the camera was opening and found no device to close.
            if (cameraState != CAMERA_STATUS_OPENING) {
                camera.close()
                cameraLock.release()
                return
            }
            device = camera
            createCaptureSession()
            // Released only now, so a stopCapture waiting for the permit finds the device.
            cameraLock.release()
        }

        override fun onDisconnected(camera: CameraDevice) {
            Log.w(TAG, "Camera disconnected")
            // The state is reset so a later startCapture can reopen. Only a camera that never
            // opened still holds the permit; onOpened gave it back otherwise.
            cameraState = CAMERA_STATUS_IDLE
            if (device == null) cameraLock.release()
            camera.close()
            device = null
            previewSurface?.release()
            eventsHandler?.onCameraDisconnected()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(TAG, "Camera error: $error")
            // Same cleanup as onDisconnected; the error code is only logged and passed on as text.
            cameraState = CAMERA_STATUS_IDLE
            if (device == null) cameraLock.release()
            camera.close()
            device = null
            previewSurface?.release()
            eventsHandler?.onCameraError("Camera error: $error")
        }
    }

    private inner class SessionStateCallback : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            Log.d(TAG, "onConfigured: device=${device != null}, " +
                "hasRecorder=${recorderSurface != null}, recorderValid=${recorderSurface?.isValid}")
            // A device closed before the session came up leaves nothing to drive, so the session
            // is not adopted.
            val dev = device
            if (dev == null) {
                Log.w(TAG, "onConfigured: early return — device=null")
                return
            }
            captureSession = session

            try {
                // A new builder is made from a template on each configure, so the torch flag is
                // applied again here or a rebuilt session would run without the light.
                val builder = dev.createCaptureRequest(
                    if (recorderSurface != null) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW
                )
                previewSurface?.let { builder.addTarget(it) }
                recorderSurface?.let { builder.addTarget(it) }
                if (torchEnabled) {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                }
                requestBuilder = builder
                // No capture callback is given; frames reach WebRTC only through the
                // SurfaceTexture listener.
                session.setRepeatingRequest(builder.build(), null, cameraHandler)
            } catch (e: CameraAccessException) {
                Log.e(TAG, "onConfigured: failed to start repeating request", e)
                // On failure the latch is left standing, so a waiting requestStartRecording
                // returns false after its timeout, and onCapturerStarted is not called.
                return
            }
            capturerObserver?.onCapturerStarted(true)

            // Clearing sessionLatch means only the first configure after a recording request wakes
            // that waiter.
            sessionLatch?.countDown()
            sessionLatch = null
            pendingTask = null
            Log.d(TAG, "onConfigured: capture session confirmed")
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e(TAG, "onConfigureFailed")
            // IDLE makes later recreateSession calls skip until a new start.
            cameraState = CAMERA_STATUS_IDLE
            sessionLatch?.countDown()
            sessionLatch = null
            pendingTask = null
            eventsHandler?.onCameraError("Failed to configure capture session")
        }
    }

    /**
     * Only stores the helper and observer; startCapture fails at once if this has not run.
     */
    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        context: Context,
        capturerObserver: CapturerObserver
    ) {
        this.surfaceTextureHelper = surfaceTextureHelper
        this.capturerObserver = capturerObserver
    }

    @SuppressLint("MissingPermission")
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        Log.d(TAG, "startCapture: requested $width x $height @ $framerate")

        // Checked on the caller's thread, so a missing helper fails before anything is posted.
        val helper = surfaceTextureHelper
        if (helper == null) {
            Log.e(TAG, "surfaceTextureHelper is null")
            capturerObserver?.onCapturerStarted(false)
            eventsHandler?.onCameraError("surfaceTextureHelper not initialized")
            return
        }

        // The rest runs on the camera thread: startCapture returns before the camera opens, and
        // success is reported later from onConfigured.
        cameraHandler.post {
            try {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

                val configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val outputSizes: Array<Size> = configs?.getOutputSizes(ImageFormat.YUV_420_888) ?: emptyArray()

                val sensorSize = chooseSize(outputSizes, width, height)
                captureWidth = sensorSize.width
                captureHeight = sensorSize.height

                Log.d(TAG, "Sensor info: orientation=${sensorOrientation}°, max=${sensorSize}")

                // Texture size follows the chosen sensor size.
                updateCaptureDimensions()
                helper.setTextureSize(textureWidth, textureHeight)

                // A disconnect or camera error leaves the last start's listener set, and the
                // helper takes only one: it is dropped so that a later start can listen again.
                helper.stopListening()
                // Frames arriving after stopCapture sets CLOSING are dropped instead of reaching
                // the observer.
                helper.startListening { frame ->
                    if (cameraState == CAMERA_STATUS_CLOSING) return@startListening
                    lastFrameTimestamp.set(frame.timestampNs)
                    capturerObserver?.onFrameCaptured(frame)
                }

                // The camera writes into the helper's SurfaceTexture, which drives the listener
                // above.
                val outputSurface = Surface(helper.surfaceTexture)
                previewSurface = outputSurface

                orientationListener = object : OrientationEventListener(appContext) {
                    override fun onOrientationChanged(orientation: Int) {
                        // Angles are bucketed around the four right angles: 100 gives 90, 200
                        // gives 180, 300 gives 270, and 20 or 330 give 0.
                        val newOrientation = when (orientation) {
                            OrientationEventListener.ORIENTATION_UNKNOWN -> return
                            in 45..134 -> 90
                            in 135..224 -> 180
                            in 225..314 -> 270
                            else -> 0
                        }
                        // Small wobbles inside a bucket do nothing.
                        if (newOrientation == deviceOrientation) return

                        val swapped = newOrientation == 90 || newOrientation == 270
                        val wasSwapped = deviceOrientation == 90 || deviceOrientation == 270

                        deviceOrientation = newOrientation
                        updateCaptureDimensions()

                        // Only a turn between portrait and landscape buckets, such as 0 to 90,
                        // rebuilds the session; 90 to 270 keeps the same swap state and only
                        // records the new angle.
                        if (swapped != wasSwapped) {
                            helper.setTextureSize(textureWidth, textureHeight)
                            pendingTask?.let { cameraHandler.removeCallbacks(it) }
                            val task = Runnable { recreateSession() }
                            pendingTask = task
                            // Debounced by 100 ms: a further swap inside that window removes the
                            // earlier task and schedules a new one.
                            cameraHandler.postDelayed(task, 100L)
                            Log.d(TAG, "Orientation changed → ${newOrientation}° → recreate session")
                        }
                    }
                }.apply { enable() }

                // Starts from 0 degrees until the listener reports an angle.
                deviceOrientation = 0
                updateCaptureDimensions()
                helper.setTextureSize(textureWidth, textureHeight)

                // Blocks the camera thread up to closeTimeoutMs while an earlier open still holds
                // the permit.
                if (!cameraLock.tryAcquire(closeTimeoutMs, TimeUnit.MILLISECONDS)) {
                    Log.e(TAG, "Timeout waiting for close")
                    // Nothing was opened: the listeners set above are dropped and the start fails.
                    orientationListener?.disable()
                    helper.stopListening()
                    capturerObserver?.onCapturerStarted(false)
                    eventsHandler?.onCameraError("Timeout waiting for close")
                    return@post
                }
                // On success the permit stays held until onOpened, onDisconnected or onError gives
                // it back, or openCamera returns it when the open call throws.
                openCamera()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start capture", e)
                // Any exception before the open, such as an unknown camera id, is reported to both
                // the observer and the events handler.
                capturerObserver?.onCapturerStarted(false)
                eventsHandler?.onCameraError("Failed to start capture: ${e.message}")
            }
        }
    }

    override fun stopCapture() {
        Log.d(TAG, "stopCapture")
        // CLOSING is set first so the frame listener, an in-flight onOpened and any queued
        // recreateSession all see the stop.
        cameraState = CAMERA_STATUS_CLOSING
        orientationListener?.disable()
        orientationListener = null
        pendingTask?.let { cameraHandler.removeCallbacks(it) }
        pendingTask = null
        surfaceTextureHelper?.stopListening()
        try {
            // stopRepeating throws IllegalStateException on a session that is already closed; that
            // case is treated as stopped.
            captureSession?.stopRepeating()
            captureSession?.close()
            captureSession = null
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to stop capture", e)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Capture session already closed by HAL, continuing stop", e)
            captureSession = null
        }
        try {
            // Waiting for the permit lets an open in progress finish first: onOpened then sees
            // CLOSING, closes that camera itself and returns the permit. The permit is handed
            // straight back so the next startCapture can take it; if the wait times out, any
            // device already set is closed anyway.
            val acquired = cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)
            device?.close()
            if (acquired) cameraLock.release()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        device = null
        previewSurface?.release()
        previewSurface = null
        recorderSurface = null
        // IDLE again, so a new startCapture can open the camera.
        cameraState = CAMERA_STATUS_IDLE
        capturerObserver?.onCapturerStopped()
        eventsHandler?.onCameraClosed()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        Log.d(TAG, "changeCaptureFormat: $width x $height @ $framerate")
        // Stop runs on the camera thread, and startCapture posts its work behind it, so the reopen
        // follows the close.
        cameraHandler.post {
            stopCapture()
            startCapture(width, height, framerate)
        }
    }

    override fun dispose() {
        stopCapture()
        // quitSafely lets messages already due finish before the looper ends, and join waits for
        // the thread to exit.
        cameraThread.quitSafely()
        try { cameraThread.join() } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
    }

    private fun updateCaptureDimensions() {
        // Texture dimensions mirror the sensor capture size; the orientations appear only in the
        // log.
        textureWidth = captureWidth
        textureHeight = captureHeight

        Log.d(TAG, "updateCaptureDimensions: sensor=${sensorOrientation}°, device=${deviceOrientation}°, " +
              "texture=${textureWidth}x$textureHeight, sensor=${captureWidth}x$captureHeight")
    }

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        // This overload reports the refusal on the camera thread; the other reports it on the
        // caller's thread.
        cameraHandler.post {
            handler?.onCameraSwitchError("Use constructor with specific cameraId")
        }
    }

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, cameraId: String) {
        handler?.onCameraSwitchError("Use constructor with specific cameraId")
    }

    override fun isScreencast(): Boolean = false

    override fun addMediaRecorderToCamera(
        mediaRecorder: MediaRecorder?,
        resultHandler: CameraVideoCapturer.MediaRecorderHandler?
    ) {
        // Both recorder methods defer to the interface's default implementations; recording here
        // goes through requestStartRecording.
        super.addMediaRecorderToCamera(mediaRecorder, resultHandler)
    }

    override fun removeMediaRecorderFromCamera(resultHandler: CameraVideoCapturer.MediaRecorderHandler?) {
        super.removeMediaRecorderFromCamera(resultHandler)
    }

    /**
     * Adds the recorder surface to the capture session and waits until the new session is configured.
     * Returns false when the session failed or was not configured in time.
     */
    fun requestStartRecording(surface: Surface): Boolean {
        // Blocks the caller up to 1.5 s; called on the camera thread it would always time out,
        // because onConfigured could only run after it returns.
        val latch = CountDownLatch(1)
        cameraHandler.post {
            recorderSurface = surface
            sessionLatch = latch
            recreateSession()
        }
        // onConfigureFailed also releases the latch, but leaves no session.
        val configured = latch.await(1500L, TimeUnit.MILLISECONDS) && captureSession != null
        // The latch is cleared on the camera thread, and only if it is still this call's, so a
        // newer request's latch is left alone.
        if (!configured) {
            Log.w(TAG, "No capture session with recorder surface")
            cameraHandler.post {
                if (sessionLatch === latch) sessionLatch = null
            }
        }
        return configured
    }

    private fun recreateSession() {
        Log.d(TAG, "recreateSession: aborting current session, state=${ActivityHelper.captureSessionStateName(cameraState)}, hasRecorder=${recorderSurface != null}")
        // Runs from posted tasks, so the camera may have stopped since the task was queued.
        if (cameraState == CAMERA_STATUS_CLOSING || cameraState == CAMERA_STATUS_IDLE || device == null) {
            Log.d(TAG, "recreateSession: camera already stopped/closed, skipping")
            return
        }
        try {
            // abortCaptures drops in-flight requests so the old session can close sooner.
            captureSession?.abortCaptures()
            captureSession?.close()
            captureSession = null
            Log.d(TAG, "recreateSession: old session closed")
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to close capture session", e)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Session already closed during recreate", e)
            captureSession = null
        }
        // stopCapture may run on another thread while the old session closes, so the state is
        // checked again.
        if (cameraState == CAMERA_STATUS_CLOSING || cameraState == CAMERA_STATUS_IDLE || device == null) {
            Log.d(TAG, "recreateSession: camera closed after abort, skipping create")
            return
        }
        Log.d(TAG, "recreateSession: creating new session")
        createCaptureSession()
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // Set before the request so onOpened can tell whether a stop came in meanwhile.
        cameraState = CAMERA_STATUS_OPENING

        try {
            cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to open camera", e)
            cameraState = CAMERA_STATUS_IDLE
            // The camera never opened, so the permit taken in startCapture is given back here.
            cameraLock.release()
            capturerObserver?.onCapturerStarted(false)
            eventsHandler?.onCameraError("Failed to open camera: ${e.message}")
        }
    }

    private fun createCaptureSession() {
        // Without a device or a preview surface it only logs, and no session is created.
        val dev = device ?: run {
            Log.e(TAG, "Camera device is null")
            return
        }
        val preview = previewSurface ?: run {
            Log.e(TAG, "Preview surface is null")
            return
        }

        // Build surfaces list: GL preview + recorder.
        // Always create a fresh session — do NOT reuse captureSession.
        val surfaces = mutableListOf(preview).apply {
            recorderSurface?.let { add(it) }
        }

        Log.d(TAG, "createCaptureSession: ${surfaces.size} targets, " +
            "hasRecorder=${recorderSurface != null}, recorderValid=${recorderSurface?.isValid}")

        try {
            // Each call makes a new session; Camera2 closes the device's previous session when a
            // new one is created.
            dev.createCaptureSession(surfaces, SessionStateCallback(), cameraHandler)
            Log.d(TAG, "createCaptureSession: request submitted, waiting for onConfigured")
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to create capture session", e)
        }
    }

    fun setTorch(enabled: Boolean) {
        Log.d(TAG, "setTorch($enabled), current=$torchEnabled, state=${ActivityHelper.captureSessionStateName(cameraState)}")
        // Can be called from any thread; repeating the current value does nothing, so no
        // characteristics query or request is issued.
        if (torchEnabled == enabled) return
        torchEnabled = enabled

        val supported = try {
            val chars = cameraManager.getCameraCharacteristics(cameraId)
            // Only an explicit true counts; a missing key is treated as no flash unit.
            val available = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            Log.d(TAG, "isTorchSupported: $available for camera $cameraId")
            available
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to check torch support", e)
            false
        }

        if (!supported) {
            Log.w(TAG, "Torch not supported on camera $cameraId")
            return
        }

        cameraHandler.post {
            // Before the first onConfigured there is no builder; the flag set above is applied
            // when the session comes up.
            val builder = requestBuilder ?: return@post
            builder.set(
                CaptureRequest.FLASH_MODE,
                if (enabled) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
            )
            try {
                // The stored builder keeps its targets, so resubmitting it changes only the flash
                // mode of the running stream.
                captureSession?.setRepeatingRequest(builder.build(), null, cameraHandler)
            } catch (e: CameraAccessException) {
                Log.e(TAG, "Failed to update torch", e)
            }
        }
    }
}
