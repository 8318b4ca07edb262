/*
 * Sorts raw image frames by their candidate's frame index, ascending.
 */
package co.telmelin.app

import co.telmelin.app.ARCameraView.DevRawImageFrame

import java.util.Comparator

import kotlin.comparisons.compareValues

class FrameIndexComparator : Comparator<DevRawImageFrame> {
    override fun compare(a: DevRawImageFrame, b: DevRawImageFrame): Int {
        // Equal frame indices compare as zero, so their relative order depends on the sort used.
        return compareValues(a.candidate.frameIndex, b.candidate.frameIndex)
    }
}
