/*
 * Tests TheSyrusStare's frame selection from per-frame motion and sharpness, the two threshold
 * adjustments built on it, and its motion and sharpness measures. Selection keeps the first and
 * last frames and triggers on motion at or above the threshold. enforceFrameCap raises the
 * threshold until the selection fits, and enforceMinFrameCount lowers it, no further than
 * MIN_MOTION_THRESHOLD, toward a minimum count. Each adjusted result is checked against a fresh
 * selectFrames call at the returned threshold.
 */
package co.telmelin.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TheSyrusStareTest {
    /**
     * Sharpness is equal everywhere, so only motion decides which frames are picked.
     */
    private fun flat(n: Int) = DoubleArray(n) { 1.0 }
    private fun select(motions: FloatArray, sharpness: DoubleArray, t: Float) = TheSyrusStare.selectFrames(motions, sharpness, t).toList()

    @Test
    fun selectionKeepsFirstAndLastAndTriggersAtTheThreshold() {
        assertEquals(emptyList<Int>(), select(FloatArray(0), DoubleArray(0), 0.05f))
        // A single frame is both first and last, and it is listed once.
        assertEquals(listOf(0), select(FloatArray(1), flat(1), 0.05f))
        val motions = FloatArray(10).also { it[1] = 0.05f }
        // A motion of exactly 0.05 at frame 1 meets a 0.05 threshold and picks that frame, but it
        // misses a threshold of 0.0501.
        assertEquals(listOf(0, 1, 9), select(motions, flat(10), 0.05f))
        assertEquals(listOf(0, 9), select(motions, flat(10), 0.0501f))
    }

    @Test
    fun windowTakesTheSharpestFrameAfterTheLastPick() {
        val sharpness = doubleArrayOf(1.0, 1.0, 1.0, 1.0, 1.0, 9.0, 1.0, 1.0)
        // The trigger at frame 1 takes frame 5, the sharpest after pick 0. The trigger at frame 2
        // then looks only after frame 5 and takes frame 6.
        assertEquals(listOf(0, 5, 6, 7), select(floatArrayOf(0f, 0.05f, 0.05f, 0f, 0f, 0f, 0f, 0f), sharpness, 0.05f))
        // The pick reached the last frame, so the next trigger's window is empty.
        assertEquals(listOf(0, 2), select(floatArrayOf(0f, 0.05f, 0.05f), doubleArrayOf(1.0, 1.0, 9.0), 0.05f))
    }

    @Test
    fun frameCapRaisesTheThresholdUntilTheSelectionFits() {
        val motions = FloatArray(100) { 0.01f }
        val (fits, t0) = TheSyrusStare.enforceFrameCap(motions, flat(100), 0.05f, 100)
        assertEquals(0.05f, t0)
        assertEquals(select(motions, flat(100), 0.05f), fits.toList())
        val (capped, t) = TheSyrusStare.enforceFrameCap(motions, flat(100), 0.05f, 10)
        assertTrue(capped.size <= 10 && t > 0.05f && t <= 1f)
        assertEquals(select(motions, flat(100), t), capped.toList())
        assertTrue(select(motions, flat(100), t - 0.005f).size > 10)
        // Two frames are always kept, so a cap of 1 never fits: the initial selection comes back.
        val (none, tn) = TheSyrusStare.enforceFrameCap(motions, flat(100), 0.05f, 1)
        assertEquals(0.05f to select(motions, flat(100), 0.05f), tn to none.toList())
    }

    @Test
    fun minimumCountWalksTheThresholdDownToTheFloor() {
        val motions = FloatArray(20) { 0.01f }
        val start = TheSyrusStare.selectFrames(motions, flat(20), 0.05f)
        // A minimum of 0 gives back the starting threshold and selection unchanged.
        assertEquals(0.05f to start.size, TheSyrusStare.enforceMinFrameCount(motions, flat(20), start, 0.05f, 0).let { it.second to it.first.size })
        assertEquals(0.004f, TheSyrusStare.enforceMinFrameCount(motions, flat(20), start, 0.004f, 600).second)
        val walked = TheSyrusStare.enforceMinFrameCount(motions, flat(20), start, 0.05f, 600)
        // 0.05 × 0.125 = 0.00625 is below every frame's motion of 0.01, so all 20 frames are
        // picked.
        assertEquals(0.05f * 0.125f to 20, walked.second to walked.first.size)
        val slow = FloatArray(10) { 0.005f }
        val floor = TheSyrusStare.enforceMinFrameCount(slow, flat(10), TheSyrusStare.selectFrames(slow, flat(10), 0.03f), 0.03f, 600)
        // With motion 0.005 everywhere, the walk stops at MIN_MOTION_THRESHOLD, which still picks
        // all 10 frames even though 600 were asked for.
        assertEquals(TheSyrusStare.MIN_MOTION_THRESHOLD to 10, floor.second to floor.first.size)
    }

    @Test
    fun runGuardsItsArguments() {
        // Motion and sharpness arrays must match in length, and the thresholds must be positive.
        assertThrows(IllegalArgumentException::class.java) { TheSyrusStare.run(FloatArray(2), DoubleArray(3)) }
        assertThrows(IllegalArgumentException::class.java) { TheSyrusStare.run(FloatArray(2), DoubleArray(2), initialThreshold = 0f) }
        assertThrows(IllegalArgumentException::class.java) { TheSyrusStare.run(FloatArray(2), DoubleArray(2), minThreshold = 0f) }
        assertThrows(IllegalArgumentException::class.java) { TheSyrusStare.enforceFrameCap(FloatArray(2), DoubleArray(2), -1f, 10) }
    }

    @Test
    fun motionAndSharpnessMeasures() {
        assertEquals(0.05f, TheSyrusStare.motionMagnitude(0.02f, 3f), 1e-6f)
        assertEquals(0.0, TheSyrusStare.laplacianVariance(ByteArray(4), 2, 2, 2, 1), 0.0)
        // Byte -1 reads as 255 unsigned, at row 1, column 1 of a 4-wide plane. The last two
        // arguments are the row stride and the pixel stride.
        val packed = byteArrayOf(0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0)
        // The same 4x3 plane with rows padded to 10 bytes and every other byte a pixel.
        val strided = ByteArray(30).also { for (i in packed.indices) it[(i / 4) * 10 + (i % 4) * 2] = packed[i] }
        val expected = TheSyrusStare.laplacianVariance(packed, 4, 3, 4, 1)
        // Interior laplacians -1020 and 255: mean -382.5, variance 406406.25.
        assertEquals(406406.25, expected, 1e-6)
        // Strides change only where pixels are read, so the result must match exactly.
        assertEquals(expected, TheSyrusStare.laplacianVariance(strided, 4, 3, 10, 2), 0.0)
    }
}
