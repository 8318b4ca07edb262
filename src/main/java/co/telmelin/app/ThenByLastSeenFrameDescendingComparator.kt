/*
 * Wraps a snapshot comparator and, on a tie, puts the snapshot with the larger last-seen frame
 * first.
 */
package co.telmelin.app

import co.telmelin.app.ARCameraView.OrbitVoxelSnapshot

import java.util.Comparator

class ThenByLastSeenFrameDescendingComparator(
    private val primary: Comparator<OrbitVoxelSnapshot>
) : Comparator<OrbitVoxelSnapshot> {
    override fun compare(a: OrbitVoxelSnapshot, b: OrbitVoxelSnapshot): Int {
        val primaryCmp = primary.compare(a, b)
        if (primaryCmp != 0) return primaryCmp
        // After a primary tie, frames 10 and 7 give a negative result for a=10, so frame 10 sorts
        // first.
        return b.lastSeenFrame.compareTo(a.lastSeenFrame)
    }
}
