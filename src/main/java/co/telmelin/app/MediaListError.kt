/*
 * Fails a Flutter call with MEDIA_ERROR and uses the caught exception's message as its text.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

class MediaListError(
    private val result: MethodChannel.Result,
    private val e: Exception
) {
    operator fun invoke() {
        result.error("MEDIA_ERROR", e.message, null)
    }
}
