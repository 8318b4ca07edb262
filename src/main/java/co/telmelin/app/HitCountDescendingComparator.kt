package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders by [OrbitVoxelSnapshot.hitCount] descending; equal counts compare as zero. */
class HitCountDescendingComparator : Comparator<OrbitVoxelSnapshot> {
    /**
     * The arguments are swapped so voxels with more hits sort ahead of those with fewer.
     */
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        return compareValues(b.hitCount, a.hitCount)
    }
}
