/*
 * Reads commands from stdin one line at a time and turns each into calls on Host, which runs the
 * app under Robolectric, then prints the log lines and channel events that command produced. The
 * run loop starts a Host, prints its channels and view factories, and stops at end of input or on
 * "quit". Two counters remember how many ShadowLog entries and Host events have already been
 * handled, so each is printed at most once. AR frames get their own clock, advanced by about 33 ms
 * per arframe command. Drone commands change the Aircraft state, then settle the loopers before
 * printing it.
 */
package co.telmelin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.ar.core.ArCoreDevice
import com.google.ar.core.CameraConfig
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import dji.sdk.keyvalue.value.common.ProductType
import dji.v5.manager.Aircraft
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start command: the app under Robolectric, driven by typed lines on stdin as the Dart side,
 * the host and the devices would act (README lists the commands). Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Console {
    private lateinit var host: Host
    /**
     * Index of the first entry in host.events not yet printed; printEvents moves it forward past
     * every entry it prints.
     */
    private var printedEvents = 0
    /**
     * Index of the first ShadowLog entry not yet looked at; entries with other tags are skipped
     * but still counted.
     */
    private var printedLogs = 0
    /**
     * Timestamp for the next AR frame; arFrame adds 33_333_333 ns before using it, so the first
     * frame is at 33333333 ns and frames run at about 30 per second.
     */
    private var frameTimeNs = 0L

    companion object {
        /**
         * Only log entries with one of these tags are echoed.
         */
        private val LOG_TAGS = setOf("TelmelinApp", "NativeCameraService", "ARCameraView", "DroneManager", "UploadForegroundSvc")
    }

    @Test
    fun run() {
        host = Host.start()
        println("app up: ${host.activity.application.javaClass.simpleName}, ${host.activity.javaClass.simpleName}")
        println("channels: ${host.messenger.handlers.keys.joinToString(" ")}")
        println("views: ${host.engine.platformViewsController.registry.factories.keys.joinToString(" ")}")
        println("ready")
        val input = System.`in`.bufferedReader()
        while (true) {
            // readLine gives null once stdin is closed, which ends the run just as quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line == "quit") break
            println("> $line")
            // A failing command is reported and the loop goes on, and the events it produced
            // before failing are still printed.
            try { command(line) } catch (e: Exception) { println("failed: $e") }
            printEvents()
        }
    }

    private fun printEvents() {
        val logs = ShadowLog.getLogs()
        while (printedLogs < logs.size) {
            val item = logs[printedLogs++]
            if (item.tag in LOG_TAGS) println("log ${item.tag}: ${item.msg}")
        }
        while (printedEvents < host.events.size) {
            val (channel, method, args) = host.events[printedEvents++]
            println("event $channel $method ${Host.toJson(args)}")
        }
    }

    private fun command(line: String) {
        // A limit of 4 keeps the fourth word whole, so in "call CHANNEL METHOD {JSON}" words[3]
        // holds the JSON argument even if it contains spaces.
        val words = line.split(Regex("\\s+"), limit = 4)
        // Everything after the command word; drone file reads its name, size and time from it.
        val rest = line.substringAfter(' ', "").trim()
        when (words[0]) {
            "call" -> {
                val args = Host.fromJson(words.getOrNull(3))
                val reply = host.call(words[1], words[2], args) { r ->
                    when (r.kind) {
                        "success" -> println("reply ${words[2]}: success ${Host.toJson(r.value)}")
                        "error" -> println("reply ${words[2]}: error ${r.code}: ${r.message}")
                        else -> println("reply ${words[2]}: not implemented")
                    }
                }
                // The handler may answer later, so the loopers are settled up to 100 times,
                // skipping the settle once a reply is recorded.
                repeat(100) { if (reply() == null) host.settle() }
                // A reply that comes after this point is still printed by the callback above.
                if (reply() == null) println("reply ${words[2]}: pending")
            }
            "view" -> println("view ${host.createView(words[1], Host.fromJson(line.split(Regex("\\s+"), 3).getOrNull(2)))} created")
            "dispose" -> { host.disposeView(words[1].toInt()); println("view ${words[1]} disposed") }
            "surface" -> { host.surfaceAvailable(words[1].toInt(), words[2].toInt(), words[3].toInt()); println("surface of view ${words[1]} available") }
            "camera" -> {
                // Splitting into three pieces keeps the JSON spec that follows the camera id
                // whole, even if it contains spaces.
                host.addCamera(words[1], JSONObject(line.split(Regex("\\s+"), 3)[2]))
                println("camera ${words[1]} added")
            }
            "permission" -> { host.setCameraPermission(words[1] == "grant"); println("camera permission ${words[1]}") }
            "services" -> {
                // Only the last dot-separated part of each delivered intent's action is printed.
                for (intent in host.deliverServices()) println("service ${intent.action?.substringAfterLast('.')} delivered")
                println("notification ${Host.toJson(host.uploadNotification())}")
            }
            "arconfig" -> {
                val w = line.split(Regex("\\s+"))
                // Sizes are written as WxH; 1920x1440 gives iw=1920 and ih=1440.
                val (iw, ih) = w[2].split("x").map { it.toInt() }
                val (tw, th) = w[3].split("x").map { it.toInt() }
                // The fps range is written MIN-MAX and defaults to 30-30 when the fifth word is
                // missing.
                val fps = (w.getOrNull(4) ?: "30-30").split("-").map { it.toInt() }
                ArCoreDevice.cameraConfigs.add(CameraConfig(w[1], android.util.Size(iw, ih), android.util.Size(tw, th), android.util.Range(fps[0], fps[1])))
                println("AR configs: ${ArCoreDevice.cameraConfigs}")
            }
            "arframe" -> arFrame(line.split(Regex("\\s+")).drop(1))
            "idle" -> { host.advance(words[1].toDouble()); println("idled ${words[1]} s") }
            "drone" -> drone(words.drop(1), rest)
            "screenshot" -> {
                val root = host.activity.window.decorView
                // A decor view with zero width or height makes createBitmap throw, which the run
                // loop reports as failed.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(words[1]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${words[1]} ${root.width}x${root.height}")
            }
            else -> println("unknown command ${words[0]}")
        }
    }

    /** arframe tx ty tz [q=qx,qy,qz,qw] [lost[=REASON]] [image=FILE | image=checker:W:H:BLUR] [points=x,y,z,c;...] */
    private fun arFrame(args: List<String>) {
        frameTimeNs += 33_333_333L
        // The first three arguments are the camera translation x, y, z.
        val t = args.take(3).map { it.toFloat() }.toFloatArray()
        // Identity rotation, in x, y, z, w order.
        var rotation = floatArrayOf(0f, 0f, 0f, 1f)
        var tracking = TrackingState.TRACKING
        var reason = TrackingFailureReason.NONE
        var image: com.google.ar.core.CameraImage? = null
        var points = FloatArray(0)
        for (a in args.drop(3)) when {
            a.startsWith("q=") -> rotation = a.removePrefix("q=").split(",").map { it.toFloat() }.toFloatArray()
            // A bare "lost" gives PAUSED with BAD_STATE; "lost=REASON" takes any
            // TrackingFailureReason name, and an unknown name throws.
            a.startsWith("lost") -> { tracking = TrackingState.PAUSED; reason = TrackingFailureReason.valueOf(a.substringAfter("=", "BAD_STATE")) }
            // This branch has to come before the plain "image=" branch, which would match it as
            // well.
            a.startsWith("image=checker:") -> {
                val (w, h, blur) = a.removePrefix("image=checker:").split(":").map { it.toInt() }
                image = Host.yuvImage(Host.checkerboard(w, h, 4, blur), w, h, frameTimeNs)
            }
            a.startsWith("image=") -> image = Host.imageFile(a.removePrefix("image="), frameTimeNs)
            // Splitting on both ";" and "," flattens the x,y,z,c groups into one array with four
            // floats per point.
            a.startsWith("points=") -> points = a.removePrefix("points=").split(";", ",").map { it.toFloat() }.toFloatArray()
        }
        host.arFrame(frameTimeNs, t, rotation, tracking, image, points, reason)
        println("AR frame ${frameTimeNs / 1000} us fed")
    }

    /** drone connect [TYPE] | disconnect | file NAME SIZE|@PATH [yyyy-MM-ddTHH:mm:ss] | failrecord N | files */
    private fun drone(words: List<String>, rest: String) {
        when (words.getOrNull(0)) {
            "connect" -> Aircraft.connect(ProductType.valueOf(words.getOrNull(1) ?: "DJI_MINI_4_PRO"))
            "disconnect" -> Aircraft.disconnect()
            "file" -> {
                val parts = rest.split(Regex("\\s+"))
                // "@PATH" sends the bytes of a real file; otherwise SIZE bytes counting up and
                // wrapping at 256, so 300 gives 0..255 and then 0..43.
                val content = if (parts[2].startsWith("@")) File(parts[2].substring(1)).readBytes()
                    else ByteArray(parts[2].toInt()) { (it % 256).toByte() }
                // Parsed in the JVM's default time zone; without a fourth part the file gets the
                // current time.
                val time = parts.getOrNull(3)?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(it)!!.time }
                    ?: System.currentTimeMillis()
                Aircraft.putFile(parts[1], content, time)
            }
            "failrecord" -> Aircraft.failRecordStarts = words[1].toInt()
            "files" -> {}
            else -> return println("unknown drone command")
        }
        host.settle()
        println("drone: product=${Aircraft.product} flying=${Aircraft.flying} stickCommands=${Aircraft.stickCommands.size} files=${Aircraft.cameraFiles.map { "${it.fileName}(${it.fileSize})" }}")
    }
}
