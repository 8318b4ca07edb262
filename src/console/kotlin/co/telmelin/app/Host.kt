/*
 * Builds MainActivity under Robolectric and plays everything outside the app. It calls the app's
 * channel handlers as Dart would, records what the app sends back, and supplies cameras, camera
 * permission, started-service delivery, platform view surfaces, GL frames and AR frames. Most
 * steps that change the app end with settle(), so posted work and late replies have run before the
 * caller looks at the results. start() resets the shared ArCoreDevice and Aircraft state before
 * building the activity, so every Host begins from the same devices. The companion also makes YUV
 * camera images from ARGB pixels and converts between JSON text and plain Kotlin values.
 */
package co.telmelin.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.google.ar.core.ArCoreDevice
import com.google.ar.core.Camera
import com.google.ar.core.CameraImage
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import dji.v5.manager.Aircraft
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The host's and the devices' part, shared by the start command (Console) and the tests: Dart's
 * side of the channels, the platform view host, the phone's cameras and permissions, started
 * services, the GL thread, and AR frames.
 */
class Host(val activity: FlutterActivity) {
    val engine = activity.flutterEngine
    val messenger = engine.dartExecutor.binaryMessenger
    /**
     * Messages the app sends toward Dart, in order, as channel, method and arguments; entries are
     * only appended, and Console prints them by index.
     */
    val events = mutableListOf<Triple<String, String, Any?>>()
    private val app = activity.application
    /**
     * Renderers that have already had onSurfaceCreated and onSurfaceChanged, so drawGlFrame runs
     * those callbacks once per renderer.
     */
    private val createdRenderers = HashSet<GLSurfaceView.Renderer>()
    /**
     * The running UploadForegroundService: created on the first delivered intent, kept for later
     * intents, and dropped once it stops itself.
     */
    private var uploadService: ServiceController<UploadForegroundService>? = null

    /** A reply as Dart would see it: "success", "error" or "notImplemented", with its values. */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

    init {
        /**
         * Everything the messenger passes to toDart is recorded in events instead of going
         * anywhere else.
         */
        messenger.toDart = { channel, method, args -> events.add(Triple(channel, method, args)) }
    }

    /**
     * Runs the channel's handler directly and returns a function that reads the latest reply,
     * which stays null until the handler answers. onReply runs when the Result method is called,
     * so a reply that comes later still reaches it. An unknown channel throws before the handler
     * runs.
     */
    fun call(channel: String, method: String, args: Any? = null, onReply: (Reply) -> Unit = {}): () -> Reply? {
        var reply: Reply? = null
        val handler = messenger.handlers[channel] ?: throw IllegalArgumentException("No handler on $channel")
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result); onReply(reply!!) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", null, errorCode, errorMessage); onReply(reply!!)
            }
            override fun notImplemented() { reply = Reply("notImplemented"); onReply(reply!!) }
        })
        return { reply }
    }

    /** Calls and settles until the reply arrives (or the wait runs out). */
    fun callAndWait(channel: String, method: String, args: Any? = null): Reply? {
        val reply = call(channel, method, args)
        // At most 100 settles, and none after the reply arrives; the result is null if it never
        // does.
        repeat(100) { if (reply() == null) settle() }
        return reply()
    }

    /** Runs what is due on the main looper and on every background looper, and waits out a camera dispose. */
    fun settle() {
        // Waits up to 5 s for each thread named SharedCameraDispose, so a camera released there
        // has finished before the loopers run.
        Thread.getAllStackTraces().keys.filter { it.name == "SharedCameraDispose" }.forEach { it.join(5000) }
        // Three passes with a 5 ms sleep between them, so work that one looper or a real thread
        // posts to another looper still runs in a later pass.
        repeat(3) {
            ShadowLooper.idleMainLooper()
            for (looper in ShadowLooper.getAllLoopers()) {
                // Loopers of dead threads are skipped, and an idle that throws is ignored so the
                // remaining loopers are still run.
                if (looper != Looper.getMainLooper() && looper.thread.isAlive) try { shadowOf(looper).idle() } catch (_: Exception) {}
            }
            Thread.sleep(5)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Advances the main looper's clock, as time passing on the phone. */
    fun advance(seconds: Double) {
        // Whole milliseconds, run in steps of at most 100 ms: 0.25 s gives steps of 100, 100 and
        // 50; zero or negative time only settles.
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            left -= step
        }
        settle()
    }

    // ─── Phone ─────────────────────────────────────────────────────────────

    /** Adds a camera whose characteristics come from [spec] (see README). */
    fun addCamera(id: String, spec: JSONObject) {
        // Characteristics missing from spec stay unset. Facing is back when the key is absent, and
        // any value other than "back" means front.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(chars)
        // The int array stored under key, or null when spec has no such array.
        fun ints(key: String) = spec.optJSONArray(key)?.let { a -> IntArray(a.length()) { a.getInt(it) } }
        s.set(CameraCharacteristics.LENS_FACING,
            if (spec.optString("facing", "back") == "back") CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT)
        spec.optJSONArray("focalLengths")?.let { a -> s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, FloatArray(a.length()) { a.getDouble(it).toFloat() }) }
        spec.optJSONArray("physicalSize")?.let { s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(it.getDouble(0).toFloat(), it.getDouble(1).toFloat())) }
        spec.optJSONArray("pixelArray")?.let { s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(it.getInt(0), it.getInt(1))) }
        if (spec.has("orientation")) s.set(CameraCharacteristics.SENSOR_ORIENTATION, spec.getInt("orientation"))
        ints("stabilization")?.let { s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, it) }
        ints("ois")?.let { s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, it) }
        ints("noiseReduction")?.let { s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, it) }
        ints("edge")?.let { s.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, it) }
        ints("hotPixel")?.let { s.set(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, it) }
        // streamSizes is a list of [width, height] pairs, all added as output sizes of the same
        // format.
        spec.optJSONArray("streamSizes")?.let { a ->
            val b = StreamConfigurationMapBuilder.newBuilder()
            for (i in 0 until a.length()) b.addOutputSize(0x22, Size(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1)))
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, b.build())
        }
        spec.optJSONArray("fpsRanges")?.let { a ->
            s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                Array(a.length()) { Range(a.getJSONArray(it).getInt(0), a.getJSONArray(it).getInt(1)) })
        }
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, chars)
    }

    fun setCameraPermission(granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    }

    /** Runs each started service's intent on one UploadForegroundService, as the system would. */
    fun deliverServices(): List<Intent> {
        // Drains the started-service queue in order. The first intent builds and creates the
        // service, later intents reuse it, and each startCommand gets a startId of 1, 2, 3 and so
        // on within this call.
        val delivered = mutableListOf<Intent>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = uploadService ?: Robolectric.buildService(UploadForegroundService::class.java, intent).create()
                .also { uploadService = it }
            controller.withIntent(intent).startCommand(0, delivered.size + 1)
            delivered.add(intent)
            // A service that stopped itself is destroyed and forgotten, so the next intent builds
            // and creates a new one.
            if (shadowOf(controller.get()).isStoppedBySelf) { controller.destroy(); uploadService = null }
        }
        return delivered
    }

    fun uploadNotification(): Map<String, Any?>? {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Null when nothing is posted under the service's notification id; otherwise the standard
        // title, text and progress extras.
        val n = shadowOf(nm).getNotification(UploadForegroundService.NOTIFICATION_ID) ?: return null
        return mapOf(
            "title" to n.extras.getString("android.title"),
            "text" to n.extras.getString("android.text"),
            "progress" to n.extras.getInt("android.progress"),
            "indeterminate" to n.extras.getBoolean("android.progressIndeterminate"),
        )
    }

    // ─── Platform views and the GL thread ─────────────────────────────────

    fun createView(type: String, args: Any?): Int = engine.platformViewsController.createView(type, args).also { settle() }

    fun disposeView(id: Int) { engine.platformViewsController.disposeView(id); settle() }

    /** The host making a preview TextureView's SurfaceTexture available. */
    fun surfaceAvailable(viewId: Int, width: Int, height: Int) {
        // A missing view, or one that is not a TextureView, makes the cast throw.
        val textureView = engine.platformViewsController.views[viewId]?.getView() as TextureView
        val st = SurfaceTexture(0)
        // Sets TextureView's private mSurface, so getSurfaceTexture returns the same texture the
        // listener receives.
        ReflectionHelpers.setField(textureView, "mSurface", st)
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(st, width, height)
        settle()
    }

    /** One pass of every GLSurfaceView's GL thread: created once, then sized and drawn. */
    fun drawGlFrame() {
        // A GL10 proxy whose every method returns null, passed to renderer callbacks in place of a
        // real GL context.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val config = object : EGLConfig() {}
        for (view in glViews(activity.window.decorView)) {
            // The renderer is read from GLSurfaceView's private field, and views without one are
            // skipped.
            val renderer = ReflectionHelpers.getField<GLSurfaceView.Renderer>(view, "mRenderer") ?: continue
            if (createdRenderers.add(renderer)) {
                renderer.onSurfaceCreated(gl, config)
                // Sizes are raised to at least 1, so a view that has not been laid out still gets
                // a viewport of 1x1 rather than 0x0.
                renderer.onSurfaceChanged(gl, maxOf(view.width, 1), maxOf(view.height, 1))
            }
            renderer.onDrawFrame(gl)
        }
        settle()
    }

    /**
     * Walks the view tree depth-first and collects every GLSurfaceView in child order.
     */
    private fun glViews(v: View): List<GLSurfaceView> = when (v) {
        is GLSurfaceView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { glViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    // ─── AR device ─────────────────────────────────────────────────────────

    /** Feeds one AR frame and runs the GL frame callbacks. */
    fun arFrame(
        timestampNs: Long, translation: FloatArray, rotation: FloatArray = floatArrayOf(0f, 0f, 0f, 1f),
        tracking: TrackingState = TrackingState.TRACKING, image: CameraImage? = null, points: FloatArray = FloatArray(0),
        reason: TrackingFailureReason = TrackingFailureReason.NONE,
    ) {
        // Replaces ArCoreDevice's latest frame, then runs one GL pass so each renderer's
        // onDrawFrame sees it.
        ArCoreDevice.latestFrame = Frame(timestampNs, Camera(Pose(translation, rotation), tracking, reason), image, points)
        drawGlFrame()
    }

    companion object {
        /** A new phone with new devices: no AR configs or frames, the drone disconnected and empty. */
        fun start(): Host {
            // Resets the shared device state that an earlier Host in the same JVM may have left
            // behind.
            ArCoreDevice.cameraConfigs.clear()
            ArCoreDevice.latestFrame = null
            Aircraft.disconnect()
            Aircraft.cameraFiles.clear()
            Aircraft.failRecordStarts = 0
            Aircraft.stickCommands.clear()
            // setup() takes the activity through create, start and resume.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return Host(activity).also { it.settle() }
        }

        /** A YUV_420_888 image (Y rows padded to 16, interleaved chroma) from ARGB pixels. */
        fun yuvImage(argb: IntArray, width: Int, height: Int, timestampNs: Long): CameraImage {
            // Y rows are padded to a multiple of 16 bytes: width 10 gives a stride of 16, width 33
            // gives 48, and the padding bytes stay 0.
            val yStride = (width + 15) / 16 * 16
            // Chroma has half the resolution, rounded up: a 5x3 image gives 3x2 chroma samples.
            val cw = (width + 1) / 2
            val ch = (height + 1) / 2
            val y = ByteArray(yStride * height)
            val uv = ByteArray(cw * 2 * ch)
            for (r in 0 until height) for (c in 0 until width) {
                val p = argb[r * width + c]
                val red = (p shr 16) and 0xff; val green = (p shr 8) and 0xff; val blue = p and 0xff
                // Luma from the BT.601 weights; pure white 255,255,255 gives 255.
                y[r * yStride + c] = (0.299 * red + 0.587 * green + 0.114 * blue).toInt().toByte()
                // Each chroma pair is taken from the top-left pixel of its 2x2 block, not
                // averaged.
                if (r % 2 == 0 && c % 2 == 0) {
                    // U and V alternate in one buffer, two bytes per chroma column: chroma row 1,
                    // column 2 with cw=3 starts at 1*6+2*2=10.
                    val i = (r / 2) * cw * 2 + (c / 2) * 2
                    uv[i] = (128 - 0.169 * red - 0.331 * green + 0.5 * blue).toInt().coerceIn(0, 255).toByte()
                    uv[i + 1] = (128 + 0.5 * red - 0.419 * green - 0.081 * blue).toInt().coerceIn(0, 255).toByte()
                }
            }
            // The V plane is the same bytes shifted by one, so with a pixel stride of 2 its index
            // i reads the V byte stored at i+1; the trailing 0 keeps its length equal to uv.
            val v = uv.copyOfRange(1, uv.size) + byteArrayOf(0)
            // Planes are given in Y, U, V order with their row and pixel strides.
            return CameraImage(width, height, timestampNs, arrayOf(
                CameraImage.YuvPlane(y, yStride, 1),
                CameraImage.YuvPlane(uv, cw * 2, 2),
                CameraImage.YuvPlane(v, cw * 2, 2),
            ))
        }

        /** A checkerboard of [cell]-pixel squares, box-blurred by [blur] pixels. */
        fun checkerboard(width: Int, height: Int, cell: Int, blur: Int): IntArray {
            // Cells alternate between grey 230 and 25 by the parity of cell column plus cell row:
            // with cell 4, pixel (5, 2) lies in cell (1, 0) and gets 25.
            val sharp = IntArray(width * height) { i -> if (((i % width) / cell + (i / width) / cell) % 2 == 0) 230 else 25 }
            return IntArray(width * height) { i ->
                val x = i % width; val y = i / width
                var sum = 0; var n = 0
                for (dy in -blur..blur) for (dx in -blur..blur) {
                    // Neighbours past the edge are clamped to the border pixel; blur 0 samples
                    // only the pixel itself and leaves the board sharp.
                    val xx = (x + dx).coerceIn(0, width - 1); val yy = (y + dy).coerceIn(0, height - 1)
                    sum += sharp[yy * width + xx]; n++
                }
                // Average of (2*blur+1)^2 samples, written as opaque grey.
                val g = sum / n
                (0xff shl 24) or (g shl 16) or (g shl 8) or g
            }
        }

        fun imageFile(path: String, timestampNs: Long): CameraImage {
            val bytes = java.io.File(path).readBytes()
            // Bytes that BitmapFactory cannot decode throw instead of returning an empty image.
            val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("Cannot read image $path")
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return yuvImage(pixels, bitmap.width, bitmap.height, timestampNs)
        }

        /**
         * Strings are quoted directly. Other values go through JSONObject.wrap, which turns maps,
         * collections and arrays into JSON, with toString as the fallback when wrap gives null;
         * escaped slashes are turned back into plain ones.
         */
        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> (JSONObject.wrap(value)?.toString() ?: value.toString()).replace("\\/", "/")
        }

        /**
         * Missing or blank text means no argument; otherwise one JSON value is read and turned
         * into maps, lists and plain values.
         */
        fun fromJson(text: String?): Any? {
            if (text.isNullOrBlank()) return null
            return unwrap(org.json.JSONTokener(text).nextValue())
        }

        /**
         * JSONObject.NULL becomes a real null, so handlers never see the org.json marker object.
         */
        private fun unwrap(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { unwrap(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { unwrap(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
