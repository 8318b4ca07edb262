/*
 * Takes the SDK's answer to the recording retry and records it in both the Android log and the
 * manager's flight log, so the outcome of every retry can be traced.
 */
package co.telmelin.app

import android.util.Log
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

/**
 * Callback for recording retry. Logs success/failure.
 */
class RecordingRetryCallback(private val manager: DroneManager) :
    CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    override fun onSuccess(result: EmptyMsg?) {
        Log.i("DroneManager", "Recording started on retry (confirmed by SDK)")
        manager.flightLog("recording_confirmed_retry")
    }
    override fun onFailure(error: IDJIError) {
        // A null description is replaced, so the log line and the flight log's error field always
        // hold a string.
        val msg = error.description() ?: "no description"
        Log.e("DroneManager", "RECORDING RETRY ALSO FAILED: $msg")
        manager.flightLog("recording_retry_failed", mapOf("error" to msg))
    }
}
