/*
 * Ranks ARCore camera configurations by the area of their CPU image size.
 */
package co.telmelin.app

import com.google.ar.core.CameraConfig

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders candidates by image pixel count, smallest first. */
class ImageAreaComparator : Comparator<CameraConfig> {
    override fun compare(a: CameraConfig, b: CameraConfig): Int {
        // Area is width times height as an Int; for example, 640x480 gives 307200.
        val pa = a.imageSize.width * a.imageSize.height
        val pb = b.imageSize.width * b.imageSize.height
        return compareValues(pa, pb)
    }
}
