/*
 * Reports a failure to enable media as MEDIA_ENABLE_FAILED, carrying the SDK error description.
 */
package co.telmelin.app

import dji.v5.common.error.IDJIError

import io.flutter.plugin.common.MethodChannel

suspend fun downloadMediaFileFailure(result: MethodChannel.Result, error: IDJIError) {
    result.error("MEDIA_ENABLE_FAILED", error.description(), null)
}
