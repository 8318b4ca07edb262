/*
 * Extends a camera-config comparator with a tie-break that prefers the larger CPU image area.
 */
package co.telmelin.app

import com.google.ar.core.CameraConfig

import java.util.Comparator

import kotlin.comparisons.compareValues

class ThenByImageAreaDescendingComparator(
    private val comparator: Comparator<CameraConfig>
) : Comparator<CameraConfig> {
    override fun compare(a: CameraConfig, b: CameraConfig): Int {
        val cmp = comparator.compare(a, b)
        // Only ties from the wrapped comparator reach the area check.
        if (cmp != 0) return cmp
        val pa = a.imageSize.width * a.imageSize.height
        val pb = b.imageSize.width * b.imageSize.height
        // Putting pb before pa sorts larger areas first, so 1920x1080 comes ahead of 640x480.
        return compareValues(pb, pa)
    }
}
