// Stand-in for the DJI Mobile SDK v5 key values (not served here).
package dji.sdk.keyvalue.value.common

class EmptyMsg

class DateTime(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int)

enum class ProductType { UNKNOWN, DJI_MINI_3, DJI_MINI_4_PRO, DJI_AIR_3, DJI_MAVIC_3 }

enum class CameraMode { PHOTO_NORMAL, VIDEO_NORMAL }

/** Gimbal rotation to an absolute pitch, in degrees. */
class GimbalAngleRotation(val pitch: Double)

/**
 * Virtual stick command: pitch and roll are velocities in m/s, yaw an angular velocity in deg/s,
 * verticalThrottle the height to hold in metres.
 */
class VirtualStickFlightControlParam(val pitch: Double, val roll: Double, val yaw: Double, val verticalThrottle: Double)
