/*
 * Sorts overlay block rectangles from greatest depth to smallest.
 */
package co.telmelin.app

import co.telmelin.app.ARCameraView.ConstructionVoxelOverlayView

import java.util.Comparator

import kotlin.comparisons.compareValues

class BlockDepthDescendingComparator : Comparator<ConstructionVoxelOverlayView.BlockRect> {
    override fun compare(a: ConstructionVoxelOverlayView.BlockRect, b: ConstructionVoxelOverlayView.BlockRect): Int {
        // Passing b before a reverses the natural order; equal depths compare as zero.
        return compareValues(b.depth, a.depth)
    }
}
