// Stand-in for the AR device behind ARCore (a device, not rebuilt here): the camera configs it
// supports and the latest frame it tracked, both fed by the start command or a test.
package com.google.ar.core

object ArCoreDevice {
    val cameraConfigs = mutableListOf<CameraConfig>()
    var latestFrame: Frame? = null
}
