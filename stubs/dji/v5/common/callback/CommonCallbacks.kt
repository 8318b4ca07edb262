// Stand-in for the DJI Mobile SDK v5 callbacks (not served here).
package dji.v5.common.callback

import dji.v5.common.error.IDJIError

interface CommonCallbacks {
    interface CompletionCallback {
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithParam<T> {
        fun onSuccess(t: T?)
        fun onFailure(error: IDJIError)
    }
}
