/*
 * Routes Flutter calls on the keyframe capture channel to the camera view stored in activeView,
 * replying with an error when no view is set or when the capture state does not fit the request.
 * The handler copies activeView into a local once per call, so a view cleared from another thread
 * during the call is still used the same way for the whole call.
 */
package co.telmelin.app

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Channel co.telmelin/keyframe_capture: startCapture {outputDir} and stopCapture, handed to the open
 * ARCameraView that was created with imageKeyframeCapture=true.
 */
object KeyframeCaptureBridge {
    /** Set by an ARCameraView with keyframe capture while it is open. */
    @Volatile
    var activeView: ARCameraView? = null

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, "co.telmelin/keyframe_capture").setMethodCallHandler { call, result ->
            val view = activeView
            // The branches are tried in order, so an unknown method gets notImplemented even when
            // no view is open, and NO_VIEW comes before any state check.
            when {
                call.method != "startCapture" && call.method != "stopCapture" -> result.notImplemented()
                view == null -> result.error("NO_VIEW", "No AR camera view with keyframe capture is open", null)
                call.method == "startCapture" -> {
                    val outputDir = call.argument<String>("outputDir")
                    when {
                        view.isCapturing -> result.error("ALREADY_CAPTURING", "Keyframe capture already running", null)
                        outputDir.isNullOrBlank() -> result.error("INVALID_ARGS", "outputDir is required", null)
                        else -> { view.startKeyframeCapture(outputDir); result.success(true) }
                    }
                }
                // Only stopCapture reaches this point; a stop that throws is answered as
                // CAPTURE_ERROR with the exception's message, so the error does not escape the
                // handler.
                !view.isCapturing -> result.error("NOT_CAPTURING", "Keyframe capture is not running", null)
                else -> try {
                    result.success(view.stopKeyframeCapture())
                } catch (e: Exception) {
                    result.error("CAPTURE_ERROR", e.message, null)
                }
            }
        }
    }
}
