/*
 * Wires the Flutter engine to native Android code when the engine is configured: a keyframe
 * bridge, a drone manager, two platform view factories and four method channels, each channel
 * handler turning Dart calls into native calls and replies. One NativeCameraService instance is
 * created here and shared by the preview view factory and the native camera channel, so the
 * preview views and the capture calls act on the same object. The camera intrinsics channel reads
 * static Camera2 characteristics of the first back-facing camera and returns them as maps. The
 * upload lifecycle channel answers with fixed values, and the upload service channel forwards to
 * UploadForegroundService.
 */
package co.telmelin.app

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

// -----------------------------------------------------------------------------
// MainActivity
//
// Registers the platform views and method channels used by the Flutter side.
//
// Channels registered here:
//   co.telmelin/native_camera           — Camera2 capture pipeline
//   co.telmelin/upload_lifecycle        — stubbed out on Android
//   co.telmelin/upload_service          — Foreground service binder
//   co.telmelin/camera_intrinsics       — Camera2 lens calibration
//
// Platform views registered here:
//   co.telmelin/native_camera_preview   — hosts the preview TextureView
//   co.telmelin/ar_camera               — AR camera view
// -----------------------------------------------------------------------------
class MainActivity : FlutterActivity() {

    /**
     * Channel names must match the strings used on the Dart side exactly; with a mismatch, Dart
     * calls find no handler and fail there.
     */
    private val INTRINSICS_CHANNEL       = "co.telmelin/camera_intrinsics"
    private val NATIVE_CAMERA_CHANNEL    = "co.telmelin/native_camera"
    private val UPLOAD_LIFECYCLE_CHANNEL = "co.telmelin/upload_lifecycle"
    private val UPLOAD_SERVICE_CHANNEL   = "co.telmelin/upload_service"

    /**
     * Nullable because it is only created inside configureFlutterEngine; the native camera channel
     * handler reads it again on every call.
     */
    private var nativeCameraService: NativeCameraService? = null

    /**
     * Assigned only after init() returns, because also runs init() before the result is stored in
     * the field.
     */
    private var droneManager: DroneManager? = null

    /**
     * super runs first so the default engine setup is complete before the custom registrations
     * below are added.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Register the keyframe capture bridge.
        KeyframeCaptureBridge.register(flutterEngine.dartExecutor.binaryMessenger)

        // DJI drone manager.
        // The manager gets the activity itself, not the application context, and is initialised
        // straight after construction.
        droneManager = DroneManager(this, flutterEngine.dartExecutor.binaryMessenger).also {
            // If init() throws, droneManager stays null and none of the platform views or channels
            // registered after this point are set up.
            it.init()
        }

        // Platform views: AR camera and the native camera preview.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "co.telmelin/ar_camera",
            ARCameraViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
        // Created before the preview factory and the camera channel so both hold the same
        // instance; the !! on the next call cannot fail right after this assignment.
        nativeCameraService = NativeCameraService(this, flutterEngine.renderer)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "co.telmelin/native_camera_preview",
            NativeCameraPreviewViewFactory(nativeCameraService!!)
        )

        // Camera intrinsics channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INTRINSICS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getCameraIntrinsics" -> {
                        // Camera2 exceptions become a CAMERA_ERROR reply carrying the exception
                        // message; a device with no back camera is not an exception and arrives as
                        // a success map with an error key.
                        try { result.success(getCameraIntrinsics()) }
                        catch (e: Exception) { result.error("CAMERA_ERROR", e.message, null) }
                    }
                    "getCameraCapabilities" -> {
                        try { result.success(getCameraCapabilities()) }
                        catch (e: Exception) { result.error("CAMERA_ERROR", e.message, null) }
                    }
                    else -> result.notImplemented()
                }
            }

        // Native camera service (Camera2 pipeline owner).
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_CAMERA_CHANNEL)
            .setMethodCallHandler { call, result ->
                val service = nativeCameraService
                // The field is read once into a local so the non-null value is used for the whole
                // call; a null field yields NO_SERVICE and an early return from the lambda.
                if (service == null) { result.error("NO_SERVICE", "Native camera service not initialized", null); return@setMethodCallHandler }
                // initialize, startPreview, startRecording and stopRecording pass result on, so
                // their reply comes from the service; getTextureId and dispose reply here
                // directly, dispose without waiting for the async teardown.
                when (call.method) {
                    "initialize"      -> service.initialize(result)
                    "getTextureId"    -> result.success(service.getTextureId())
                    "startPreview"    -> service.startPreview(result)
                    "startRecording"  -> {
                        // A missing or blank outputPath, such as "" or "   ", is rejected with
                        // INVALID_ARGS before the service is touched.
                        val path = call.argument<String>("outputPath")
                        if (path.isNullOrBlank()) result.error("INVALID_ARGS", "outputPath is required", null)
                        else service.startRecording(path, result)
                    }
                    "stopRecording"   -> service.stopRecording(result)
                    "dispose"         -> { service.disposeAsync(); result.success(mapOf("success" to true)) }
                    else              -> result.notImplemented()
                }
            }

        // Background-task channel; stubbed on Android.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UPLOAD_LIFECYCLE_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "beginBackgroundTask"  -> result.success(0)
                    "endBackgroundTask"    -> result.success(null)
                    else                   -> result.notImplemented()
                }
            }

        // Android foreground-service binder.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UPLOAD_SERVICE_CHANNEL)
            .setMethodCallHandler { call, result ->
                try {
                    // The try covers every branch, so an exception while starting, updating or
                    // stopping the service becomes an UPLOAD_SERVICE_ERROR reply instead of
                    // escaping the handler.
                    when (call.method) {
                        "start" -> {
                            // Missing arguments fall back to defaults; indeterminate defaults to
                            // true on start but to false on update, so a call that omits it gets
                            // different behaviour in the two branches.
                            val title         = call.argument<String>("title")         ?: "Uploading captures"
                            val progress      = call.argument<Int>("progress")         ?: 0
                            val indeterminate = call.argument<Boolean>("indeterminate") ?: true
                            val status        = call.argument<String>("status")        ?: ""
                            // applicationContext is used, whose lifetime is the process rather
                            // than this activity.
                            UploadForegroundService.start(applicationContext, title, progress, indeterminate, status)
                            result.success(null)
                        }
                        "update" -> {
                            val title         = call.argument<String>("title")         ?: "Uploading captures"
                            val progress      = call.argument<Int>("progress")         ?: 0
                            val indeterminate = call.argument<Boolean>("indeterminate") ?: false
                            val status        = call.argument<String>("status")        ?: ""
                            UploadForegroundService.update(applicationContext, title, progress, indeterminate, status)
                            result.success(null)
                        }
                        "stop" -> {
                            // Stopping takes no arguments; any title, progress or status sent with
                            // the call is ignored.
                            UploadForegroundService.stop(applicationContext)
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("UPLOAD_SERVICE_ERROR", e.message, null)
                }
            }
    }

    /**
     * Takes the first camera in cameraIdList order whose LENS_FACING is BACK, then returns its
     * first focal length and its physical sensor size, both in millimetres, and its full pixel
     * array size. Any characteristic the device omits becomes a null value in the map. From these,
     * focal length in pixels is focal mm / sensor width mm * width px, for example 4.38 / 6.17 *
     * 4032 ≈ 2862.
     */
    private fun getCameraIntrinsics(): Map<String, Any?> {
        val cm = getSystemService(CAMERA_SERVICE) as CameraManager
        var backCameraId: String? = null
        for (id in cm.cameraIdList) {
            val chars = cm.getCameraCharacteristics(id)
            val facing = chars.get(CameraCharacteristics.LENS_FACING)
            if (facing == CameraCharacteristics.LENS_FACING_BACK) { backCameraId = id; break }
        }
        // The Elvis return leaves the function early with a one-entry error map when the loop
        // found no back camera, so callers must check for the error key.
        val cameraId = backCameraId ?: return mapOf("error" to "No back camera found")
        // Characteristics are fetched again for the chosen id instead of reusing the object read
        // inside the loop.
        val chars = cm.getCameraCharacteristics(cameraId)
        // Only the first listed focal length is used, so on a lens with several the others are
        // ignored; the Float is widened to Double for the reply.
        val focal     = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()?.toDouble()
        val sensor    = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val pixelArr  = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
        return mapOf(
            "focalLengthMm"    to focal,
            "sensorWidthMm"    to sensor?.width?.toDouble(),
            "sensorHeightMm"   to sensor?.height?.toDouble(),
            "sensorWidthPx"    to pixelArr?.width,
            "sensorHeightPx"   to pixelArr?.height
        )
    }

    /**
     * Uses the same back-camera selection as getCameraIntrinsics. For each image-processing
     * feature it reports whether a mode that turns it on exists and whether an OFF mode exists,
     * and it also returns the raw mode lists. An array the device does not report makes the
     * derived flags false and its list empty.
     */
    private fun getCameraCapabilities(): Map<String, Any?> {
        val cm = getSystemService(CAMERA_SERVICE) as CameraManager
        var backCameraId: String? = null
        for (id in cm.cameraIdList) {
            val chars = cm.getCameraCharacteristics(id)
            val facing = chars.get(CameraCharacteristics.LENS_FACING)
            if (facing == CameraCharacteristics.LENS_FACING_BACK) { backCameraId = id; break }
        }
        val cameraId = backCameraId ?: return mapOf("error" to "No back camera found")
        val chars = cm.getCameraCharacteristics(cameraId)
        // Comparing the nullable result with == true turns an absent key into false rather than
        // null.
        val hasStabilization = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
            ?.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) == true
        val canDisable = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
            ?.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF) == true
        val hasOis = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ?.contains(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) == true
        val canDisableOis = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ?.contains(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF) == true
        val noiseReductionModes = chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)
        // Present when any mode other than OFF exists: [OFF, FAST] gives has=true and
        // canDisable=true, [FAST] alone gives has=true and canDisable=false, and [OFF] alone gives
        // has=false and canDisable=true.
        val hasNoiseReduction = noiseReductionModes?.any { it != CameraMetadata.NOISE_REDUCTION_MODE_OFF } == true
        val canDisableNoiseReduction = noiseReductionModes?.contains(CameraMetadata.NOISE_REDUCTION_MODE_OFF) == true
        val edgeModes = chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
        // Treat any mode other than OFF as evidence of an edge-enhancement step.
        val hasEdgeEnhancement = edgeModes?.any { it != CameraMetadata.EDGE_MODE_OFF } == true
        val canDisableEdge = edgeModes?.contains(CameraMetadata.EDGE_MODE_OFF) == true
        // Hot pixel correction only reports whether it can be disabled; it has no has flag, and
        // its modes are neither returned as a list nor logged.
        val hotPixelModes = chars.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES)
        val canDisableHotPixelCorrection = hotPixelModes?.contains(CameraMetadata.HOT_PIXEL_MODE_OFF) == true

        Log.d(TAG, "Camera capabilities:")
        Log.d(TAG, "  Video stabilization: has=$hasStabilization, canDisable=$canDisable")
        Log.d(TAG, "  OIS: has=$hasOis, canDisable=$canDisableOis")
        Log.d(TAG, "  Noise reduction: has=$hasNoiseReduction, canDisable=$canDisableNoiseReduction")
        Log.d(TAG, "  Edge enhancement: has=$hasEdgeEnhancement, canDisable=$canDisableEdge")

        // These keys form the contract with the Dart side; toList turns each IntArray into a
        // List<Int>, and a missing array becomes an empty list rather than null.
        return mapOf(
            "cameraId"                       to cameraId,
            "hasVideoStabilization"          to hasStabilization,
            "canDisableVideoStabilization"   to canDisable,
            "hasOIS"                         to hasOis,
            "canDisableOIS"                  to canDisableOis,
            "hasNoiseReduction"              to hasNoiseReduction,
            "canDisableNoiseReduction"       to canDisableNoiseReduction,
            "hasEdgeEnhancement"             to hasEdgeEnhancement,
            "canDisableEdgeEnhancement"      to canDisableEdge,
            "canDisableHotPixelCorrection"   to canDisableHotPixelCorrection,
            "videoStabilizationModes"        to (chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.toList() ?: emptyList<Int>()),
            "oisModes"                       to (chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)?.toList() ?: emptyList<Int>()),
            "noiseReductionModes"            to (chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)?.toList() ?: emptyList<Int>()),
            "edgeModes"                      to (chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)?.toList() ?: emptyList<Int>()),
        )
    }

    companion object {
        /**
         * Log tag for the debug output of getCameraCapabilities.
         */
        private const val TAG = "TelmelinCameraSettings"
    }
}
