/*
 * Forwards an SDK error's description to the Flutter result under the MEDIA_ENABLE_FAILED code.
 */
package co.telmelin.app

import dji.v5.common.error.IDJIError
import io.flutter.plugin.common.MethodChannel

internal class DeleteMediaFileFailureReport(
	private val result: MethodChannel.Result,
	private val error: IDJIError,
) {
	fun report() {
		result.error("MEDIA_ENABLE_FAILED", error.description(), null)
	}
}
