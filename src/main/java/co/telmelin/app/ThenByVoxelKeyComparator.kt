/*
 * Gives a final tie-break after a primary snapshot comparator, so two snapshots with distinct keys
 * never compare equal.
 */
package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

/** Tie-breaker on the packed [OrbitVoxelSnapshot.key] ascending. */
class ThenByVoxelKeyComparator(
    private val primary: Comparator<OrbitVoxelSnapshot>
) : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        val primaryCmp = primary.compare(a, b)
        if (primaryCmp != 0) return primaryCmp
        // compareTo on the key gives ascending order, and only equal keys give zero.
        return a.key.compareTo(b.key)
    }
}
