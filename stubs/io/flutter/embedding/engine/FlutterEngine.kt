// Stand-in for the Flutter embedding's FlutterEngine (the host program, not served here): the
// messenger, the platform view registry and the renderer, and nothing of Dart.
package io.flutter.embedding.engine

import android.content.Context
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context, flutterView: ViewGroup) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class FlutterRenderer : TextureRegistry

    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context, flutterView)
    val renderer = FlutterRenderer()
}
