// Stand-in for the DJI Mobile SDK v5 SDKManager (not served here): init keeps the callback that the
// Aircraft stand-in reports product connection changes to.
package dji.v5.manager

import android.content.Context
import dji.v5.manager.interfaces.SDKManagerCallback

class SDKManager private constructor() {
    companion object {
        private val instance = SDKManager()
        @JvmStatic fun getInstance() = instance
    }

    var callback: SDKManagerCallback? = null
        private set

    fun init(context: Context, callback: SDKManagerCallback) {
        this.callback = callback
    }
}
