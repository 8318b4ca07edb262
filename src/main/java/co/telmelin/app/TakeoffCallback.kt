/*
 * Bridges the SDK's takeoff completion callback to a suspended coroutine: success resumes it with
 * Unit, and failure resumes it with an exception that carries the SDK description plus a hint
 * about propellers and surface.
 */
package co.telmelin.app

import android.util.Log
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class TakeoffCallback(
	private val cont: CancellableContinuation<Unit>,
) : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
	override fun onSuccess(msg: EmptyMsg?) {
		Log.i("DroneManager", "Takeoff command accepted")
		// Skips resuming a continuation that was already cancelled or completed.
		if (cont.isActive) cont.resume(Unit)
	}

	override fun onFailure(e: IDJIError) {
		Log.e("DroneManager", "Takeoff failed: ${e.description()}")
		if (cont.isActive) cont.resumeWithException(
			Exception("Takeoff failed: ${e.description()}. Ensure propellers are clear and drone is on a flat surface."),
		)
	}
}
