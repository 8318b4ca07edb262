/*
 * Records video from the camera that ARCore shares with the app and samples ARCore camera poses
 * into a JSON file next to the video. initialize builds the ARCore session, ranks ARCore camera
 * configs against 1280x720 and picks a MediaRecorder size; startPreview and
 * attachPreviewTextureView each open the camera once a preview request and a preview surface both
 * exist. createCaptureSession rebuilds the Camera2 session from ARCore's surfaces, the preview
 * surface and, while a recording starts, the MediaRecorder surface, and it answers the pending
 * Flutter result from its callbacks. Camera callbacks run on one HandlerThread, while a hidden
 * GLSurfaceView drives Session.update on its render thread and appends poses to framePoses under a
 * lock. stopRecording stops the recorder, writes the JSON, logs cadence statistics, then posts an
 * ARCore pause and a preview-only rebuild to the background thread. Calls are expected in the
 * order initialize, startPreview, startRecording, stopRecording, dispose.
 */
package co.telmelin.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.SharedCamera
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.UnavailableException
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.IOException
import java.util.EnumSet
import java.util.Locale
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * NativeCameraService: ARCore shared camera recording for photogrammetry.
 *
 * - The preview surface is registered as an app surface on the ARCore shared camera.
 * - Recording adds MediaRecorder's surface to the same capture session.
 * - AR poses are captured from ARCore frames while recording and saved next to the video.
 */
class NativeCameraService(
    private val context: Context,
    private val textureRegistry: TextureRegistry
) {
    /**
     * The target size is used twice: to rank ARCore camera configs in initialize and to pick the
     * MediaRecorder output size in chooseOptimalSize.
     */
    companion object {
        private const val TAG = "NativeCameraService"

        private const val TARGET_VIDEO_WIDTH = 1280
        private const val TARGET_VIDEO_HEIGHT = 720
        /**
         * Feeds the MediaRecorder frame rate, the bitrate formula in setupMediaRecorder and the AE
         * target FPS range chosen in chooseTargetFpsRange.
         */
        private const val VIDEO_FRAME_RATE = 30
        private const val VIDEO_BITRATE = 30_000_000
    }

    /**
     * Set in onOpened and cleared on disconnect, error or dispose; startRecording refuses to run
     * while it is null.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Replaced on every createCaptureSession call, which closes the previous session before
     * building the next.
     */
    private var captureSession: CameraCaptureSession? = null
    private var cameraId: String? = null
    private var sharedCamera: SharedCamera? = null
    private var sharedSession: Session? = null
    private var mediaRecorder: MediaRecorder? = null

    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var cameraCharacteristics: CameraCharacteristics? = null
    private var cameraManager: CameraManager? = null

    /**
     * Set only after startPreview gets past the initialization check, and never cleared here, so
     * every later attachPreviewTextureView opens the camera or rebuilds the session.
     */
    private var previewRequested = false
    private var isPreviewActive = false
    /**
     * Becomes true only in onConfigured once the recorder has started; it gates the capture
     * callback and pose collection, and stopRecording clears it before anything else.
     */
    private var isRecording = false
    /**
     * Flutter results held until the session callbacks report success or failure; each is nulled
     * right after it is answered so it is answered at most once.
     */
    private var previewStartResult: MethodChannel.Result? = null
    private var recordingStartResult: MethodChannel.Result? = null
    private var videoPath: String? = null
    /**
     * Recorder surface waiting for a configured session; onOpened and attachPreviewTextureView
     * pass it on, so a recording start survives a camera reopen or a preview reattach.
     */
    private var pendingRecordingSurface: Surface? = null
    /**
     * Only numbers the stop log lines.
     */
    private var recordingStopSequence = 0
    /**
     * Output path with ".mp4" removed; writeArData appends "_ar_data.json", so /x/scan.mp4 gives
     * /x/scan_ar_data.json.
     */
    private var captureBasePath: String? = null

    private var sensorOrientation = 0
    /**
     * Both sizes keep this default until initialize sets both to the same chosen size.
     */
    private var previewSize: Size = Size(1920, 1080)
    private var videoSize: Size = Size(1920, 1080)
    private var previewSurface: Surface? = null
    private var previewSurfaceTexture: SurfaceTexture? = null
    private var previewTextureView: TextureView? = null
    private var poseGlSurfaceView: GLSurfaceView? = null
    private var poseRenderer: PoseRenderer? = null

    /**
     * One stored pose: the 16 floats from Pose.toMatrix, the timestamp used for it, and the
     * failure reason only when tracking is not TRACKING.
     */
    private data class FramePoseData(
        val timestamp: Long,
        val transform: FloatArray,
        val trackingState: String,
        val trackingFailureReason: String?,
    )

    /**
     * Appended on the GL render thread; stopRecording and writeArData copy it inside
     * synchronized(framePoses).
     */
    private val framePoses = mutableListOf<FramePoseData>()
    /**
     * The ARCore tracker is fed from onDrawFrame and the camera tracker from the capture callback;
     * startRecording resets both.
     */
    private val arFrameCadenceTracker = CadenceTracker("ARCore")
    private val cameraCaptureCadenceTracker = CadenceTracker("CameraCapture")
    /**
     * True only between resumeArCoreIfNeeded and pauseArCoreIfNeeded or dispose; onDrawFrame does
     * nothing while it is false.
     */
    private var arCoreResumed = false
    private var arCameraOpened = false

    /**
     * Volatile because the capture callback writes it on the background thread and onDrawFrame
     * reads it on the GL thread as a fallback timestamp.
     */
    @Volatile
    private var lastCameraSensorTimestampNs: Long = 0L

    /**
     * Always -1: the preview goes to a TextureView handed in through attachPreviewTextureView, not
     * to a texture entry.
     */
    fun getTextureId(): Long = -1

    /**
     * Set up the ARCore shared session, pick a camera config and the video size.
     */
    fun initialize(result: MethodChannel.Result) {
        try {
            // Runs first because the camera and session callbacks are posted to this handler; a
            // second call keeps the existing thread.
            startBackgroundThread()

            // The session is created once and reused if initialize is called again; the
            // SHARED_CAMERA feature lets Camera2 and ARCore use one device.
            if (sharedSession == null) {
                sharedSession = Session(context, EnumSet.of(Session.Feature.SHARED_CAMERA))
            }

            val session = sharedSession ?: throw IllegalStateException("AR session not available")
            sharedCamera = session.sharedCamera
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Creates the hidden GL view whose renderer gives ARCore its camera texture and calls
            // update; nothing is created unless context is an Activity.
            ensurePoseGlSurface()

            // Planes, light estimation and depth are switched off because only the camera pose is
            // used.
            val config = Config(session).apply {
                planeFindingMode = Config.PlaneFindingMode.DISABLED
                lightEstimationMode = Config.LightEstimationMode.DISABLED
                focusMode = Config.FocusMode.AUTO
                depthMode = Config.DepthMode.DISABLED
                updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            }
            // A failure here is logged and the session keeps ARCore's default camera config.
            try {
                val cameraConfigFilter = CameraConfigFilter(session).apply {
                    setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30))
                }
                val supportedConfigs = session.getSupportedCameraConfigs(cameraConfigFilter)
                supportedConfigs.forEachIndexed { index, cameraConfig ->
                    Log.d(
                        TAG,
                        "SharedCamera supported config[$index]: " +
                            "CPU ${cameraConfig.imageSize}, GPU ${cameraConfig.textureSize}, FPS ${cameraConfig.fpsRange}"
                    )
                }
                // Ranked by CPU image distance from 1280x720, then GPU texture distance, then
                // larger image first; two configs with a 1280x720 image and textures 1920x1080
                // (distance 1000) and 1280x720 (distance 0) resolve to the second.
                val selectedConfig = supportedConfigs.minWithOrNull(
                    compareBy<CameraConfig> {
                        abs(it.imageSize.width - TARGET_VIDEO_WIDTH) + abs(it.imageSize.height - TARGET_VIDEO_HEIGHT)
                    }.thenBy {
                        abs(it.textureSize.width - TARGET_VIDEO_WIDTH) + abs(it.textureSize.height - TARGET_VIDEO_HEIGHT)
                    }.thenByDescending {
                        it.imageSize.width * it.imageSize.height
                    }
                )
                if (selectedConfig != null) {
                    session.cameraConfig = selectedConfig
                    Log.d(
                        TAG,
                        "SharedCamera selected config: CPU ${selectedConfig.imageSize}, GPU ${selectedConfig.textureSize}, FPS ${selectedConfig.fpsRange}"
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to choose ARCore camera config: ${e.message}")
            }
            // Configured after the camera config is set, so cameraConfig.cameraId below names the
            // device ARCore will share.
            session.configure(config)

            // Camera2 must open this same id so the session shares ARCore's device.
            cameraId = session.cameraConfig.cameraId
            val id = cameraId ?: throw IllegalStateException("ARCore shared camera did not expose a cameraId")
            cameraCharacteristics = cameraManager?.getCameraCharacteristics(id)
            sensorOrientation = cameraCharacteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            // Sizes come from the MediaRecorder output list, and the preview is given the same
            // size so both streams have the same aspect.
            val map = cameraCharacteristics?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val chosenVideoSize = chooseOptimalSize(
                map?.getOutputSizes(MediaRecorder::class.java),
                TARGET_VIDEO_WIDTH,
                TARGET_VIDEO_HEIGHT
            )
            videoSize = chosenVideoSize
            previewSize = chosenVideoSize

            Log.d(
                TAG,
                "Initialized shared camera $cameraId, video size: $videoSize, sensor orientation: $sensorOrientation"
            )

            // Flutter receives the chosen video size; the sensor orientation is sent later with
            // the preview result.
            result.success(
                mapOf(
                    "success" to true,
                    "videoWidth" to videoSize.width,
                    "videoHeight" to videoSize.height,
                )
            )
        } catch (e: UnavailableException) {
            Log.e(TAG, "ARCore unavailable for shared camera: ${e.message}", e)
            result.error("ARCORE_UNAVAILABLE", e.message, null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize shared camera: ${e.message}", e)
            result.error("INIT_ERROR", e.message, null)
        }
    }

    /**
     * Ask ARCore to start the shared camera and preview surface.
     */
    fun startPreview(result: MethodChannel.Result) {
        try {
            // Checked before any camera work; openCamera would throw without this permission.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                result.error("NO_PERMISSION", "Camera permission not granted", null)
                return
            }

            // previewRequested stays false on this path, so the camera is opened only by a later
            // startPreview call.
            if (sharedSession == null || sharedCamera == null || cameraId == null) {
                // Not initialized yet: initialize and let it answer the call.
                initialize(result)
                return
            }

            previewRequested = true
            previewStartResult = result
            // With no surface yet, the call succeeds at once with the sizes, and
            // attachPreviewTextureView opens the camera later with no pending result.
            if (previewSurface == null) {
                result.success(
                    mapOf(
                        "success" to true,
                        "previewWidth" to previewSize.width,
                        "previewHeight" to previewSize.height,
                        "sensorOrientation" to sensorOrientation,
                    )
                )
                previewStartResult = null
                return
            }

            // Either path answers previewStartResult from onConfigured or from a camera or session
            // failure callback.
            if (cameraDevice == null) {
                openSharedCamera()
            } else {
                createCaptureSession(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start preview: ${e.message}", e)
            result.error("PREVIEW_ERROR", e.message, null)
        }
    }

    /**
     * Start recording through the shared-camera capture session.
     */
    fun startRecording(outputPath: String, result: MethodChannel.Result) {
        // Refuses to start while isRecording is set or while preview has no surface or camera.
        if (isRecording) {
            result.error("ALREADY_RECORDING", "Already recording", null)
            return
        }

        if (previewSurface == null || cameraDevice == null) {
            result.error("NOT_READY", "Preview is not active", null)
            return
        }

        try {
            // videoPath must be set before setupMediaRecorder reads it, and clearArData nulls
            // captureBasePath, so it runs before the base path is assigned.
            videoPath = outputPath
            clearArData()
            arFrameCadenceTracker.reset()
            cameraCaptureCadenceTracker.reset()
            lastCameraSensorTimestampNs = 0L
            captureBasePath = outputPath.removeSuffix(".mp4")
            setupMediaRecorder()

            // The recorder surface exists only after prepare; it is kept pending so onOpened or a
            // preview reattach can pass it on.
            pendingRecordingSurface = mediaRecorder?.surface
            recordingStartResult = result
            Log.i(
                TAG,
                "Starting recording to $outputPath at ${videoSize.width}x${videoSize.height} targetFps=$VIDEO_FRAME_RATE"
            )
            // Replaces the preview session with one that also targets the recorder; onConfigured
            // starts the recorder, sets isRecording and answers the result.
            createCaptureSession(pendingRecordingSurface)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording: ${e.message}", e)
            // Any failure before the session is requested releases the recorder. The caller gets
            // RECORD_ERROR and isRecording stays false. A preview session closed on the way is
            // rebuilt.
            cleanupRecorder()
            recordingStartResult = null
            if (captureSession == null) runCatching { createCaptureSession(null) }
            result.error("RECORD_ERROR", e.message, null)
        }
    }

    /**
     * Stop recording and return the written AR data path.
     */
    fun stopRecording(result: MethodChannel.Result) {
        if (!isRecording) {
            result.error("NOT_RECORDING", "Not recording", null)
            return
        }

        try {
            // Times each stage with nanoTime for the completion log.
            val stopSequence = ++recordingStopSequence
            val totalStartNs = System.nanoTime()
            // Cleared before the recorder stops so the capture callback and onDrawFrame stop
            // adding samples.
            isRecording = false

            val recorderStopStartNs = System.nanoTime()
            // MediaRecorder.stop throws a RuntimeException when no valid data was received; that
            // lands in the catch below as STOP_ERROR.
            mediaRecorder?.stop()
            val recorderStopEndNs = System.nanoTime()
            cleanupRecorder()

            // Copied under the lock; writeArData makes its own copy, and both stay the same
            // because isRecording is already false.
            val framesSnapshot = synchronized(framePoses) { framePoses.toList() }
            val arWriteStartNs = System.nanoTime()
            val arDataPath = writeArData()
            val arWriteEndNs = System.nanoTime()
            val arWriteMs = (arWriteEndNs - arWriteStartNs) / 1_000_000.0
            val arCadence = arFrameCadenceTracker.snapshot()
            // Rebuilt from the saved pose timestamps, so arFrameFps describes the poses actually
            // in the file.
            val poseFileCadence = snapshotPoseCadence(framesSnapshot)
            val cameraCaptureCadence = cameraCaptureCadenceTracker.snapshot()
            // Measured from the start of the stop to the end of the AR write, without the logging.
            val totalStopMs = (arWriteEndNs - totalStartNs) / 1_000_000.0
            Log.i(
                TAG,
                "Stop#${stopSequence} complete video=$videoPath poses=${framePoses.size} totalStopMs=${"%.2f".format(Locale.US, totalStopMs)} recorderStopMs=${"%.2f".format(Locale.US, (recorderStopEndNs - recorderStopStartNs) / 1_000_000.0)} arWriteMs=${"%.2f".format(Locale.US, arWriteMs)}"
            )
            Log.i(TAG, cameraCaptureCadence.toLogString())
            Log.i(TAG, arCadence.toLogString())
            Log.i(TAG, poseFileCadence.toLogString())

            // Posted so the result returns without waiting for the ARCore pause and the session
            // rebuild; a rebuild that fails, for example with no preview surface, is only logged.
            backgroundHandler?.post {
                try {
                    pauseArCoreIfNeeded()
                } catch (e: Exception) {
                    Log.w(TAG, "Deferred ARCore pause failed: ${e.message}")
                }
                try {
                    createCaptureSession(null)
                } catch (e: Exception) {
                    Log.w(TAG, "Deferred preview restore failed: ${e.message}")
                }
            }

            // arDataPath is null when no base path was set or the write failed; the video path is
            // returned either way.
            result.success(
                mapOf(
                    "success" to true,
                    "videoPath" to videoPath,
                    "arDataPath" to arDataPath,
                    "poseCount" to framePoses.size,
                    "cameraCaptureFps" to cameraCaptureCadence.fps,
                    "arFrameFps" to poseFileCadence.fps,
                    "stopTotalMs" to totalStopMs,
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording: ${e.message}", e)
            cleanupRecorder()
            // A failed stop also pauses ARCore and restores a preview-only session.
            backgroundHandler?.post {
                runCatching { pauseArCoreIfNeeded() }
                runCatching { createCaptureSession(null) }.onFailure { Log.w(TAG, "Preview restore failed: ${it.message}") }
            }
            result.error("STOP_ERROR", e.message, null)
        }
    }

    /**
     * Release resources.
     */
    fun dispose() {
        try {
            // Order: capture session, camera device, recorder, preview surface, GL view, ARCore
            // pause and close, then the thread; an exception is caught once at the end, so the
            // steps after it are skipped.
            isRecording = false
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            cleanupRecorder()

            previewSurface?.release()
            previewSurface = null
            previewSurfaceTexture = null
            previewTextureView = null
            destroyPoseGlSurface()

            // Pause errors are swallowed so the session is still closed.
            try {
                sharedSession?.pause()
            } catch (_: Exception) {
            }
            arCoreResumed = false

            sharedSession?.close()
            sharedSession = null
            sharedCamera = null

            arCameraOpened = false
            isPreviewActive = false

            // Joins the HandlerThread; quitSafely lets messages already due, such as a posted stop
            // cleanup, run first.
            stopBackgroundThread()
            Log.d(TAG, "Disposed shared camera service")
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing shared camera service: ${e.message}", e)
        }
    }

    /**
     * The view is stored even when its SurfaceTexture is not ready; in that case the method
     * returns without a surface and the camera stays closed.
     */
    fun attachPreviewTextureView(textureView: TextureView, width: Int, height: Int) {
        previewTextureView = textureView
        val surfaceTexture = textureView.surfaceTexture ?: return
        previewSurfaceTexture = surfaceTexture
        // Sizes the camera buffer to previewSize so the transform below matches the frames the
        // camera writes.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
        previewSurface?.release()
        previewSurface = Surface(surfaceTexture)
        // Applied with the given size now and again after layout with the view's real size.
        configurePreviewTransform(width, height)
        textureView.post {
            configurePreviewTransform(textureView.width, textureView.height)
        }
        // Only after startPreview; the rebuild carries any pending recording surface so a
        // recording start in progress is kept.
        if (previewRequested) {
            if (cameraDevice == null) {
                openSharedCamera()
            } else {
                createCaptureSession(pendingRecordingSurface)
            }
        }
    }

    fun updatePreviewTextureViewSize(width: Int, height: Int) {
        configurePreviewTransform(width, height)
    }

    /**
     * The identity check keeps a late detach from an old view from clearing a newer one; the
     * capture session is left open, and the next createCaptureSession throws until a surface is
     * attached again.
     */
    fun detachPreviewTextureView(textureView: TextureView) {
        if (previewTextureView !== textureView) {
            return
        }
        previewTextureView = null
        previewSurfaceTexture = null
        previewSurface?.release()
        previewSurface = null
        isPreviewActive = false
    }

    /**
     * Runs dispose on a new thread because it joins the background thread and closes the camera,
     * which can block the caller.
     */
    fun disposeAsync() {
        Thread(
            {
                dispose()
            },
            "SharedCameraDispose",
        ).start()
    }

    /**
     * Needs initialize to have run; each missing piece throws IllegalStateException to the caller.
     */
    private fun openSharedCamera() {
        val manager = cameraManager ?: throw IllegalStateException("CameraManager not initialized")
        val id = cameraId ?: throw IllegalStateException("cameraId not initialized")
        val shared = sharedCamera ?: throw IllegalStateException("SharedCamera not initialized")

        manager.openCamera(
            id,
            shared.createARDeviceStateCallback(object : CameraDevice.StateCallback() {
                // Building the session here answers any pending preview or recording result.
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    arCameraOpened = true
                    createCaptureSession(pendingRecordingSurface)
                }

                // Both pending results fail with CAMERA_ERROR so Flutter is not left waiting.
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDevice = null
                    captureSession = null
                    arCameraOpened = false
                    previewStartResult?.error("CAMERA_ERROR", "Camera disconnected", null)
                    previewStartResult = null
                    recordingStartResult?.error("CAMERA_ERROR", "Camera disconnected", null)
                    recordingStartResult = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraDevice = null
                    arCameraOpened = false
                    previewStartResult?.error("CAMERA_ERROR", "Camera error: $error", null)
                    previewStartResult = null
                    recordingStartResult?.error("CAMERA_ERROR", "Camera error: $error", null)
                    recordingStartResult = null
                }
            }, backgroundHandler),
            backgroundHandler
        )
    }

    /**
     * Every call discards the old session and builds a new one; the four checks throw
     * IllegalStateException before anything is changed.
     */
    private fun createCaptureSession(recordingSurface: Surface?) {
        val device = cameraDevice ?: throw IllegalStateException("Camera device not ready")
        val shared = sharedCamera ?: throw IllegalStateException("SharedCamera not ready")
        val id = cameraId ?: throw IllegalStateException("cameraId not ready")
        val previewSurface = previewSurface ?: throw IllegalStateException("Preview surface not ready")

        // A camera device keeps one active session, so the old one is closed and dropped before
        // the new one is requested.
        captureSession?.close()
        captureSession = null

        val surfaces = mutableListOf(previewSurface)

        if (recordingSurface != null) {
            surfaces.add(recordingSurface)
        }

        // ARCore is told the app's extra surfaces before the session is created, and the session
        // gets ARCore's surfaces plus the app's, so ARCore keeps receiving frames.
        shared.setAppSurfaces(id, surfaces)
        val sessionSurfaces = shared.arCoreSurfaces.toMutableList()
        sessionSurfaces.addAll(surfaces)

        // The record template is used only when a recorder surface is added.
        val template = if (recordingSurface != null) {
            CameraDevice.TEMPLATE_RECORD
        } else {
            CameraDevice.TEMPLATE_PREVIEW
        }

        // The repeating request targets every session surface, so the preview, the recorder and
        // ARCore all receive each frame.
        val requestBuilder = device.createCaptureRequest(template).apply {
            sessionSurfaces.forEach { addTarget(it) }
        }
        applyPhotogrammetrySettings(requestBuilder)

        device.createCaptureSession(
            sessionSurfaces,
            shared.createARSessionStateCallback(object : CameraCaptureSession.StateCallback() {
                // The recorder starts only once the session that feeds its surface is streaming;
                // ARCore is resumed after that, and the result is answered last.
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    try {
                        session.setRepeatingRequest(requestBuilder.build(), captureResultCallback, backgroundHandler)
                        isPreviewActive = true

                        if (recordingSurface != null) {
                            mediaRecorder?.start()
                            isRecording = true
                            resumeArCoreIfNeeded()
                            recordingStartResult?.success(mapOf("success" to true))
                            recordingStartResult = null
                        } else {
                            previewStartResult?.success(
                                mapOf(
                                    "success" to true,
                                    "previewWidth" to previewSize.width,
                                    "previewHeight" to previewSize.height,
                                    "sensorOrientation" to sensorOrientation,
                                )
                            )
                            previewStartResult = null
                            // Reapplies the preview scale now that frames flow, with the view's
                            // current size.
                            previewTextureView?.let { textureView ->
                                configurePreviewTransform(textureView.width, textureView.height)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start repeating request: ${e.message}", e)
                        if (recordingSurface != null) cleanupRecorder()
                        recordingStartResult?.error("SESSION_ERROR", e.message, null)
                        recordingStartResult = null
                        previewStartResult?.error("SESSION_ERROR", e.message, null)
                        previewStartResult = null
                    } finally {
                        // The pending surface is cleared whether the request succeeded or threw.
                        pendingRecordingSurface = null
                    }
                }

                // The recorder is released only for a recording session; both pending results fail
                // with SESSION_ERROR.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    pendingRecordingSurface = null
                    if (recordingSurface != null) cleanupRecorder()
                    recordingStartResult?.error("SESSION_ERROR", "Failed to configure shared camera session", null)
                    recordingStartResult = null
                    previewStartResult?.error("SESSION_ERROR", "Failed to configure shared camera preview", null)
                    previewStartResult = null
                }
            }, backgroundHandler),
            backgroundHandler
        )
    }

    /**
     * Idempotent through arCoreResumed; if resume fails the flag stays false, onDrawFrame ignores
     * every frame and the recording proceeds with no poses.
     */
    private fun resumeArCoreIfNeeded() {
        if (arCoreResumed) return

        val session = sharedSession ?: return
        try {
            session.resume()
            arCoreResumed = true
            // Restarts the GL render thread so onDrawFrame keeps calling session.update while
            // recording.
            poseGlSurfaceView?.onResume()
            Log.i(TAG, "ARCore resumed for shared camera recording")
        } catch (e: CameraNotAvailableException) {
            Log.e(TAG, "Failed to resume ARCore shared session: ${e.message}", e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected ARCore resume failure: ${e.message}", e)
        }
    }

    /**
     * The flag is cleared and the GL view paused even when the pause throws.
     */
    private fun pauseArCoreIfNeeded() {
        if (!arCoreResumed) return

        try {
            sharedSession?.pause()
        } catch (_: Exception) {
        } finally {
            arCoreResumed = false
            poseGlSurfaceView?.onPause()
            Log.i(TAG, "ARCore paused for shared camera recording")
        }
    }

    @Throws(IOException::class)
    private fun setupMediaRecorder() {
        // Bitrate is width*height*fps/2, clamped to Int range and raised to at least 5 Mbps:
        // 1280x720 at 30 fps gives 13,824,000, while 640x480 gives 4,608,000 and is raised to
        // 5,000,000.
        val targetVideoBitRate = maxOf(
            5_000_000,
            minOf(
                (videoSize.width.toLong() * videoSize.height.toLong() * VIDEO_FRAME_RATE.toLong()) / 2L,
                Int.MAX_VALUE.toLong()
            ).toInt()
        )

        // The setters follow MediaRecorder's required order: source, then format, then output,
        // encoder settings and size, then prepare.
        mediaRecorder = MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(videoPath)
            setVideoEncodingBitRate(targetVideoBitRate)
            setVideoFrameRate(VIDEO_FRAME_RATE)
            setVideoSize(videoSize.width, videoSize.height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            // Stores the sensor orientation as a rotation hint, so players turn the landscape
            // sensor frames upright.
            setOrientationHint(sensorOrientation)
            prepare()
        }

        Log.d(TAG, "MediaRecorder: ${videoSize.width}x${videoSize.height} @ ${targetVideoBitRate / 1_000_000}Mbps")
    }

    /**
     * Runs on backgroundHandler for every completed frame of the repeating request, but records
     * only while recording.
     */
    private val captureResultCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            if (!isRecording) return
            val sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
            lastCameraSensorTimestampNs = sensorTimestamp
            cameraCaptureCadenceTracker.record(sensorTimestamp)
        }
    }

    /**
     * reset and release are wrapped separately so a failed reset still releases the recorder; the
     * pending surface is dropped with it.
     */
    private fun cleanupRecorder() {
        try { mediaRecorder?.reset() } catch (_: Exception) {}
        try { mediaRecorder?.release() } catch (_: Exception) {}
        mediaRecorder = null
        pendingRecordingSurface = null
    }

    /**
     * Writes a JSON object with version, coordinate_system and a frames array; returns the written
     * path, or null with no base path or on any failure.
     */
    private fun writeArData(): String? {
        val basePath = captureBasePath ?: return null
        val arDataPath = "${basePath}_ar_data.json"

        return try {
            val root = JSONObject()
            root.put("version", 1)
            root.put("coordinate_system", "arcore")

            val frames = JSONArray()
            for (frame in synchronized(framePoses) { framePoses.toList() }) {
                val f = JSONObject().apply {
                    put("timestamp", frame.timestamp)
                    val matrix = JSONArray()
                    for (v in frame.transform) matrix.put(v.toDouble())
                    put("transform_matrix", matrix)
                    put("tracking_state", frame.trackingState)
                    frame.trackingFailureReason?.let { put("tracking_failure_reason", it) }
                }
                frames.put(f)
            }

            root.put("frames", frames)
            // Written with two-space indentation, replacing any file already at that path.
            File(arDataPath).writeText(root.toString(2))
            arDataPath
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write AR data: ${e.message}", e)
            null
        }
    }

    /**
     * Timing summary in milliseconds; fps counts intervals over the span between the first and
     * last sample.
     */
    private data class CadenceSnapshot(
        val name: String,
        val samples: Int,
        val fps: Double,
        val minDeltaMs: Double,
        val maxDeltaMs: Double,
        val avgDeltaMs: Double,
        val droppedGapCount: Int,
    ) {
        fun toLogString(): String = String.format(
            Locale.US,
            "%s cadence: samples=%d fps=%.2f avgDeltaMs=%.2f minDeltaMs=%.2f maxDeltaMs=%.2f droppedGaps=%d",
            name,
            samples,
            fps,
            avgDeltaMs,
            minDeltaMs,
            maxDeltaMs,
            droppedGapCount,
        )
    }

    /**
     * Accumulates timestamp deltas; the first sample only sets the start, non-positive timestamps
     * and non-increasing deltas are skipped, and every method is synchronized because the camera
     * and GL threads feed the trackers.
     */
    private class CadenceTracker(private val name: String) {
        private var firstTimestampNs: Long = -1L
        private var lastTimestampNs: Long = -1L
        private var sampleCount: Int = 0
        private var totalDeltaNs: Long = 0L
        private var minDeltaNs: Long = Long.MAX_VALUE
        private var maxDeltaNs: Long = 0L
        private var droppedGapCount: Int = 0

        @Synchronized
        fun reset() {
            firstTimestampNs = -1L
            lastTimestampNs = -1L
            sampleCount = 0
            totalDeltaNs = 0L
            minDeltaNs = Long.MAX_VALUE
            maxDeltaNs = 0L
            droppedGapCount = 0
        }

        @Synchronized
        fun record(timestampNs: Long) {
            if (timestampNs <= 0L) return
            if (firstTimestampNs < 0L) {
                firstTimestampNs = timestampNs
                lastTimestampNs = timestampNs
                sampleCount = 1
                return
            }
            val deltaNs = timestampNs - lastTimestampNs
            if (deltaNs <= 0L) return
            sampleCount += 1
            totalDeltaNs += deltaNs
            if (deltaNs < minDeltaNs) minDeltaNs = deltaNs
            if (deltaNs > maxDeltaNs) maxDeltaNs = deltaNs
            // A delta above 40 ms, more than one 33.3 ms frame at 30 fps, counts as a dropped gap.
            if (deltaNs > 40_000_000L) droppedGapCount += 1
            lastTimestampNs = timestampNs
        }

        @Synchronized
        fun snapshot(): CadenceSnapshot {
            // For samples at 1.000 s, 1.0333 s and 1.100 s: 3 samples, 2 intervals, span 100 ms,
            // fps 20, avg 50 ms, min 33.3 ms, max 66.7 ms, one dropped gap.
            val intervals = (sampleCount - 1).coerceAtLeast(0)
            val spanNs = if (firstTimestampNs >= 0L && lastTimestampNs > firstTimestampNs) {
                lastTimestampNs - firstTimestampNs
            } else {
                0L
            }
            // With fewer than two samples both fps and average are 0.
            val fps = if (spanNs > 0L && intervals > 0) {
                (intervals * 1_000_000_000.0) / spanNs.toDouble()
            } else {
                0.0
            }
            val avgDeltaMs = if (intervals > 0) {
                totalDeltaNs.toDouble() / intervals.toDouble() / 1_000_000.0
            } else {
                0.0
            }
            return CadenceSnapshot(
                name = name,
                samples = sampleCount,
                fps = fps,
                minDeltaMs = if (minDeltaNs == Long.MAX_VALUE) 0.0 else minDeltaNs / 1_000_000.0,
                maxDeltaMs = maxDeltaNs / 1_000_000.0,
                avgDeltaMs = avgDeltaMs,
                droppedGapCount = droppedGapCount,
            )
        }
    }

    /**
     * A fresh tracker over the stored poses, so the figures match the file rather than the live
     * counter.
     */
    private fun snapshotPoseCadence(framesSnapshot: List<FramePoseData>): CadenceSnapshot {
        val tracker = CadenceTracker("ARCorePoseFile")
        for (frame in framesSnapshot) {
            tracker.record(frame.timestamp)
        }
        return tracker.snapshot()
    }

    /**
     * Runs before each recording so poses from an earlier take never reach the new file.
     */
    private fun clearArData() {
        synchronized(framePoses) { framePoses.clear() }
        captureBasePath = null
    }

    /**
     * Idempotent; a 1x1 transparent GLSurfaceView in the content view gives a GL thread and
     * context without showing anything, and it starts paused until ARCore resumes.
     */
    private fun ensurePoseGlSurface() {
        if (poseGlSurfaceView != null) return

        val activity = context as? Activity ?: return
        val decorView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val renderer = PoseRenderer()
        val glSurfaceView = GLSurfaceView(activity).apply {
            setEGLContextClientVersion(2)
            // Keeps the EGL context across pauses, so the texture name given to ARCore stays valid
            // when recording pauses and resumes.
            preserveEGLContextOnPause = true
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            alpha = 0f
        }
        decorView.addView(glSurfaceView, FrameLayout.LayoutParams(1, 1))
        poseRenderer = renderer
        poseGlSurfaceView = glSurfaceView
        glSurfaceView.onPause()
    }

    private fun destroyPoseGlSurface() {
        val glSurfaceView = poseGlSurfaceView ?: return
        try {
            glSurfaceView.onPause()
        } catch (_: Exception) {
        }
        // dispose() runs on its own thread, and only the main thread may touch the view hierarchy.
        (glSurfaceView.parent as? ViewGroup)?.apply { post { removeView(glSurfaceView) } }
        poseGlSurfaceView = null
        poseRenderer = null
    }

    /**
     * An inner class so the render thread reads the service's session, flags and pose list
     * directly.
     */
    private inner class PoseRenderer : GLSurfaceView.Renderer {
        private var cameraTextureId: Int = 0

        /**
         * ARCore needs a camera texture name before update can run, so one is created on this GL
         * context.
         */
        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            cameraTextureId = createExternalTexture()
            try {
                sharedSession?.setCameraTextureName(cameraTextureId)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set ARCore camera texture: ${e.message}", e)
            }
        }

        override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
        }

        /**
         * update runs whenever ARCore is resumed, so ARCore keeps consuming frames, but poses are
         * stored only while recording.
         */
        override fun onDrawFrame(gl: GL10) {
            val session = sharedSession ?: return
            if (!arCoreResumed) return

            try {
                val frame = session.update()
                if (!isRecording) return

                val camera = frame.camera
                // Falls back to the last camera sensor timestamp when ARCore reports a
                // non-positive frame timestamp.
                val timestamp = if (frame.timestamp > 0L) {
                    frame.timestamp
                } else {
                    lastCameraSensorTimestampNs
                }
                arFrameCadenceTracker.record(timestamp)
                val matrix = FloatArray(16)
                camera.displayOrientedPose.toMatrix(matrix, 0)

                // The failure reason is read only when the camera is not tracking; if reading it
                // throws, the reason is left null.
                val trackingReason = if (camera.trackingState != TrackingState.TRACKING) {
                    try {
                        camera.getTrackingFailureReason().name
                    } catch (_: Exception) {
                        null
                    }
                } else {
                    null
                }

                synchronized(framePoses) {
                    framePoses.add(
                        FramePoseData(
                            timestamp = timestamp,
                            transform = matrix,
                            trackingState = camera.trackingState.name,
                            trackingFailureReason = trackingReason,
                        )
                    )
                }
            } catch (_: NotYetAvailableException) {
            } catch (e: CameraNotAvailableException) {
                Log.e(TAG, "ARCore camera unavailable during pose update: ${e.message}", e)
            } catch (e: Exception) {
                Log.e(TAG, "Pose update failed: ${e.message}", e)
            }
        }
    }

    /**
     * Camera frames need the external OES target; linear filtering and clamp-to-edge wrapping are
     * the settings external textures accept.
     */
    private fun createExternalTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        return textures[0]
    }

    /**
     * Scales the TextureView to fill it with the preview while keeping its aspect, cropping the
     * overflow about the center.
     */
    private fun configurePreviewTransform(viewWidth: Int, viewHeight: Int) {
        val textureView = previewTextureView ?: return
        if (viewWidth <= 0 || viewHeight <= 0) return

        // A 90 or 270 degree sensor swaps width and height, so 1280x720 is treated as 720x1280.
        val isRotatedSensor = sensorOrientation % 180 != 0
        val previewWidth = if (isRotatedSensor) previewSize.height.toFloat() else previewSize.width.toFloat()
        val previewHeight = if (isRotatedSensor) previewSize.width.toFloat() else previewSize.height.toFloat()
        if (previewWidth <= 0f || previewHeight <= 0f) return

        val widthRatio = viewWidth / previewWidth
        val heightRatio = viewHeight / previewHeight
        // For 720x1280 in a 1080x2400 view, the ratios are 1.5 and 1.875, so scaleX is 1.25 and
        // scaleY 1: the view widens by a quarter and its sides are cropped.
        val scale = maxOf(widthRatio, heightRatio)
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f

        textureView.apply {
            pivotX = centerX
            pivotY = centerY
            rotation = 0f
            setTransform(Matrix())
            scaleX = scale / widthRatio
            scaleY = scale / heightRatio
        }
    }

    /**
     * Idempotent, so repeated initialize calls keep the handler every pending callback was posted
     * to.
     */
    private fun startBackgroundThread() {
        if (backgroundThread != null) return
        backgroundThread = HandlerThread("SharedCameraBackground").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * quitSafely then join, so the thread finishes messages already due; an interrupt is swallowed
     * and the fields are cleared either way.
     */
    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
        } catch (_: InterruptedException) {
        } finally {
            backgroundThread = null
            backgroundHandler = null
        }
    }

    /**
     * A null or empty list gives the target size itself; sizes above 1920x1440 are dropped, then
     * sorted by aspect gap and then area.
     */
    private fun chooseOptimalSize(choices: Array<Size>?, targetWidth: Int, targetHeight: Int): Size {
        if (choices.isNullOrEmpty()) return Size(targetWidth, targetHeight)

        val targetArea = targetWidth * targetHeight
        val targetAspect = targetWidth.toDouble() / targetHeight.toDouble()

        // Sizes smaller than the target area rank after every larger one.
        return choices
            .filter { it.width <= 1920 && it.height <= 1440 }
            .sortedWith(
                compareBy<Size>(
                    { abs((it.width.toDouble() / it.height.toDouble()) - targetAspect) },
                    {
                        // For target 1280x720, 1920x1080 scores 1,152,000 while 960x540 scores
                        // 403,200 plus Int.MAX_VALUE/2, so the larger size wins.
                        val area = it.width * it.height
                        if (area >= targetArea) area - targetArea else targetArea - area + Int.MAX_VALUE / 2
                    }
                )
            )
            .firstOrNull()
            ?: choices.minByOrNull {
                // Used only when every size exceeds 1920x1440, for example when only 3840x2160 is
                // offered.
                val area = it.width * it.height
                if (area >= targetArea) area - targetArea else targetArea - area + Int.MAX_VALUE / 2
            }
            ?: choices.first()
    }

    /**
     * Turns off processing that alters pixels or geometry per frame, such as stabilization, noise
     * reduction, edge and distortion correction, while keeping auto exposure, focus and white
     * balance.
     */
    private fun applyPhotogrammetrySettings(builder: CaptureRequest.Builder) {
        safeSet(builder, CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD)
        safeSet(builder, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        safeSet(builder, CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
        safeSet(builder, CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
        safeSet(builder, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        safeSet(builder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
        safeSet(builder, CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF)
        safeSet(builder, CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF)
        safeSet(builder, CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_OFF)
        safeSet(builder, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)
        safeSet(builder, CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_OFF)
        safeSet(builder, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        safeSet(builder, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        safeSet(builder, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        safeSet(builder, CaptureRequest.CONTROL_AE_LOCK, false)
        safeSet(builder, CaptureRequest.CONTROL_AWB_LOCK, false)
        // Distortion correction needs API 28 and extended scene mode API 30, so those keys are set
        // only on such devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            safeSet(builder, CaptureRequest.DISTORTION_CORRECTION_MODE, CaptureRequest.DISTORTION_CORRECTION_MODE_OFF)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            safeSet(builder, CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED)
        }
        // Set directly rather than through safeSet.
        chooseTargetFpsRange()?.let { range ->
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        }
    }

    /**
     * Prefers a fixed 30-30 range, then any range ending at 30, then the highest upper bound:
     * among 15-30, 30-30 and 7-60 it takes 30-30, without that 15-30, and with only 15-24 and 7-60
     * it takes 7-60.
     */
    private fun chooseTargetFpsRange(): Range<Int>? {
        val ranges = cameraCharacteristics
            ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return null

        return ranges.firstOrNull { it.lower == VIDEO_FRAME_RATE && it.upper == VIDEO_FRAME_RATE }
            ?: ranges.firstOrNull { it.upper == VIDEO_FRAME_RATE && it.lower <= VIDEO_FRAME_RATE }
            ?: ranges.maxByOrNull { it.upper }
    }

    /**
     * A key the builder rejects with IllegalArgumentException is logged and skipped so the
     * remaining settings still apply.
     */
    private fun <T> safeSet(builder: CaptureRequest.Builder, key: CaptureRequest.Key<T>, value: T) {
        try {
            builder.set(key, value)
        } catch (_: IllegalArgumentException) {
            Log.d(TAG, "CaptureRequest key not supported: ${key.name}")
        }
    }

}
