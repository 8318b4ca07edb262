package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

class ARCameraViewBuildScanOrbitOverlayDataThenBy3(
    private val primary: Comparator<OrbitVoxelSnapshot>
) : Comparator<OrbitVoxelSnapshot> {
    /**
     * The primary result wins whenever it is nonzero. Otherwise the smaller key sorts first.
     */
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        val primaryCmp = primary.compare(a, b)
        if (primaryCmp != 0) return primaryCmp
        return a.key.compareTo(b.key)
    }
}
