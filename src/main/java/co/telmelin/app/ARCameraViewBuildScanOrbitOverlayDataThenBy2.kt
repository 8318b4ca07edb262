package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

/**
 * Applies the primary comparator first. Any remaining tie falls back to key, smallest first.
 */
class ARCameraViewBuildScanOrbitOverlayDataThenBy2(
    private val primary: Comparator<OrbitVoxelSnapshot>
) : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        val primaryCmp = primary.compare(a, b)
        if (primaryCmp != 0) return primaryCmp
        return a.key.compareTo(b.key)
    }
}
