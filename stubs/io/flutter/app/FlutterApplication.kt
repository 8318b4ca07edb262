// Stand-in for the Flutter embedding's FlutterApplication (the host program, not served here).
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
