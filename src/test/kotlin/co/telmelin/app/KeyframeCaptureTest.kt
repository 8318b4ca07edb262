/*
 * Runs a full keyframe capture through the bridge channel and compares its result with
 * TheSyrusStare.run computed directly on the same inputs. Thirty checkerboard frames move 0.02
 * along x each, and every fifth frame from index 2 is built with a different final checkerboard
 * argument. The test takes each frame's Laplacian variance from the Y plane and then compares the
 * counts, the threshold, the selected indices, the per-frame motion and the JPEG sizes in the
 * manifest.
 */
package co.telmelin.app

import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyframeCaptureTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun captureSelectsKeyframesWritesJpegsAndManifest() {
        val host = Host.start()
        val kc = "co.telmelin/keyframe_capture"
        val dir = mapOf("outputDir" to tmp.root.path)
        // Before a view exists the bridge answers NO_VIEW. Once a view exists, stopCapture answers
        // NOT_CAPTURING, and a second startCapture answers ALREADY_CAPTURING.
        assertEquals("NO_VIEW", host.callAndWait(kc, "startCapture", dir)!!.code)
        host.createView("co.telmelin/ar_camera", mapOf("imageKeyframeCapture" to true))
        assertEquals("NOT_CAPTURING", host.callAndWait(kc, "stopCapture")!!.code)
        assertEquals(Host.Reply("success", true), host.callAndWait(kc, "startCapture", dir))
        assertEquals("ALREADY_CAPTURING", host.callAndWait(kc, "startCapture", dir)!!.code)

        val n = 30
        // Indices 2, 7, 12, 17, 22 and 27 are built with 2 instead of 0 as the last checkerboard
        // argument.
        val blurred = (0 until n).filter { it % 5 == 2 }
        val sharpness = DoubleArray(n)
        for (i in 0 until n) {
            val image = Host.yuvImage(Host.checkerboard(32, 24, 4, if (i in blurred) 2 else 0), 32, 24, i + 1L)
            val y = image.planes[0]
            sharpness[i] = TheSyrusStare.laplacianVariance(ByteArray(y.buffer.remaining()).also { y.buffer.get(it) }, 32, 24, y.rowStride, y.pixelStride)
            host.arFrame(i + 1L, floatArrayOf(i * 0.02f, 0f, 0f), image = image)
        }
        // Motion is 0 for the first frame and 0.02 for every later one, matching the x step
        // between frames.
        val motions = FloatArray(n) { if (it == 0) 0f else 0.02f }
        val expected = TheSyrusStare.run(motions, sharpness)

        val reply = host.callAndWait(kc, "stopCapture")!!.value as Map<*, *>
        assertEquals(n, reply["candidateCount"])
        assertEquals(expected.selectedIndices.size, reply["selectedCount"])
        assertEquals(expected.effectiveThreshold.toDouble(), reply["effectiveThreshold"])
        val frames = JSONObject(File(reply["manifestPath"] as String).readText()).getJSONArray("frames")
        val indices = (0 until frames.length()).map { frames.getJSONObject(it).getInt("frame_index") }
        assertEquals(expected.selectedIndices.toList(), indices)
        // At least one of the blurred frames must be left out of the selection.
        assertTrue(blurred.any { it !in indices })
        for (i in 0 until frames.length()) {
            val frame = frames.getJSONObject(i)
            assertEquals(motions[frame.getInt("frame_index")].toDouble(), frame.getDouble("motion"), 1e-6)
            val jpeg = File(tmp.root, frame.getString("file")).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(listOf(32, 24), listOf(jpeg.width, jpeg.height))
        }
    }
}
