// Stand-in for the DJI Mobile SDK v5 VirtualStickManager (not served here): commands reach the
// Aircraft stand-in, which keeps them.
package dji.v5.manager.aircraft.virtualstick

import dji.sdk.keyvalue.value.common.VirtualStickFlightControlParam
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIError
import dji.v5.manager.Aircraft

class VirtualStickManager private constructor() {
    companion object {
        private val instance = VirtualStickManager()
        @JvmStatic fun getInstance() = instance
    }

    fun enableVirtualStick(callback: CommonCallbacks.CompletionCallback) = setEnabled(true, callback)
    fun disableVirtualStick(callback: CommonCallbacks.CompletionCallback) = setEnabled(false, callback)

    private fun setEnabled(enabled: Boolean, callback: CommonCallbacks.CompletionCallback) {
        if (Aircraft.product == null) return callback.onFailure(DJIError("Product not connected"))
        Aircraft.virtualStickEnabled = enabled
        callback.onSuccess()
    }

    fun sendVirtualStickAdvancedParam(param: VirtualStickFlightControlParam) {
        // Needs no advanced-mode switch, unlike the SDK, which requires
        // setVirtualStickAdvancedModeEnabled for advanced parameters.
        if (Aircraft.virtualStickEnabled && Aircraft.flying) Aircraft.stickCommands.add(param)
    }
}
