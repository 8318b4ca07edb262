/*
 * Robolectric tests that drive ARCameraView through the Host test harness. Each test creates a
 * view through the platform-view factory, feeds synthetic ARCore frames with host.arFrame and then
 * checks camera config selection, the orbit voxel overlay, the construction blocks or disposal.
 * The frame helper moves a shared clock forward on every call, so frame timestamps keep rising
 * across a test.
 */
package co.telmelin.app

import android.graphics.Color
import android.util.Range
import android.util.Size
import android.view.ViewGroup
import com.google.ar.core.ArCoreDevice
import com.google.ar.core.CameraConfig
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ARCameraViewTest {
    private val host = Host.start()
    private var time = 0L

    private fun view(args: Map<String, Any>) = host.createView("co.telmelin/ar_camera", args)
    private fun arView(id: Int) = host.engine.platformViewsController.views[id] as ARCameraView
    private fun session(id: Int) = ReflectionHelpers.getField<Session>(arView(id), "session")
    /**
     * Each call adds 33,000,000 ns to the clock. With image=true it attaches a 40x30 YUV image
     * filled with red at that timestamp, and the construction test later reads that colour back
     * from a block.
     */
    private fun frame(x: Float, y: Float, z: Float, tracking: TrackingState = TrackingState.TRACKING, points: FloatArray = FloatArray(0), image: Boolean = false) {
        time += 33_000_000L
        host.arFrame(time, floatArrayOf(x, y, z), tracking = tracking, points = points,
            image = if (image) Host.yuvImage(IntArray(40 * 30) { Color.RED }, 40, 30, time) else null)
    }

    @Test
    fun sessionConfigDependsOnTheMode() {
        // Against a 1920x1440 image target, 1920x1340 and 1820x1440 both score 100. Among the
        // configs tied there with a 1920x1080 texture, the image areas are 2,572,800 and
        // 2,620,800, so 1820x1440 is expected.
        for ((w, h, tw, th) in listOf(listOf(320, 240, 640, 480), listOf(320, 240, 320, 240), listOf(1920, 1340, 1920, 1080),
                listOf(1820, 1440, 1920, 1080), listOf(1820, 1440, 1440, 1080))) {
            ArCoreDevice.cameraConfigs.add(CameraConfig("0", Size(w, h), Size(tw, th), Range(30, 30)))
        }
        val keyframes = session(view(mapOf("imageKeyframeCapture" to true))).cameraConfig
        val scene = session(view(mapOf("scanType" to "orbit"))).cameraConfig
        // Nearest 1920x1440 image (a tie at 100), then nearest texture, then the larger image.
        assertEquals(listOf(Size(1820, 1440), Size(1920, 1080)), listOf(keyframes.imageSize, keyframes.textureSize))
        // Smallest image, then the smaller texture.
        assertEquals(listOf(Size(320, 240), Size(320, 240)), listOf(scene.imageSize, scene.textureSize))
    }

    @Test
    fun orbitOverlayListsVoxelsInTheComparatorsOrders() {
        val id = view(mapOf("scanType" to "orbit"))
        // The assertions put these positions in three voxels centred at x 0.125, 0.375 and -0.125.
        // Frames 1, 2 and 4 hit the 0.125 voxel (3 hits, last at 4), frames 3 and 6 hit the 0.375
        // voxel (last at 6) and frame 7 hits -0.125. The paused fifth frame counts toward
        // frameCount 7 but adds no hit.
        frame(0.1f, 0f, 0f); frame(0.1f, 0f, 0.1f); frame(0.4f, 0f, 0f); frame(0.2f, 0.1f, 0.2f)
        frame(0.4f, 0f, 0f, TrackingState.PAUSED)
        frame(0.4f, 0f, 0f); frame(-0.1f, 0f, 0f)
        host.drawGlFrame()
        val data = host.callAndWait("co.telmelin/ar_camera_$id", "getScanOrbitOverlay")!!.value as Map<*, *>
        fun list(name: String) = (data[name] as List<*>).map { v -> (v as Map<*, *>).let { listOf(it["x"], it["hitCount"], it["lastSeenFrame"]) } }
        assertEquals(7, data["frameCount"])
        // recent runs by lastSeenFrame descending (7, 6, 4). covered holds only the 3-hit voxel
        // here, and sparse holds the other two, most hits first.
        assertEquals(listOf(listOf(-0.125, 1, 7), listOf(0.375, 2, 6), listOf(0.125, 3, 4)), list("recent"))
        assertEquals(listOf(listOf(0.125, 3, 4)), list("covered"))
        assertEquals(listOf(listOf(0.375, 2, 6), listOf(-0.125, 1, 7)), list("sparse"))
    }

    @Test
    fun constructionBlocksAreDrawnFarToNearInTheCameraColour() {
        val id = view(mapOf("scanType" to "construction"))
        // ARCore point clouds pack x, y, z and confidence for each point. Only the 0.9-confidence
        // points at z -2 and -4 become blocks. The 0.1-confidence point and the point at positive
        // z do not, and the second frame's point near z -2 adds no third block.
        frame(0f, 0f, 0f, image = true, points = floatArrayOf(0f, 0f, -2f, 0.9f, 0.1f, 0f, -1f, 0.1f, 0f, 0.05f, -4f, 0.9f, 0f, 0f, 2f, 0.9f))
        frame(0f, 0f, 0f, image = true, points = floatArrayOf(0.02f, 0f, -2f, 0.9f))
        val overlay = (arView(id).getView() as ViewGroup).getChildAt(1) as ARCameraView.ConstructionVoxelOverlayView
        // Blocks are listed far to near, depth 4 before depth 2, and the farther block is drawn
        // narrower.
        assertEquals(listOf(4.0f, 2.0f), overlay.blocks.map { Math.round(it.depth * 100) / 100f })
        val c = overlay.blocks[1].color
        assertEquals(listOf(true, 0, 0), listOf(Color.red(c) > 250, Color.green(c), Color.blue(c)))
        assertTrue(overlay.blocks[0].right - overlay.blocks[0].left < overlay.blocks[1].right - overlay.blocks[1].left)
    }

    @Test
    fun disposeClosesTheSessionAndTheChannel() {
        val id = view(mapOf("imageKeyframeCapture" to true))
        val session = session(id)
        host.disposeView(id)
        assertTrue(session.isClosed)
        // Disposing the view also clears the bridge's activeView and removes the view's own method
        // channel handler.
        assertNull(KeyframeCaptureBridge.activeView)
        assertNull(host.messenger.handlers["co.telmelin/ar_camera_$id"])
    }
}
