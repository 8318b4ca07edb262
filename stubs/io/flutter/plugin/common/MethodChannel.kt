// Stand-in for the Flutter embedding's MethodChannel (the host program, not served here).
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * Hands the arguments to toDart unencoded, whereas Flutter's codec rejects unsupported types.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)
}
