// Stand-in for the DJI Mobile SDK v5 helper (not served here): installing it does nothing, or throws
// installError when one is set (a device without the SDK's native parts).
package com.cySdkyc.clx

import android.app.Application

object Helper {
    var installError: Throwable? = null

    @JvmStatic
    fun install(app: Application) {
        installError?.let { throw it }
    }
}
