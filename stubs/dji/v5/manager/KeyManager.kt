// Stand-in for the DJI Mobile SDK v5 KeyManager (not served here): keys act on the Aircraft stand-in;
// with no product connected every call fails through its callback.
package dji.v5.manager

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.common.CameraMode
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.common.GimbalAngleRotation
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIError
import java.util.Locale

class KeyManager private constructor() {
    companion object {
        private val instance = KeyManager()
        @JvmStatic fun getInstance() = instance
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: DJIKey<T>): T? = when (key) {
        // Only the product type has a value. Every other key reads as null, unlike the SDK.
        ProductKey.KeyProductType -> Aircraft.product as T?
        else -> null
    }

    fun <T> setValue(key: DJIKey<T>, value: T, callback: CommonCallbacks.CompletionCallback) {
        if (Aircraft.product == null) return callback.onFailure(DJIError("Product not connected"))
        when (key) {
            CameraKey.KeyCameraMode -> Aircraft.cameraMode = value as CameraMode
            else -> return callback.onFailure(DJIError("Key ${key.name} is not settable"))
        }
        callback.onSuccess()
    }

    @Suppress("UNCHECKED_CAST")
    fun <P, R> performAction(key: DJIKey.ActionKey<P, R>, param: P?, callback: CommonCallbacks.CompletionCallbackWithParam<R>) {
        val error = if (Aircraft.product == null) "Product not connected" else act(key, param)
        if (error != null) callback.onFailure(DJIError(error)) else callback.onSuccess(EmptyMsg() as R)
    }

    private fun act(key: DJIKey<*>, param: Any?): String? = with(Aircraft) {
        when (key) {
            FlightControllerKey.KeyStartTakeoff -> if (flying) "Already flying" else { flying = true; null }
            FlightControllerKey.KeyStartAutoLanding -> if (!flying) "Not flying" else { flying = false; null }
            GimbalKey.KeyRotateByAngle -> { gimbalPitch = (param as GimbalAngleRotation).pitch; null }
            CameraKey.KeyStartRecord -> when {
                failRecordStarts > 0 -> { failRecordStarts--; "Camera busy, record start failed" }
                recordingSinceMs != null -> "Already recording"
                else -> { recordingSinceMs = System.currentTimeMillis(); null }
            }
            CameraKey.KeyStopRecord -> {
                val since = recordingSinceMs ?: return "Not recording"
                recordingSinceMs = null
                // A 2.7 s recording gives 2 seconds, so a 2 KiB file. Anything under a second
                // still gives 1 KiB.
                val seconds = ((System.currentTimeMillis() - since) / 1000).coerceAtLeast(1)
                val d = dateOf(since)
                val name = String.format(Locale.US, "DJI_%04d%02d%02d%02d%02d%02d_0001_D.MP4",
                    d.year, d.month, d.day, d.hour, d.minute, d.second)
                // A plain stand-in clip: 1 KiB of recorded bytes per second.
                putFile(name, ByteArray((seconds * 1024).toInt()) { (it % 251).toByte() }, since)
                null
            }
            else -> "Unsupported action ${key.name}"
        }
    }
}
