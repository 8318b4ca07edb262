/*
 * Adds a tie-break to a camera-config comparator that prefers texture sizes closest to a target
 * width and height.
 */
package co.telmelin.app

import com.google.ar.core.CameraConfig

import java.util.Comparator

import kotlin.comparisons.compareValues
import kotlin.math.abs

class ThenByTextureSizeDistanceComparator(
    private val comparator: Comparator<CameraConfig>,
    private val targetWidth: Int,
    private val targetHeight: Int
) : Comparator<CameraConfig> {
    override fun compare(a: CameraConfig, b: CameraConfig): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        // Distance is the sum of the absolute width and height differences; with target 1920x1080,
        // a 1280x720 texture scores 640+360=1000.
        val da = abs(a.textureSize.width  - targetWidth) + abs(a.textureSize.height - targetHeight)
        val db = abs(b.textureSize.width  - targetWidth) + abs(b.textureSize.height - targetHeight)
        // The smaller distance sorts first, and equal distances stay a tie.
        return compareValues(da, db)
    }
}
