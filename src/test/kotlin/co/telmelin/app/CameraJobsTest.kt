/*
 * Robolectric tests for the native camera, camera intrinsics and upload service channels, run
 * against fake camera characteristics and ARCore configs. readyPreview builds a shared starting
 * state in a fixed order: two cameras, granted permission, three ARCore configs, initialize, a
 * preview surface, then startPreview, whose reply it returns. Recording needs that started
 * preview, and frames fed through host.arFrame while recording become poses in the written JSON.
 */
package co.telmelin.app

import com.google.ar.core.ArCoreDevice
import com.google.ar.core.CameraConfig
import com.google.ar.core.Session
import android.media.MediaRecorder
import android.opengl.GLSurfaceView
import android.util.Range
import android.util.Size
import android.view.ViewGroup
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val host = Host.start()
    private val cam = "co.telmelin/native_camera"

    /**
     * camera registers a camera whose characteristics are given as JSON, and config adds an ARCore
     * config whose minimum and maximum fps are the same value.
     */
    private fun camera(id: String, json: String) = host.addCamera(id, JSONObject(json))
    private fun config(id: String, w: Int, h: Int, tw: Int = w, th: Int = h, fps: Int = 30) =
        ArCoreDevice.cameraConfigs.add(CameraConfig(id, Size(w, h), Size(tw, th), Range(fps, fps)))
    /**
     * The !! makes a null result from callAndWait fail the test at once, instead of failing later
     * on a field access.
     */
    private fun call(channel: String, method: String, args: Any? = null) = host.callAndWait(channel, method, args)!!
    @Suppress("UNCHECKED_CAST")
    private fun map(reply: Host.Reply) = reply.value as Map<String, Any?>

    /** Two cameras, "0" (orientation 90) and "1" (orientation 270), and a preview surface. */
    private fun readyPreview(): Map<String, Any?> {
        camera("0", """{"orientation":90,"streamSizes":[[1920,1080],[1280,720]]}""")
        camera("1", """{"orientation":270,"streamSizes":[[1280,720]]}""")
        host.setCameraPermission(true)
        config("0", 1920, 1080)
        config("1", 1280, 720)
        config("0", 1280, 720, fps = 60)
        call(cam, "initialize")
        host.surfaceAvailable(host.createView("co.telmelin/native_camera_preview", null), 1080, 1920)
        return map(call(cam, "startPreview"))
    }

    @Test
    fun intrinsicsAndCapabilitiesComeFromTheFirstBackCamera() {
        val ch = "co.telmelin/camera_intrinsics"
        // With no camera registered, both calls answer successfully with a map holding an error
        // key rather than with a channel error.
        assertEquals(mapOf("error" to "No back camera found"), call(ch, "getCameraIntrinsics").value)
        assertEquals(mapOf("error" to "No back camera found"), call(ch, "getCameraCapabilities").value)
        // Camera 0 is marked front, so intrinsics come from camera 1, and only its first focal
        // length, 4.5, is reported.
        camera("0", """{"facing":"front","focalLengths":[2.0]}""")
        camera("1", """{"focalLengths":[4.5,6.0],"physicalSize":[6.0,4.5],"pixelArray":[4000,3000],
            "stabilization":[1],"ois":[0,1],"noiseReduction":[0],"edge":[0,1],"hotPixel":[1]}""")
        assertEquals(mapOf("focalLengthMm" to 4.5, "sensorWidthMm" to 6.0, "sensorHeightMm" to 4.5,
            "sensorWidthPx" to 4000, "sensorHeightPx" to 3000), call(ch, "getCameraIntrinsics").value)
        val caps = map(call(ch, "getCameraCapabilities"))
        assertEquals("1", caps["cameraId"])
        // The expected values follow one pattern: a has flag is true when the mode list holds a
        // mode other than 0, and a canDisable flag is true when it holds 0. So stabilization [1]
        // gives true, false and noiseReduction [0] gives false, true.
        assertEquals(listOf(true, false, true, true, false, true, true, true, false),
            listOf("hasVideoStabilization", "canDisableVideoStabilization", "hasOIS", "canDisableOIS", "hasNoiseReduction",
                "canDisableNoiseReduction", "hasEdgeEnhancement", "canDisableEdgeEnhancement", "canDisableHotPixelCorrection").map { caps[it] })
        assertEquals(listOf(0, 1), caps["edgeModes"])
    }

    @Test
    fun previewUsesTheConfigNearest720pAndItsCamera() {
        val preview = readyPreview()
        // The 30 fps 1280x720 config is on camera "1", so its orientation and stream sizes are used.
        assertEquals(mapOf("success" to true, "previewWidth" to 1280, "previewHeight" to 720, "sensorOrientation" to 270), preview)
    }

    @Test
    fun recordingWritesEveryPoseAndCadence() {
        readyPreview()
        val out = File(tmp.root, "clip.mp4").path
        // 31 frames spaced 33,333,333 ns apart span about 1 s, and the assertions expect 30.0 fps
        // from them. The extra frame repeats the last timestamp with x 0.5, and a poseCount of 32
        // shows that it is still recorded.
        assertEquals(Host.Reply("success", mapOf("success" to true)), call(cam, "startRecording", mapOf("outputPath" to out)))
        for (i in 0..30) host.arFrame(1_000_000_000L + i * 33_333_333L, floatArrayOf(i * 0.01f, 0f, 0f))
        host.arFrame(1_000_000_000L + 30 * 33_333_333L, floatArrayOf(0.5f, 0f, 0f))
        val stopped = map(call(cam, "stopRecording"))
        assertEquals(32, stopped["poseCount"])
        assertEquals(30.0, stopped["arFrameFps"] as Double, 0.01)
        // The pose data for clip.mp4 is written next to it as clip_ar_data.json.
        val frames = JSONObject(File(tmp.root, "clip_ar_data.json").readText()).getJSONArray("frames")
        assertEquals(32, frames.length())
        // Index 12 of the flattened 4x4 matrix holds the x translation here, so the last pose
        // carries the 0.5 from the repeated frame.
        assertEquals(0.5, frames.getJSONObject(31).getJSONArray("transform_matrix").getDouble(12), 1e-6)
    }

    /** A recorder whose stop fails, as a real one does when it has written no frame yet. */
    @Implements(MediaRecorder::class)
    class StopFailsRecorder : ShadowMediaRecorder() {
        @Implementation override fun stop() = throw RuntimeException("stop failed")
    }

    @Test
    @Config(shadows = [StopFailsRecorder::class])
    fun recordingErrorCodes() {
        fun code(method: String, args: Any? = null) = call(cam, method, args).code
        camera("0", "{}")
        config("0", 1280, 720)
        // These first four codes come before permission is granted and before initialize, so each
        // one comes from a precondition: no permission, a blank path, a preview that has not
        // started, and nothing recording.
        assertEquals("NO_PERMISSION", code("startPreview"))
        // A blank path gets INVALID_ARGS even though nothing is ready, so the argument is checked
        // before readiness.
        assertEquals("INVALID_ARGS", code("startRecording", mapOf("outputPath" to "  ")))
        assertEquals("NOT_READY", code("startRecording", mapOf("outputPath" to "/x.mp4")))
        assertEquals("NOT_RECORDING", code("stopRecording"))
        host.setCameraPermission(true)
        call(cam, "initialize")
        host.surfaceAvailable(host.createView("co.telmelin/native_camera_preview", null), 720, 1280)
        call(cam, "startPreview")
        val out = File(tmp.root, "a.mp4").path
        // A null code means the reply was a success.
        assertEquals(null, code("startRecording", mapOf("outputPath" to out)))
        assertEquals("ALREADY_RECORDING", code("startRecording", mapOf("outputPath" to out)))
        val service = ReflectionHelpers.getField<NativeCameraService>(host.activity, "nativeCameraService")
        val session = ReflectionHelpers.getField<Session>(service, "sharedSession")
        // The shadowed stop throws and is answered as STOP_ERROR. settle then lets pending work
        // run before the session is inspected.
        assertEquals("STOP_ERROR", code("stopRecording"))
        host.settle()
        // ARCore is paused and the session is rebuilt with the preview surface alone.
        assertFalse(session.isResumed)
        assertEquals(1, session.sharedCamera.appSurfaces["0"]!!.size)
    }

    @Test
    fun videoSizePrefersTheTargetAspectAtOrAboveTheTargetArea() {
        // Of these sizes, 960x540 is smaller and 1440x1080 has a 4:3 aspect. Among the remaining
        // 16:9 sizes, the smaller one, 1920x1080, is expected.
        camera("0", """{"streamSizes":[[3840,2160],[960,540],[1920,1080],[1440,1080]]}""")
        config("0", 1280, 720)
        assertEquals(mapOf("success" to true, "videoWidth" to 1920, "videoHeight" to 1080), call(cam, "initialize").value)
    }

    @Test
    fun disposeReleasesAndInitializeWorksAgain() {
        readyPreview()
        val service = ReflectionHelpers.getField<NativeCameraService>(host.activity, "nativeCameraService")
        val session = ReflectionHelpers.getField<Session>(service, "sharedSession")
        val content = host.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The started preview adds a GLSurfaceView to the activity's content view, and dispose
        // must remove it as well as close the shared session.
        assertTrue((0 until content.childCount).any { content.getChildAt(it) is GLSurfaceView })
        call(cam, "dispose")
        host.settle()
        assertTrue(session.isClosed)
        assertFalse((0 until content.childCount).any { content.getChildAt(it) is GLSurfaceView })
        // After dispose no recording is left, and initialize succeeds again with camera 0's
        // 1280x720 video size.
        assertEquals("NOT_RECORDING", call(cam, "stopRecording").code)
        assertEquals(mapOf("success" to true, "videoWidth" to 1280, "videoHeight" to 720), call(cam, "initialize").value)
    }

    @Test
    fun uploadServiceShowsUpdatesAndRemovesItsNotification() {
        val ch = "co.telmelin/upload_service"
        call(ch, "start", mapOf("progress" to 5))
        // Each call is followed by deliverServices before the notification is read.
        host.deliverServices()
        assertEquals(mapOf("title" to "Uploading captures", "text" to "", "progress" to 5, "indeterminate" to true), host.uploadNotification())
        call(ch, "update", mapOf("title" to "Up", "progress" to 140, "status" to "3/4"))
        host.deliverServices()
        // The expected notifications show start as indeterminate with progress 5 and empty text.
        // Update caps 140 at 100, makes the bar determinate and uses status as the text.
        assertEquals(mapOf("title" to "Up", "text" to "3/4", "progress" to 100, "indeterminate" to false), host.uploadNotification())
        call(ch, "stop")
        host.deliverServices()
        assertEquals(null, host.uploadNotification())
    }
}
