// Stand-in for the drone itself (a device, not rebuilt here), as the DJI Mobile SDK v5 stand-in sees it:
// which product is connected, the files on its camera, and its flight, gimbal and recording state.
// The start command and tests act as the drone through it.
package dji.v5.manager

import dji.sdk.keyvalue.value.common.CameraMode
import dji.sdk.keyvalue.value.common.DateTime
import dji.sdk.keyvalue.value.common.ProductType
import dji.sdk.keyvalue.value.common.VirtualStickFlightControlParam
import dji.v5.manager.datacenter.media.MediaFile
import java.util.Calendar

object Aircraft {
    var product: ProductType? = null
        private set
    val cameraFiles = mutableListOf<MediaFile>()
    var cameraMode = CameraMode.PHOTO_NORMAL
    var flying = false
    var gimbalPitch = 0.0
    var recordingSinceMs: Long? = null
    /** How many of the next record starts fail. */
    var failRecordStarts = 0
    var virtualStickEnabled = false
    val stickCommands = mutableListOf<VirtualStickFlightControlParam>()

    fun connect(type: ProductType) {
        product = type
        SDKManager.getInstance().callback?.onProductConnect(type.ordinal)
    }

    fun disconnect() {
        val type = product ?: return
        product = null
        flying = false
        recordingSinceMs = null
        SDKManager.getInstance().callback?.onProductDisconnect(type.ordinal)
    }

    fun putFile(name: String, content: ByteArray, timeMs: Long): MediaFile =
        MediaFile(name, content, dateOf(timeMs)).also { cameraFiles.add(it) }

    fun dateOf(timeMs: Long): DateTime {
        val c = Calendar.getInstance().apply { timeInMillis = timeMs }
        return DateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }
}
