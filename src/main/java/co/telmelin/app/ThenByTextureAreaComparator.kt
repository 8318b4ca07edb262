/*
 * Adds a tie-break to a camera-config comparator that prefers the smaller GPU texture area.
 */
package co.telmelin.app

import com.google.ar.core.CameraConfig

import java.util.Comparator

import kotlin.comparisons.compareValues

class ThenByTextureAreaComparator(
    private val comparator: Comparator<CameraConfig>
) : Comparator<CameraConfig> {
    override fun compare(a: CameraConfig, b: CameraConfig): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        val pa = a.textureSize.width * a.textureSize.height
        val pb = b.textureSize.width * b.textureSize.height
        // Ascending order: if 1280x720 and 1920x1080 textures tie on the primary key, 1280x720
        // comes first.
        return compareValues(pa, pb)
    }
}
