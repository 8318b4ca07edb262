package co.telmelin.app

/**
 * TheSyrusStare — adaptive keyframe selector
 * Keeps the frame count under a cap by using motion threshold + sharpness.
 */
object TheSyrusStare {

    const val MOTION_THRESHOLD_DEFAULT = 0.05f   // meters
    const val FRAME_CAP_DEFAULT = 3500           // max frames
    const val SELECTION_WINDOW = 4               // frames each side searched for sharpness
    // If the frame cap drives the threshold too high, we want at least this many frames.
    const val MIN_FRAME_COUNT_DEFAULT = 600      // minimum frames
    const val MIN_MOTION_THRESHOLD = 0.005f      // 5mm — absolute floor, don't go lower
    /**
     * Example: 0.02 m plus 3 degrees gives 0.02 + 0.03 = 0.05, exactly the default threshold.
     */
    const val ROTATION_WEIGHT = 0.01f            // 1 degree ~ 1cm (rotation in metres)

    // ─── Motion magnitude ──────────────────────────────────────────────────

    fun motionMagnitude(translationMeters: Float, rotationDegrees: Float): Float =
        translationMeters + rotationDegrees * ROTATION_WEIGHT

    // ─── Sharpness ─────────────────────────────────────────────────────────

    /**
     * Variance of the 4-neighbour Laplacian over the interior of a luma plane.
     * Higher values mean a sharper frame. Returns 0 for planes smaller than 3x3.
     */
    fun laplacianVariance(
        yPlane: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int
    ): Double {
        if (width < 3 || height < 3) return 0.0

        var sum = 0.0
        var sumSq = 0.0
        var count = 0L

        if (pixelStride == 1 && rowStride == width) {
            // Tightly packed plane: neighbours are plain offsets
            for (y in 1 until height - 1) {
                val row = y * width
                val above = (y - 1) * width
                val below = (y + 1) * width
                for (x in 1 until width - 1) {
                    val idx = row + x
                    // Byte is signed in Kotlin; masking turns the negative reads back into
                    // 128..255.
                    val center = yPlane[idx].toInt() and 0xff
                    // Ranges from -1020 (white pixel, black neighbours) to 1020; flat regions give
                    // 0.
                    val lap = ((yPlane[above + x].toInt() and 0xff) +
                        (yPlane[below + x].toInt() and 0xff) +
                        (yPlane[idx - 1].toInt() and 0xff) +
                        (yPlane[idx + 1].toInt() and 0xff) - center * 4).toDouble()
                    sum += lap
                    sumSq += lap * lap
                    count++
                }
            }
        } else {
            // Padded rows or interleaved pixels
            for (y in 1 until height - 1) {
                val row = y * rowStride
                val above = (y - 1) * rowStride
                val below = (y + 1) * rowStride
                for (x in 1 until width - 1) {
                    val col = x * pixelStride
                    val center = yPlane[row + col].toInt() and 0xff
                    val lap = ((yPlane[above + col].toInt() and 0xff) +
                        (yPlane[below + col].toInt() and 0xff) +
                        (yPlane[row + (x - 1) * pixelStride].toInt() and 0xff) +
                        (yPlane[row + (x + 1) * pixelStride].toInt() and 0xff) - center * 4).toDouble()
                    sum += lap
                    sumSq += lap * lap
                    count++
                }
            }
        }

        if (count == 0L) return 0.0
        val mean = sum / count
        // Mean of squares minus squared mean. Example: values 2 and -2 give 4 - 0 = 4.
        return sumSq / count - mean * mean
    }

    // ─── Frame selection ───────────────────────────────────────────────────

    /**
     * Phase 1: Select frames where cumulative motion since last keyframe >= threshold.
     * Frame 0 is always selected. Then picks best-sharpness frame in SELECTION_WINDOW
     * centered on each motion spike.
     */
    fun selectFrames(
        motions: FloatArray,
        sharpness: DoubleArray,
        thresholdMotion: Float,
        selectionWindow: Int = SELECTION_WINDOW
    ): IntArray {
        val n = motions.size
        if (n == 0) return intArrayOf()
        if (n == 1) return intArrayOf(0)

        val selected = mutableListOf<Int>()
        selected.add(0)  // always keep frame 0

        var cumulativeMotion = 0f
        var i = 1
        while (i < n) {
            // The loop starts at 1, so motions[0] never counts toward a spike.
            cumulativeMotion += motions[i]

            // Motion exactly equal to the threshold already triggers.
            if (cumulativeMotion >= thresholdMotion) {
                // Window centered on current frame, clamped to after last selected
                val windowStart = maxOf(selected.last() + 1, i - selectionWindow)
                val windowEnd = minOf(n - 1, i + selectionWindow)

                // Empty only when the previous pick already reached frame n - 1; motion is then
                // not reset and no further frame is added.
                if (windowEnd >= windowStart) {
                    var bestIdx = windowStart
                    // Strict > keeps the earliest frame on ties.
                    var bestSharp = sharpness[windowStart]
                    for (j in (windowStart + 1)..windowEnd) {
                        if (sharpness[j] > bestSharp) {
                            bestSharp = sharpness[j]
                            bestIdx = j
                        }
                    }
                    selected.add(bestIdx)
                    // Motion restarts counting from the trigger frame i, not from bestIdx, which
                    // can be up to selectionWindow frames away on either side.
                    cumulativeMotion = 0f
                }
            }
            i++
        }

        // Always keep last frame
        if (selected.last() != n - 1) {
            selected.add(n - 1)
        }

        return selected.toIntArray()
    }

    /**
     * Phase 2: Raise the threshold to fit under frameCap.
     * Starts from [initialThreshold] and steps up by [initialThreshold] (up to 20x)
     * until under cap, then scans the last step in 0.1x increments for max frames.
     */
    fun enforceFrameCap(
        motions: FloatArray,
        sharpness: DoubleArray,
        initialThreshold: Float,
        frameCap: Int,
        selectionWindow: Int = SELECTION_WINDOW
    ): Pair<IntArray, Float> {
        // Guard: coarseStep below is `initialThreshold` (fine step is
        // 0.1×initialThreshold). Zero or negative means the coarse loop
        // keeps adding zero (infinite-loop risk) or negative (backward
        // walk).
        require(initialThreshold > 0f) {
            "initialThreshold must be > 0 (got $initialThreshold) — coarseStep=initialThreshold; would infinite-loop"
        }
        // The coarse scan tries 2x, 3x, ... up to this, at most 19 more selections.
        val ceiling = initialThreshold * 20f // safety cap

        // Try initial first — if it fits, we're done
        var selected = selectFrames(motions, sharpness, initialThreshold, selectionWindow)
        if (selected.size <= frameCap) return Pair(selected, initialThreshold)

        // Coarse scan from initialThreshold up to ceiling
        val coarseStep = initialThreshold
        var coarseLast = initialThreshold
        var coarseFirst = initialThreshold
        var lastSelected = selected
        var fitFound = false
        var coarseThreshold = initialThreshold + initialThreshold

        while (coarseThreshold <= ceiling) {
            selected = selectFrames(motions, sharpness, coarseThreshold, selectionWindow)
            if (selected.size <= frameCap) {
                coarseLast = coarseThreshold
                coarseFirst = coarseThreshold - coarseStep
                lastSelected = selected
                fitFound = true
                break
            }
            coarseThreshold += coarseStep
        }

        if (!fitFound) {
            // Still over cap at ceiling — return the initial selection
            return Pair(lastSelected, coarseLast)
        }

        // Fine scan between coarseFirst and coarseLast for max frames
        val fineStep = initialThreshold * 0.1f
        var bestThreshold = coarseLast
        var bestSelected = lastSelected
        var fine = maxOf(initialThreshold, coarseFirst)

        while (fine <= coarseLast + fineStep) {
            selected = selectFrames(motions, sharpness, fine, selectionWindow)
            // Every fine step is tried rather than stopping at the first fit; only a strictly
            // larger fitting count replaces the best, so ties keep the lower threshold. Starting
            // from the coarse fit keeps the result at or under frameCap.
            if (selected.size <= frameCap && selected.size > bestSelected.size) {
                bestThreshold = fine
                bestSelected = selected
            }
            fine += fineStep
        }

        return Pair(bestSelected, bestThreshold)
    }

    /**
     * Phase 3: enforce a minimum frame count.
     *
     * Walks the threshold DOWN (geometric × 0.5 steps from [currentThreshold]
     * to [minThreshold]) and returns the first threshold that produces
     * ≥ min([minFrameCount], motions.size) frames. If none does, returns the
     * largest selection seen, or whatever [minThreshold] yielded if that is
     * larger — a soft floor, not a hard guarantee.
     */
    fun enforceMinFrameCount(
        motions: FloatArray,
        sharpness: DoubleArray,
        currentSelected: IntArray,
        currentThreshold: Float,
        minFrameCount: Int,
        minThreshold: Float = MIN_MOTION_THRESHOLD,
        selectionWindow: Int = SELECTION_WINDOW
    ): Pair<IntArray, Float> {
        // Disabled when minFrameCount == 0.
        // Also short-circuit when the floor is already satisfied OR when
        // we're already at (or below) the absolute minimum threshold —
        // can't go lower, accept what we have.
        if (minFrameCount <= 0 || currentSelected.size >= minFrameCount ||
            currentThreshold <= minThreshold) {
            return Pair(currentSelected, currentThreshold)
        }

        // Walk down geometrically; first threshold that satisfies floor wins.
        val targetCount = minOf(minFrameCount, motions.size)
        var bestThreshold = currentThreshold
        var bestSelection = currentSelected
        // Example: from 0.4 with the 0.005 floor, the walk tries 0.2, 0.1, 0.05, 0.025, 0.0125,
        // 0.00625 and stops, so minThreshold itself may never be tried; the check below covers it.
        var t = currentThreshold * 0.5f
        while (t >= minThreshold) {
            val s = selectFrames(motions, sharpness, t, selectionWindow)
            if (s.size >= targetCount) {
                bestThreshold = t
                bestSelection = s
                break
            }
            // Track best-effort: largest selection we've seen even if it doesn't
            // hit the floor yet.
            if (s.size > bestSelection.size) {
                bestSelection = s
                bestThreshold = t
            }
            t *= 0.5f
        }

        // If the geometric walk overshot and missed, force minThreshold to
        // accept whatever IT produces (the absolute floor).
        if (bestSelection.size < targetCount) {
            val floorSelection = selectFrames(motions, sharpness, minThreshold, selectionWindow)
            if (floorSelection.size > bestSelection.size) {
                bestSelection = floorSelection
                bestThreshold = minThreshold
            }
        }

        return Pair(bestSelection, bestThreshold)
    }

    // ─── Public entry point ────────────────────────────────────────────────

    data class SelectionResult(
        val selectedIndices: IntArray,
        val effectiveThreshold: Float,
        val initialThreshold: Float,
        val frameCap: Int,
        val minFrameCount: Int,
        val motions: FloatArray,
        val sharpness: DoubleArray,
        val droppedCount: Int
    )

    fun run(
        motions: FloatArray,
        sharpness: DoubleArray,
        initialThreshold: Float = MOTION_THRESHOLD_DEFAULT,
        frameCap: Int = FRAME_CAP_DEFAULT,
        minFrameCount: Int = MIN_FRAME_COUNT_DEFAULT,
        minThreshold: Float = MIN_MOTION_THRESHOLD,
        selectionWindow: Int = SELECTION_WINDOW
    ): SelectionResult {
        /**
         * selectFrames indexes sharpness with motion indices, so the arrays must line up frame for
         * frame.
         */
        require(motions.size == sharpness.size) {
            "motions and sharpness must have same length (${motions.size} vs ${sharpness.size})"
        }
        // Guard: fail loud on a zero or negative initialThreshold rather than
        // letting enforceFrameCap infinite-loop (coarseStep = initialThreshold).
        require(initialThreshold > 0f) {
            "initialThreshold must be > 0 (got $initialThreshold) — would infinite-loop in enforceFrameCap"
        }
        /**
         * Zero or negative would hang enforceMinFrameCount: halving t eventually underflows to 0f,
         * and 0f >= 0f keeps that walk running forever.
         */
        require(minThreshold > 0f) {
            "minThreshold must be > 0 (got $minThreshold)"
        }

        // Phase 2: frame cap first (reduces count under frameCap)
        val (countReduced, afterCap) = enforceFrameCap(motions, sharpness, initialThreshold, frameCap, selectionWindow)

        // Phase 3: top up undersampled captures to the minimum frame count.
        val (finalIndices, finalThreshold) = enforceMinFrameCount(
            motions, sharpness, countReduced, afterCap, minFrameCount, minThreshold, selectionWindow
        )

        /**
         * Phase 3 never looks at frameCap, so when the floor needs more frames than the cap
         * allowed, the final selection can exceed frameCap.
         */
        val dropped = motions.size - finalIndices.size

        return SelectionResult(
            selectedIndices = finalIndices,
            effectiveThreshold = finalThreshold,
            initialThreshold = initialThreshold,
            frameCap = frameCap,
            minFrameCount = minFrameCount,
            motions = motions,
            sharpness = sharpness,
            droppedCount = dropped
        )
    }
}
