/*
 * Reports a deletion exception to Flutter as DELETE_ERROR with its message.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

suspend fun deleteMediaFileError(result: MethodChannel.Result, e: Exception) {
    result.error("DELETE_ERROR", e.message, null)
}
