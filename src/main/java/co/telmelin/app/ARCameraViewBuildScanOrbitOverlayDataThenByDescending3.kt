package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

class ARCameraViewBuildScanOrbitOverlayDataThenByDescending3(
    private val primary: Comparator<OrbitVoxelSnapshot>
) : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        val primaryCmp = primary.compare(a, b)
        if (primaryCmp != 0) return primaryCmp
        // Reached only on a primary tie. Here b comes before a, so the higher lastSeenFrame sorts
        // first.
        return b.lastSeenFrame.compareTo(a.lastSeenFrame)
    }
}
