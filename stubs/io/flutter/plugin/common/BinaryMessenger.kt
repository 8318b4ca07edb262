// Stand-in for the Flutter embedding's BinaryMessenger (the host program, not served here): channels
// are delivered in-process by name. Dart's side is whoever holds the messenger (the start command, a test).
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()

    /** Receives every call the app makes to Dart: channel, method, arguments. */
    var toDart: (String, String, Any?) -> Unit = { _, _, _ -> }
}
