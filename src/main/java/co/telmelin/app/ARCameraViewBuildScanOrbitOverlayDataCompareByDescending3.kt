package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders voxel snapshots by hitCount, highest first. Equal counts compare as zero.
 */
class ARCameraViewBuildScanOrbitOverlayDataCompareByDescending3 : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        return compareValues(b.hitCount, a.hitCount)
    }
}
