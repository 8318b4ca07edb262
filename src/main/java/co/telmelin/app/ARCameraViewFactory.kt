/*
 * Builds an ARCameraView for each Flutter platform-view request, reading two optional creation
 * parameters from the decoded args and passing the shared messenger through.
 */
package co.telmelin.app

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Factory for the native ARCore platform view.
 */
class ARCameraViewFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        // Only an exact Boolean true turns capture on; null args, a missing key or any other value
        // leave it false.
        val imageKeyframeCapture = params?.get("imageKeyframeCapture") == true
        // Falls back to "scene" when args is not a map or the value is absent or not a String.
        val scanType = params?.get("scanType") as? String ?: "scene"
        return ARCameraView(context, viewId, messenger, imageKeyframeCapture, scanType)
    }
}
