/*
 * Reports a failed download as DOWNLOAD_FAILED; a null error yields the message "Unknown error".
 */
package co.telmelin.app

import dji.v5.common.error.IDJIError

import io.flutter.plugin.common.MethodChannel

suspend fun downloadMediaFileFailureDetail(result: MethodChannel.Result, e: IDJIError?) {
    result.error("DOWNLOAD_FAILED", e?.description() ?: "Unknown error", null)
}
