/*
 * Sorts orbit voxel snapshots so the largest last-seen frame number comes first.
 */
package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders by [OrbitVoxelSnapshot.lastSeenFrame] descending. */
class LastSeenFrameDescendingComparator : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        // Swapped arguments reverse the order; ties return zero, leaving their order to the sort
        // or to a wrapping tie-breaker.
        return compareValues(b.lastSeenFrame, a.lastSeenFrame)
    }
}
