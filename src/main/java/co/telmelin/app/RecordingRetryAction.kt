/*
 * Waits two seconds, then performs a recording action key again through the SDK's key manager.
 * RecordingRetryCallback reports the result later, and a flight log entry marks each attempt.
 */
package co.telmelin.app

import android.util.Log
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.manager.KeyManager
import kotlinx.coroutines.delay

/**
 * Retry recording after a delay. Logs attempt and execution.
 */
class RecordingRetryAction(
    private val manager: DroneManager,
    private val key: DJIKey.ActionKey<EmptyMsg, EmptyMsg>,
) {
    suspend operator fun invoke() {
        // This suspends the coroutine without blocking the thread, and cancelling the caller's
        // scope here skips the retry.
        delay(2_000)
        Log.i("DroneManager", "Retrying recording start...")
        manager.flightLog("recording_retry")
        try {
            KeyManager.getInstance().performAction(
                key,
                null, RecordingRetryCallback(manager)
            )
        } catch (e: Exception) {
            // Only exceptions thrown directly by performAction end up here; SDK errors arrive
            // through the callback's onFailure.
            Log.e("DroneManager", "Recording retry exception: ${e.message}")
        }
    }
}
