/*
 * Reports a file write failure to Flutter with code WRITE_ERROR.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

suspend fun downloadMediaFileWriteFailed(result: MethodChannel.Result) {
    result.error("WRITE_ERROR", "Failed to write file", null)
}
