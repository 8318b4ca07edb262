/*
 * Sends the exception's message back over the Flutter channel as a DELETE_ALL_ERROR error.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

internal class DeleteAllErrorReport(
	private val result: MethodChannel.Result,
	private val e: Exception,
) {
	fun report() {
		result.error("DELETE_ALL_ERROR", e.message, null)
	}
}
