/*
 * Runs an ARCore session behind a GLSurfaceView and, on each new tracked frame, feeds the overlay
 * chosen by scanType: orbit counts camera positions per 0.25 m voxel, and construction gathers
 * confident feature points into 0.1 m blocks that are drawn as coloured squares. The GL thread
 * writes these maps and the capture list while channel calls read them from the platform thread,
 * so all of them are touched under one lock. Between startKeyframeCapture and stopKeyframeCapture
 * each tracked frame's image is kept as NV21 with its motion and sharpness; stopping lets
 * TheSyrusStare choose frames, then writes their JPEGs and a JSON manifest.
 */
package co.telmelin.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.Image
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.floor
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * ARCameraView: an ARCore session rendered through a GLSurfaceView, with the scan overlays
 * ("orbit" voxels of the camera path, "construction" blocks of feature points) and, when created
 * with imageKeyframeCapture, the keyframe capture that KeyframeCaptureBridge drives.
 *
 * Channel co.telmelin/ar_camera_<viewId>: getScanOrbitOverlay.
 */
class ARCameraView(
    context: Context,
    private val viewId: Int,
    messenger: BinaryMessenger,
    private val imageKeyframeCapture: Boolean,
    private val scanType: String,
) : PlatformView, GLSurfaceView.Renderer {

    companion object {
        private const val TAG = "ARCameraView"
        /**
         * Target image size that keyframe mode's camera config choice gets as close to as it can.
         */
        private const val KEYFRAME_TARGET_WIDTH = 1920
        private const val KEYFRAME_TARGET_HEIGHT = 1440
        private const val ORBIT_VOXEL_SIZE_M = 0.25f
        /** Voxels seen at least this often count as covered. */
        private const val ORBIT_COVERED_HITS = 3
        /**
         * At most this many voxels are reported as recent.
         */
        private const val ORBIT_RECENT_LIMIT = 32
        private const val CONSTRUCTION_BLOCK_SIZE_M = 0.1f
        /**
         * Feature points whose confidence is below this value never reach a block.
         */
        private const val MIN_POINT_CONFIDENCE = 0.3f
        /**
         * Near clip plane, also the smallest depth at which a block is still drawn.
         */
        private const val NEAR_M = 0.1f
        private const val FAR_M = 100f
        /**
         * Each axis index gets 21 bits and is offset by 2^20 = 1048576, so indexes from -1048576
         * to 1048575 round-trip exactly, with -1 stored as 1048575. Indexes outside that range
         * wrap under the mask. Three fields use 63 bits, so keys are never negative.
         */
        private const val KEY_BITS = 21
        private const val KEY_MASK = (1L shl KEY_BITS) - 1
        private const val KEY_OFFSET = 1L shl (KEY_BITS - 1)

        /** Packs signed voxel indexes (21 bits each) into one key. */
        private fun packVoxelKey(ix: Int, iy: Int, iz: Int): Long =
            (((ix + KEY_OFFSET) and KEY_MASK) shl (2 * KEY_BITS)) or
                (((iy + KEY_OFFSET) and KEY_MASK) shl KEY_BITS) or
                ((iz + KEY_OFFSET) and KEY_MASK)

        /**
         * Reverses packVoxelKey: a stored 1048575 minus 1048576 gives back -1.
         */
        private fun unpackVoxelKey(key: Long): IntArray = intArrayOf(
            ((key shr (2 * KEY_BITS)) and KEY_MASK).toInt() - KEY_OFFSET.toInt(),
            ((key shr KEY_BITS) and KEY_MASK).toInt() - KEY_OFFSET.toInt(),
            (key and KEY_MASK).toInt() - KEY_OFFSET.toInt(),
        )

        /**
         * floor rather than truncation, so at 0.25 m, -0.1 m falls in index -1 and 0.1 m in index
         * 0 instead of both landing in 0.
         */
        private fun voxelKey(x: Float, y: Float, z: Float, size: Float) =
            packVoxelKey(floor(x / size).toInt(), floor(y / size).toInt(), floor(z / size).toInt())
    }

    /**
     * A copy of one voxel taken under the lock, so sorting and mapping can happen after the lock
     * is released.
     */
    data class OrbitVoxelSnapshot(val key: Long, val hitCount: Int, val lastSeenFrame: Int)

    /** pose is tx, ty, tz, qx, qy, qz, qw. */
    class KeyframeCandidate(val frameIndex: Int, val timestampNs: Long, val pose: FloatArray, val motion: Float, val sharpness: Double)

    /** A captured camera image kept as NV21 bytes until it is encoded. */
    class DevRawImageFrame(val candidate: KeyframeCandidate, val width: Int, val height: Int, val nv21: ByteArray)

    /** Draws the projected construction blocks, in list order, over the camera view. */
    class ConstructionVoxelOverlayView(context: Context) : View(context) {
        data class BlockRect(val left: Float, val top: Float, val right: Float, val bottom: Float, val depth: Float, val color: Int)

        /**
         * Setting the list invalidates the view, so the next draw shows the new blocks.
         */
        var blocks: List<BlockRect> = emptyList()
            set(value) { field = value; invalidate() }
        private val paint = Paint().apply { style = Paint.Style.FILL }

        override fun onDraw(canvas: Canvas) {
            // Later rects are painted over earlier ones, so the last block in the list ends up on
            // top.
            for (b in blocks) {
                paint.color = b.color
                canvas.drawRect(b.left, b.top, b.right, b.bottom, paint)
            }
        }
    }

    private class OrbitVoxel(var hitCount: Int, var lastSeenFrame: Int)

    private val channel = MethodChannel(messenger, "co.telmelin/ar_camera_$viewId")
    /**
     * Guards orbitVoxels, constructionBlocks, devRawFrames, lastCapturePose and captureDir's
     * setup; the GL thread writes them while channel and capture methods read or reset them.
     */
    private val lock = Any()
    /**
     * Null after dispose; every use checks for null first, so late GL callbacks do nothing.
     */
    private var session: Session? = Session(context)
    private val glSurfaceView = GLSurfaceView(context)
    private val overlayView = ConstructionVoxelOverlayView(context)
    private val container = FrameLayout(context)

    /**
     * Counts distinct camera frames, including untracked ones, and is the lastSeenFrame stamp for
     * voxels and blocks.
     */
    private var frameIndex = 0
    /**
     * Starts at -1 so the first frame counts as new.
     */
    private var lastFrameTimestamp = -1L
    private val orbitVoxels = HashMap<Long, OrbitVoxel>()
    private val constructionBlocks = HashMap<Long, ConstructionBlockAggregate>()

    /**
     * Volatile so the GL thread sees start and stop without taking the lock; captureKeyframe
     * checks it again under the lock before adding a frame.
     */
    @Volatile
    var isCapturing = false
        private set
    private var captureDir: File? = null
    private val devRawFrames = mutableListOf<DevRawImageFrame>()
    private var lastCapturePose: Pose? = null

    init {
        // The camera config is chosen and the session configured before resume, since ARCore takes
        // a camera config change only while the session is paused.
        configureSessionForCurrentMode()
        session?.resume()
        glSurfaceView.apply {
            setEGLContextClientVersion(2)
            // Keeps the EGL context, and with it the camera texture given to the session, across
            // onPause.
            preserveEGLContextOnPause = true
            setRenderer(this@ARCameraView)
            // Draws continuously; onDrawFrame drops repeated frames by timestamp, so work happens
            // only once per camera frame.
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        container.addView(glSurfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Added after the GL view, so the block overlay is drawn on top of the camera image.
        container.addView(overlayView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getScanOrbitOverlay" -> result.success(buildScanOrbitOverlayData())
                else -> result.notImplemented()
            }
        }
        // Only views created with imageKeyframeCapture become the bridge's active view.
        if (imageKeyframeCapture) KeyframeCaptureBridge.activeView = this
    }

    /**
     * Keyframe capture wants the CPU image nearest 1920x1440 (then the nearest texture, then the
     * larger image); the other modes only track, so they take the smallest image and texture.
     */
    private fun configureSessionForCurrentMode() {
        val session = session ?: return
        val configs = session.getSupportedCameraConfigs(CameraConfigFilter(session))
        val chosen = if (imageKeyframeCapture) {
            configs.minWithOrNull(
                ThenByImageAreaDescendingComparator(
                    ThenByTextureSizeDistanceComparator(
                        ImageSizeDistanceComparator(KEYFRAME_TARGET_WIDTH, KEYFRAME_TARGET_HEIGHT),
                        KEYFRAME_TARGET_WIDTH, KEYFRAME_TARGET_HEIGHT
                    )
                )
            )
        } else {
            configs.minWithOrNull(ThenByTextureAreaComparator(ImageAreaComparator()))
        }
        // An empty config list gives null, and the session then keeps its default camera config.
        if (chosen != null) {
            session.cameraConfig = chosen
            Log.d(TAG, "View $viewId ($scanType, keyframes=$imageKeyframeCapture) camera config: $chosen")
        }
        session.configure(Config(session).apply {
            focusMode = Config.FocusMode.AUTO
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        })
    }

    override fun getView(): View = container

    override fun dispose() {
        // Detached first, so no channel call reaches the view while it is being torn down.
        channel.setMethodCallHandler(null)
        // Cleared only if no other view has registered with the bridge since.
        if (KeyframeCaptureBridge.activeView === this) KeyframeCaptureBridge.activeView = null
        // Stops further frames from being added to the capture list.
        isCapturing = false
        glSurfaceView.onPause()
        session?.pause()
        session?.close()
        session = null
    }

    // ─── GL ────────────────────────────────────────────────────────────────

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        // The camera image arrives in an external OES texture, and the session is told its texture
        // name.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        session?.setCameraTextureName(textures[0])
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // After dispose the surface is only cleared.
        val session = session ?: return
        val frame = try {
            session.update()
        } catch (_: NotYetAvailableException) {
            return
        } catch (e: Exception) {
            Log.w(TAG, "AR update failed: ${e.message}")
            return
        }
        // LATEST_CAMERA_IMAGE hands the same frame back until the camera delivers a new one.
        if (frame.timestamp == lastFrameTimestamp) return
        lastFrameTimestamp = frame.timestamp
        // Counted before the tracking check, so untracked frames still advance frameIndex.
        frameIndex++
        if (frame.camera.trackingState != TrackingState.TRACKING) return
        when (scanType) {
            "orbit" -> recordOrbitVoxel(frame.camera.pose)
            "construction" -> renderConstructionBlocks(frame)
        }
        if (isCapturing) captureKeyframe(frame)
    }

    // ─── Orbit overlay ─────────────────────────────────────────────────────

    private fun recordOrbitVoxel(pose: Pose) {
        // Camera position in 0.25 m voxels: (0.3, -0.1, 1.0) gives indexes (1, -1, 4).
        val key = voxelKey(pose.tx(), pose.ty(), pose.tz(), ORBIT_VOXEL_SIZE_M)
        synchronized(lock) {
            // A new voxel starts at 0 hits and is raised straight away, so a first visit counts 1.
            val voxel = orbitVoxels.getOrPut(key) { OrbitVoxel(0, 0) }
            voxel.hitCount++
            voxel.lastSeenFrame = frameIndex
        }
    }

    /**
     * The most recently visited voxels, then the covered and the sparse ones, each most-hit first.
     */
    fun buildScanOrbitOverlayData(): Map<String, Any> {
        // Copied under the lock, and sorted and mapped after it is released.
        val snapshots = synchronized(lock) {
            orbitVoxels.map { (key, v) -> OrbitVoxelSnapshot(key, v.hitCount, v.lastSeenFrame) }
        }
        val recent = snapshots.sortedWith(
            ThenByVoxelKeyComparator(
                ThenByHitCountDescendingComparator(LastSeenFrameDescendingComparator())
            )
        ).take(ORBIT_RECENT_LIMIT)
        val mostHitFirst = ThenByVoxelKeyComparator(ThenByLastSeenFrameDescendingComparator(HitCountDescendingComparator()))
        // The threshold splits all voxels between covered and sparse, so each appears in exactly
        // one of them: 2 hits is sparse, 3 is covered.
        val covered = snapshots.filter { it.hitCount >= ORBIT_COVERED_HITS }.sortedWith(mostHitFirst)
        val sparse = snapshots.filter { it.hitCount < ORBIT_COVERED_HITS }.sortedWith(mostHitFirst)
        fun toMaps(list: List<OrbitVoxelSnapshot>) = list.map { s ->
            val (ix, iy, iz) = unpackVoxelKey(s.key).toList()
            mapOf(
                "key" to s.key,
                "x" to ((ix + 0.5f) * ORBIT_VOXEL_SIZE_M).toDouble(),
                "y" to ((iy + 0.5f) * ORBIT_VOXEL_SIZE_M).toDouble(),
                "z" to ((iz + 0.5f) * ORBIT_VOXEL_SIZE_M).toDouble(),
                "hitCount" to s.hitCount,
                "lastSeenFrame" to s.lastSeenFrame,
            )
        }
        return mapOf(
            "voxelSize" to ORBIT_VOXEL_SIZE_M.toDouble(),
            "frameCount" to frameIndex,
            "recent" to toMaps(recent),
            "covered" to toMaps(covered),
            "sparse" to toMaps(sparse),
        )
    }

    // ─── Construction overlay ──────────────────────────────────────────────

    /**
     * Adds the frame's confident feature points to their blocks (position and camera colour
     * summed), then projects every block to a screen rect and hands them over far-to-near.
     */
    private fun renderConstructionBlocks(frame: Frame) {
        val view = FloatArray(16)
        val projection = FloatArray(16)
        val viewProjection = FloatArray(16)
        frame.camera.getViewMatrix(view, 0)
        frame.camera.getProjectionMatrix(projection, 0, NEAR_M, FAR_M)
        // Combined once per frame as projection * view, column-major as android.opengl.Matrix
        // expects, and reused for colour sampling and block projection.
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0)
        // Without an image this frame, every point gets the mid-grey fallback colour.
        val image = try { frame.acquireCameraImage() } catch (_: NotYetAvailableException) { null }
        try {
            // use closes the point cloud when the loop ends or throws.
            frame.acquirePointCloud().use { cloud ->
                val points = cloud.points
                // Each point is four floats: x, y, z, confidence; a trailing group of fewer than
                // four floats is ignored.
                while (points.remaining() >= 4) {
                    val x = points.get(); val y = points.get(); val z = points.get(); val confidence = points.get()
                    if (confidence < MIN_POINT_CONFIDENCE) continue
                    // Mid-grey is used both when there is no image and when the point projects off
                    // the image.
                    val rgb = image?.let { sampleColor(it, viewProjection, x, y, z) } ?: floatArrayOf(0.5f, 0.5f, 0.5f)
                    // The lock is taken per point, so channel reads are never held up for a whole
                    // cloud.
                    synchronized(lock) {
                        val block = constructionBlocks.getOrPut(voxelKey(x, y, z, CONSTRUCTION_BLOCK_SIZE_M)) {
                            ConstructionBlockAggregate()
                        }
                        // Positions and colours are summed; dividing by hits later gives the
                        // block's average.
                        block.wx += x; block.wy += y; block.wz += z
                        block.red += rgb[0]; block.green += rgb[1]; block.blue += rgb[2]
                        block.hits++
                        block.lastSeenFrame = frameIndex
                    }
                }
            }
        } finally {
            // The camera image is closed even when reading the point cloud throws.
            image?.close()
        }

        val width = overlayView.width.toFloat()
        val height = overlayView.height.toFloat()
        val rects = mutableListOf<ConstructionVoxelOverlayView.BlockRect>()
        val clip = FloatArray(4)
        synchronized(lock) {
            for (block in constructionBlocks.values) {
                val n = block.hits.toFloat()
                // The block is projected at its average point position, not at its grid cell.
                Matrix.multiplyMV(clip, 0, viewProjection, 0, floatArrayOf(block.wx / n, block.wy / n, block.wz / n, 1f), 0)
                val w = clip[3]
                // For a perspective projection, clip w is the depth in front of the camera, so
                // blocks behind the camera or closer than NEAR_M are skipped.
                if (w <= NEAR_M) continue
                // Normalised coordinates to pixels, with y flipped: NDC (0, 0) lands at the
                // overlay centre and NDC x = -1 at the left edge.
                val cx = (clip[0] / w + 1f) / 2f * width
                val cy = (1f - clip[1] / w) / 2f * height
                // Half the block's edge in pixels at this distance.
                val half = CONSTRUCTION_BLOCK_SIZE_M * projection[5] / w * height / 4f
                // Squares lying wholly outside the overlay are dropped.
                if (cx + half < 0 || cx - half > width || cy + half < 0 || cy - half > height) continue
                // Average colour, scaled from 0..1 to 0..255 and clamped.
                val color = Color.rgb(
                    (block.red / n * 255).toInt().coerceIn(0, 255),
                    (block.green / n * 255).toInt().coerceIn(0, 255),
                    (block.blue / n * 255).toInt().coerceIn(0, 255),
                )
                rects.add(ConstructionVoxelOverlayView.BlockRect(cx - half, cy - half, cx + half, cy + half, w, color))
            }
        }
        // Sorted by depth before handover; since the overlay paints in list order, later rects
        // cover earlier ones.
        rects.sortWith(BlockDepthDescendingComparator())
        // Posted so the list is swapped and the view invalidated on the UI thread rather than on
        // the GL thread.
        overlayView.post { overlayView.blocks = rects }
    }

    /** The camera image's colour (0..1 each) where the world point projects, or null off-image. */
    private fun sampleColor(image: Image, viewProjection: FloatArray, x: Float, y: Float, z: Float): FloatArray? {
        val clip = FloatArray(4)
        Matrix.multiplyMV(clip, 0, viewProjection, 0, floatArrayOf(x, y, z, 1f), 0)
        // Points on or behind the camera plane have no colour.
        if (clip[3] <= 0f) return null
        // Same mapping from normalised coordinates to pixels as for the blocks, here in camera
        // image pixels.
        val u = ((clip[0] / clip[3] + 1f) / 2f * image.width).toInt()
        val v = ((1f - clip[1] / clip[3]) / 2f * image.height).toInt()
        if (u !in 0 until image.width || v !in 0 until image.height) return null
        val argb = yuvToArgb(yuvAt(image, u, v))
        return floatArrayOf(Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f)
    }

    private fun yuvAt(image: Image, u: Int, v: Int): IntArray {
        val (yp, up, vp) = image.planes
        // Chroma is read at half resolution through each plane's own row and pixel strides, so
        // interleaved and planar layouts both work.
        return intArrayOf(
            yp.buffer.get(v * yp.rowStride + u * yp.pixelStride).toInt() and 0xff,
            up.buffer.get((v / 2) * up.rowStride + (u / 2) * up.pixelStride).toInt() and 0xff,
            vp.buffer.get((v / 2) * vp.rowStride + (u / 2) * vp.pixelStride).toInt() and 0xff,
        )
    }

    private fun yuvToArgb(yuv: IntArray): Int {
        // Inverse of the BT.601 conversion: Y 128 with U and V at 128 gives grey 128,128,128.
        val y = yuv[0].toFloat()
        val u = yuv[1] - 128f
        val v = yuv[2] - 128f
        return Color.rgb(
            (y + 1.402f * v).toInt().coerceIn(0, 255),
            (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
            (y + 1.772f * u).toInt().coerceIn(0, 255),
        )
    }

    // ─── Keyframe capture ──────────────────────────────────────────────────

    fun startKeyframeCapture(outputDir: String) {
        synchronized(lock) {
            // Starting again drops any frames not yet collected by a stop, and the next frame's
            // motion restarts at 0.
            devRawFrames.clear()
            lastCapturePose = null
            // mkdirs also accepts a directory that already exists.
            captureDir = File(outputDir).apply { mkdirs() }
            isCapturing = true
        }
    }

    /** Each tracked frame's camera image, with its motion since the previous one and its sharpness. */
    private fun captureKeyframe(frame: Frame) {
        // With no image this frame, no candidate is made and lastCapturePose stays the same, so
        // the next motion spans both frames.
        val image = try { frame.acquireCameraImage() } catch (_: NotYetAvailableException) { return }
        try {
            val pose = frame.camera.pose
            val previous = lastCapturePose
            // The first captured frame has motion 0.
            val motion = if (previous == null) 0f else TheSyrusStare.motionMagnitude(translationMeters(previous, pose), rotationDegrees(previous, pose))
            val yPlane = image.planes[0]
            // Copied through a duplicate, so the plane buffer's own position is left as it was.
            val yBytes = ByteArray(yPlane.buffer.remaining()).also { yPlane.buffer.duplicate().get(it) }
            val sharpness = TheSyrusStare.laplacianVariance(yBytes, image.width, image.height, yPlane.rowStride, yPlane.pixelStride)
            synchronized(lock) {
                // A stop that ran while this frame was being measured wins: the frame is dropped,
                // and the finally block still closes the image.
                if (!isCapturing) return
                // frameIndex here is the capture order, 0 for the first captured frame, not the
                // view's frameIndex.
                val candidate = KeyframeCandidate(
                    devRawFrames.size, frame.timestamp,
                    floatArrayOf(pose.tx(), pose.ty(), pose.tz(), pose.qx(), pose.qy(), pose.qz(), pose.qw()),
                    motion, sharpness
                )
                devRawFrames.add(DevRawImageFrame(candidate, image.width, image.height, toNv21(image)))
                lastCapturePose = pose
            }
        } finally {
            image.close()
        }
    }

    private fun translationMeters(a: Pose, b: Pose): Float {
        val dx = b.tx() - a.tx(); val dy = b.ty() - a.ty(); val dz = b.tz() - a.tz()
        // Straight-line distance between the two camera positions, in metres.
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    private fun rotationDegrees(a: Pose, b: Pose): Float {
        // abs makes q and -q, which are the same rotation, give the same angle; clamping to 1
        // keeps rounding from sending acos to NaN. A dot of 0.7071 gives 2 * 45 = 90 degrees.
        val dot = abs(a.qx() * b.qx() + a.qy() * b.qy() + a.qz() * b.qz() + a.qw() * b.qw()).coerceAtMost(1f)
        return Math.toDegrees(2.0 * acos(dot.toDouble())).toFloat()
    }

    private fun toNv21(image: Image): ByteArray {
        val w = image.width
        val h = image.height
        // Y bytes plus one V,U pair per 2x2 block, rounded up: 5x3 gives 15 + 2*3*2 = 27 bytes.
        val out = ByteArray(w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2))
        var i = 0
        // Full-resolution Y rows with no padding, whatever the source row stride.
        for (v in 0 until h) for (u in 0 until w) out[i++] = yuvAt(image, u, v)[0].toByte()
        // Even rows and columns give one pair per 2x2 block, written V then U as NV21 orders them.
        for (v in 0 until h step 2) for (u in 0 until w step 2) {
            val yuv = yuvAt(image, u, v)
            out[i++] = yuv[2].toByte()
            out[i++] = yuv[1].toByte()
        }
        return out
    }

    /** Stops capturing, selects keyframes, writes their JPEGs and the manifest, and reports them. */
    fun stopKeyframeCapture(): Map<String, Any?> {
        // Cleared under the lock, so a frame still being measured sees isCapturing false and is
        // not added.
        val frames = synchronized(lock) {
            isCapturing = false
            devRawFrames.toList().also { devRawFrames.clear() }
        }
        // Throws when startKeyframeCapture was never called.
        val dir = captureDir ?: throw IllegalStateException("No capture directory")
        val (ordered, selection) = runTheSyrusStareSelection(frames)
        // selectedIndices are positions in the ordered list, not candidate frame indexes.
        val selected = selection.selectedIndices.map { ordered[it] }
        val fileNames = encodeDevRawFramesToJpegs(selected, dir)
        val manifest = writeDevKeyframeManifest(dir, selected, fileNames, selection)
        return mapOf(
            "manifestPath" to manifest.absolutePath,
            "candidateCount" to frames.size,
            "selectedCount" to selected.size,
            "effectiveThreshold" to selection.effectiveThreshold.toDouble(),
        )
    }

    private fun runTheSyrusStareSelection(frames: List<DevRawImageFrame>): Pair<List<DevRawImageFrame>, TheSyrusStare.SelectionResult> {
        // Sorted by capture order, so the motion and sharpness arrays line up with ordered.
        val ordered = frames.sortedWith(FrameIndexComparator())
        val motions = FloatArray(ordered.size) { ordered[it].candidate.motion }
        val sharpness = DoubleArray(ordered.size) { ordered[it].candidate.sharpness }
        return ordered to TheSyrusStare.run(motions, sharpness)
    }

    /** One JPEG per frame; answers file names by frameIndex. */
    private fun encodeDevRawFramesToJpegs(frames: List<DevRawImageFrame>, dir: File): Map<Int, String> {
        val names = LinkedHashMap<Int, String>()
        for (frame in frames.sortedWith(FrameIndexComparator())) {
            val w = frame.width
            val h = frame.height
            val chromaStart = w * h
            val colors = IntArray(w * h) { i ->
                val u = i % w
                val v = i / w
                // Offset of the pixel's V,U pair: w=5 and pixel (3, 2) use pair (1, 1), at 25 +
                // 2*(1*3 + 1) = 33.
                val c = chromaStart + 2 * ((v / 2) * ((w + 1) / 2) + u / 2)
                // NV21 keeps V before U, so c+1 is U and c is V, passed in Y, U, V order.
                yuvToArgb(intArrayOf(frame.nv21[i].toInt() and 0xff, frame.nv21[c + 1].toInt() and 0xff, frame.nv21[c].toInt() and 0xff))
            }
            val bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888)
            // Zero-padded to five digits, so capture index 42 becomes keyframe_00042.jpg.
            val name = String.format("keyframe_%05d.jpg", frame.candidate.frameIndex)
            File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Frees the bitmap's pixels right away, since one bitmap is made per keyframe.
            bitmap.recycle()
            names[frame.candidate.frameIndex] = name
        }
        return names
    }

    private fun writeDevKeyframeManifest(
        dir: File,
        frames: List<DevRawImageFrame>,
        fileNames: Map<Int, String>,
        selection: TheSyrusStare.SelectionResult,
    ): File {
        val entries = frames.map { frame ->
            val c = frame.candidate
            JSONObject().apply {
                put("frame_index", c.frameIndex)
                put("file", fileNames[c.frameIndex])
                put("timestamp_ns", c.timestampNs)
                put("pose", JSONArray().apply { c.pose.forEach { put(it.toDouble()) } })
                put("motion", c.motion.toDouble())
                put("sharpness", c.sharpness)
            }
        }.sortedWith(ManifestFrameIndexComparator())
        val root = JSONObject().apply {
            put("version", 1)
            // The number of motions is the number of candidates passed to selection, not the
            // number selected.
            put("candidate_count", selection.motions.size)
            put("selected_count", frames.size)
            put("dropped_count", selection.droppedCount)
            put("initial_threshold", selection.initialThreshold.toDouble())
            put("effective_threshold", selection.effectiveThreshold.toDouble())
            put("frame_cap", selection.frameCap)
            put("min_frame_count", selection.minFrameCount)
            put("frames", JSONArray(entries))
        }
        // Pretty-printed with two-space indent; each stop overwrites the manifest in the same
        // directory.
        return File(dir, "keyframes_manifest.json").apply { writeText(root.toString(2)) }
    }
}
