package co.telmelin.app

import com.google.ar.core.CameraConfig

import java.util.Comparator

import kotlin.comparisons.compareValues
import kotlin.math.abs

/** Orders candidates by how far their image size is from the target size. */
class ImageSizeDistanceComparator(
    private val targetWidth   : Int,
    private val targetHeight  : Int
) : Comparator<CameraConfig> {
    override fun compare(a: CameraConfig, b: CameraConfig): Int {
        // Manhattan distance in pixels. A 1920x1080 image against a 1280x720 target scores 640 +
        // 360 = 1000, and 0 means an exact match.
        val da = abs(a.imageSize.width  - targetWidth) + abs(a.imageSize.height - targetHeight)
        val db = abs(b.imageSize.width  - targetWidth) + abs(b.imageSize.height - targetHeight)
        return compareValues(da, db)
    }
}
