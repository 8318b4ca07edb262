/*
 * Builds a new NativeCameraPreviewView for each platform view request; all of them share one
 * NativeCameraService, and the view id and creation args are ignored.
 */
package co.telmelin.app

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeCameraPreviewViewFactory(
    private val service: NativeCameraService,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return NativeCameraPreviewView(context, service)
    }
}
