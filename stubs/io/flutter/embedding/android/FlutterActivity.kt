// Stand-in for the Flutter embedding's FlutterActivity (the host program, not served here): onCreate
// creates the engine and calls configureFlutterEngine, as the real host does. The Flutter view is a
// plain FrameLayout; platform views are added to it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterView = FrameLayout(this)
        setContentView(flutterView)
        flutterEngine = FlutterEngine(this, flutterView)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
