// Stand-in for the DJI Mobile SDK v5 keys (not served here).
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.common.CameraMode
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.common.GimbalAngleRotation
import dji.sdk.keyvalue.value.common.ProductType

/**
 * In this stub a key holds only its name; the SDK's keys also carry the index of the component
 * they address.
 */
open class DJIKey<T>(val name: String) {
    class ActionKey<P, R>(name: String) : DJIKey<R>(name)
}

object ProductKey {
    val KeyProductType = DJIKey<ProductType>("ProductType")
}

object CameraKey {
    val KeyCameraMode = DJIKey<CameraMode>("CameraMode")
    val KeyStartRecord = DJIKey.ActionKey<EmptyMsg, EmptyMsg>("StartRecord")
    val KeyStopRecord = DJIKey.ActionKey<EmptyMsg, EmptyMsg>("StopRecord")
}

object GimbalKey {
    val KeyRotateByAngle = DJIKey.ActionKey<GimbalAngleRotation, EmptyMsg>("RotateByAngle")
}

object FlightControllerKey {
    val KeyStartTakeoff = DJIKey.ActionKey<EmptyMsg, EmptyMsg>("StartTakeoff")
    val KeyStartAutoLanding = DJIKey.ActionKey<EmptyMsg, EmptyMsg>("StartAutoLanding")
}
