package co.telmelin.app

import android.util.Log
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

/**
 * Simple logging callback for hardware command results.
 * Logs success at INFO, failure at ERROR.
 */
class SimpleCallback(private val action: String) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() { Log.i("DroneManager", "$action ok") }
    /**
     * A null description is printed as the text "null".
     */
    override fun onFailure(error: IDJIError) { Log.e("DroneManager", "$action failed: ${error.description()}") }
}
