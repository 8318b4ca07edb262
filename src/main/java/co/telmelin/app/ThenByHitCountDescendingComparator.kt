/*
 * Chains onto a primary snapshot comparator and looks at hit counts only when the primary reports
 * a tie.
 */
package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

/** Tie-breaker on [OrbitVoxelSnapshot.hitCount] descending. */
class ThenByHitCountDescendingComparator(
    private val primary: Comparator<OrbitVoxelSnapshot>
) : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        val primaryCmp = primary.compare(a, b)
        // Any nonzero primary result is final; hit count never overrides it.
        if (primaryCmp != 0) return primaryCmp
        // The reversed receiver gives descending order; counts 5 and 2 put the 5 first.
        return b.hitCount.compareTo(a.hitCount)
    }
}
