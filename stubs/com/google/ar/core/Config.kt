// Stand-in for ARCore's Config and CameraConfig(+Filter) (the AR device's SDK, not served here).
package com.google.ar.core

import android.util.Range
import android.util.Size
import java.util.EnumSet

class Config(session: Session) {
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    enum class FocusMode { FIXED, AUTO }
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
    var focusMode = FocusMode.FIXED
    var depthMode = DepthMode.DISABLED
    var updateMode = UpdateMode.BLOCKING
}

class CameraConfig(val cameraId: String, val imageSize: Size, val textureSize: Size, val fpsRange: Range<Int>) {
    enum class TargetFps(val fps: Int) { TARGET_FPS_30(30), TARGET_FPS_60(60) }

    override fun toString() = "CameraConfig($cameraId, CPU $imageSize, GPU $textureSize, FPS $fpsRange)"
}

/**
 * Filters by target FPS only, against the range's upper bound. ARCore's filter also selects by
 * depth sensor use and facing direction.
 */
class CameraConfigFilter(session: Session) {
    private var targetFps: Set<CameraConfig.TargetFps> = EnumSet.allOf(CameraConfig.TargetFps::class.java)

    fun setTargetFps(fps: EnumSet<CameraConfig.TargetFps>) = apply { targetFps = fps }

    fun accepts(config: CameraConfig) = targetFps.any { it.fps == config.fpsRange.upper }
}
