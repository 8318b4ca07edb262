/*
 * Logs the outcome of a gimbal pitch command, keeping the requested angle so that a success line
 * can report it.
 */
package co.telmelin.app

import android.util.Log
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

/**
 * Callback for setting gimbal pitch. Logs success/failure.
 */
class GimbalPitchCallback(private val pitchDeg: Double) :
    CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
    /**
     * The angle is formatted to one decimal place, so 12.345 logs as 12.3°.
     */
    override fun onSuccess(p: EmptyMsg?) { Log.i("DroneManager", "Gimbal pitch set to ${"%.1f".format(pitchDeg)}°") }
    override fun onFailure(e: IDJIError) { Log.w("DroneManager", "Gimbal pitch failed: ${e.description()}") }
}
