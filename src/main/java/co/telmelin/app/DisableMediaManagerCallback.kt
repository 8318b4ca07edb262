/*
 * Logs the outcome of disabling the media manager under the DroneManager tag; a failure is only
 * logged as a warning, never passed on.
 */
package co.telmelin.app

import android.util.Log

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

class DisableMediaManagerCallback : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        Log.i("DroneManager", "MediaManager disabled")
    }

    override fun onFailure(error: IDJIError) {
        Log.w("DroneManager", "MediaManager disable failed: ${error.description()}")
    }
}
