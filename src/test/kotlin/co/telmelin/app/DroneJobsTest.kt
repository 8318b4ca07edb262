/*
 * Robolectric tests for the drone channel against a fake Aircraft. They cover connection events,
 * media listing, deletion and download, and a full orbit mission whose progress is read from
 * onFlightLog events. Events sent to Dart are collected in host.events as triples whose second
 * item is the method name and third item the argument map. Mission steps happen only when the test
 * calls host.advance, and connection changes show up only after host.settle.
 */
package co.telmelin.app

import dji.sdk.keyvalue.value.common.CameraMode
import dji.sdk.keyvalue.value.common.ProductType
import dji.v5.manager.Aircraft
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DroneJobsTest {
    private val host = Host.start()
    private val drone = "co.telmelin/drone"

    private fun call(method: String, args: Any? = null) = host.callAndWait(drone, method, args)!!
    private fun events(method: String) = host.events.filter { it.second == method }.map { it.third as Map<*, *> }
    private fun log() = events("onFlightLog").map { it["event"] }

    private fun connectWithFiles(vararg names: String) {
        Aircraft.connect(ProductType.DJI_MINI_3)
        // Each file holds 100,000 + i bytes of a repeating pattern and a timestamp one minute
        // after the previous one, so the files differ in both size and date.
        names.forEachIndexed { i, name -> Aircraft.putFile(name, ByteArray(100_000 + i) { (it * 7).toByte() }, 1_700_000_000_000L + i * 60_000) }
        host.settle()
    }

    @Test
    fun connectConfiguresTheCameraAndDisconnectReachesDart() {
        connectWithFiles()
        assertEquals(CameraMode.VIDEO_NORMAL, Aircraft.cameraMode)
        // timeMs is removed before the comparison, so only the event name and the product are
        // checked.
        assertEquals(mapOf("event" to "product_detected", "product" to "DJI_MINI_3"), events("onFlightLog")[0] - "timeMs")
        Aircraft.disconnect()
        host.settle()
        assertEquals(listOf(true, false), events("onConnectionChanged").map { it["connected"] })
    }

    @Test
    fun listDeleteDownloadAndDeleteAll() {
        assertEquals("NOT_CONNECTED", call("getMediaList").code)
        connectWithFiles("A.JPG", "B.MP4", "C.JPG")
        assertEquals(listOf("A.JPG", "B.MP4", "C.JPG"), (call("getMediaList").value as List<*>).map { (it as Map<*, *>)["fileName"] })
        // After index 0 is deleted, B.MP4 moves to index 0 in the next list; its size of 100,001
        // bytes marks it as the second file.
        assertEquals(Host.Reply("success", true), call("deleteMediaFile", mapOf("index" to 0)))
        val list = call("getMediaList").value as List<*>
        assertEquals(mapOf("index" to 0, "fileName" to "B.MP4", "fileSize" to 100_001L), (list[0] as Map<*, *>) - "date")
        val path = call("downloadMediaFile", mapOf("index" to 0)).value as String
        assertArrayEquals(ByteArray(100_001) { (it * 7).toByte() }, File(path).readBytes())
        assertEquals(listOf(65, 100), events("onMediaDownloadProgress").map { it["percent"] })
        // deleteAllMedia answers the number of files deleted, which is 2 after the earlier single
        // delete.
        assertEquals(Host.Reply("success", 2), call("deleteAllMedia"))
        assertEquals(emptyList<Any>(), call("getMediaList").value)
    }

    @Test
    fun mediaFailuresAnswerTheirCodes() {
        connectWithFiles("A.JPG", "B.MP4")
        call("getMediaList")
        // Only two files were listed, so index 2 is out of range.
        assertEquals("INVALID_INDEX", call("deleteMediaFile", mapOf("index" to 2)).code)
        // Removing B.MP4 on the aircraft after the list was fetched makes the download of listed
        // index 1 fail, and the error names the file.
        Aircraft.cameraFiles.removeAt(1)
        assertEquals(Host.Reply("error", code = "DOWNLOAD_FAILED", message = "No such file on camera: B.MP4"),
            call("downloadMediaFile", mapOf("index" to 1)))
        Aircraft.disconnect()
        // Once disconnected, the index-based calls and deleteAllMedia fail as MEDIA_ENABLE_FAILED,
        // while getMediaList still answers NOT_CONNECTED.
        val enableFailed = Host.Reply("error", code = "MEDIA_ENABLE_FAILED", message = "Product not connected")
        assertEquals(enableFailed, call("deleteMediaFile", mapOf("index" to 0)))
        assertEquals(enableFailed, call("downloadMediaFile", mapOf("index" to 0)))
        assertEquals(enableFailed, call("deleteAllMedia"))
        assertEquals("NOT_CONNECTED", call("getMediaList").code)
    }

    /**
     * Altitudes and radii are in feet. The stick commands checked below carry altitude in metres
     * at 0.3048 per foot, and the 100 ft orbit is flown before the 50 ft one.
     */
    private val twoOrbits = mapOf("orbits" to listOf(mapOf("altitudeFt" to 50, "radiusFt" to 20), mapOf("altitudeFt" to 100, "radiusFt" to 20)), "gimbalPitch" to -30)

    @Test
    fun missionFliesOrbitsHighestFirstAndDownloadsItsVideo() {
        connectWithFiles("OLD.MP4")
        assertEquals(Host.Reply("success", true), call("startMission", twoOrbits))
        // advance(60.0) moves simulated time far enough for both orbits, the landing and the
        // download to run.
        host.advance(60.0)
        assertEquals(listOf(100.0, 50.0), events("onFlightLog").filter { it["event"] == "orbit_start" }.map { it["altitudeFt"] })
        assertEquals(100 * 0.3048, Aircraft.stickCommands.first().verticalThrottle, 1e-9)
        assertEquals(50 * 0.3048, Aircraft.stickCommands.last().verticalThrottle, 1e-9)
        assertEquals(-30.0, Aircraft.gimbalPitch, 0.0)
        val steps = listOf("takeoff_ok", "recording_confirmed", "orbit_done", "recording_stopped", "landing", "download_complete")
        // distinct keeps first occurrences, so this checks the order in which each step first
        // appears in the log.
        assertEquals(steps, log().filter { it in steps }.distinct())
        val files = events("onMissionDownloadComplete").single()["files"] as List<*>
        val video = File(files.single() as String)
        // The video is saved under a separate mission_<digits> folder in cache/drone_videos and is
        // named DJI_, then 14 digits, then _0001_D.MP4.
        assertTrue(video.path, video.path.matches(Regex(".*/cache/drone_videos/mission_\\d+/DJI_\\d{14}_0001_D\\.MP4")))
        // Its size must match the last camera file, which is the new recording, not OLD.MP4.
        assertEquals(Aircraft.cameraFiles.last().fileSize, video.length())
    }

    @Test
    fun refusedTakeoffAnswersAnError() {
        connectWithFiles()
        // Setting the aircraft as already flying makes the takeoff fail, and startMission answers
        // that failure as TAKEOFF_FAILED.
        Aircraft.flying = true
        assertEquals("TAKEOFF_FAILED", call("startMission", twoOrbits).code)
    }

    @Test
    fun recordStartRetriedOnceThenDownloadGivesUp() {
        connectWithFiles()
        // Two failed record starts defeat the single retry. With nothing recorded, the download
        // finds no files three times, retrying between attempts, and then gives up.
        Aircraft.failRecordStarts = 2
        call("startMission", twoOrbits)
        host.advance(80.0)
        // recording_stop_failed is left out of this check, and only the start and retry events are
        // compared.
        assertEquals(listOf("recording_failed", "recording_retry", "recording_retry_failed"), log().filter { it.toString().startsWith("recording_") && it != "recording_stop_failed" })
        assertEquals(listOf("download_no_files", "download_retry", "download_no_files", "download_retry", "download_no_files", "download_gave_up"),
            log().filter { it in setOf("download_no_files", "download_retry", "download_gave_up") })
        assertEquals("No files on camera", events("onMissionDownloadFailed").single()["reason"])
    }

    @Test
    fun recordStartRetrySucceeds() {
        connectWithFiles()
        // One failed start is recovered by the retry, and the mission then goes on to
        // download_complete.
        Aircraft.failRecordStarts = 1
        call("startMission", twoOrbits)
        host.advance(80.0)
        assertTrue(log().containsAll(listOf("recording_failed", "recording_confirmed_retry", "download_complete")))
    }
}
