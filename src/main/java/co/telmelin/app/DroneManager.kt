/*
 * Bridges a Flutter method channel to the DJI SDK, answering media list, delete and download calls
 * and running a scripted orbit mission that ends by downloading its video. The handler registered
 * in init reads arguments, checks them against cachedMediaFiles and hands the asynchronous SDK
 * work to callbacks that answer the Dart result later. The SDK connection callbacks keep the
 * connected flag current and push connection events back over the same channel. A mission records
 * missionStartMs before takeoff, flies each orbit by streaming virtual stick commands, then
 * downloads the mission's video parts one after another. Download failures go through
 * retryOrGiveUp, which uses the shared downloadAttempt counter to either schedule another attempt
 * or report final failure to Dart.
 */
package co.telmelin.app

import android.content.Context
import android.util.Log
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.common.CameraMode
import dji.sdk.keyvalue.value.common.EmptyMsg
import dji.sdk.keyvalue.value.common.GimbalAngleRotation
import dji.sdk.keyvalue.value.common.VirtualStickFlightControlParam
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileDownloadListener
import dji.v5.manager.datacenter.media.PullMediaFileListParam
import dji.v5.manager.interfaces.IMediaManager
import dji.v5.manager.interfaces.SDKManagerCallback
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.PI

/**
 * DroneManager: DJI drone connection, drone media, and the orbit mission with its video download.
 *
 * Channel co.telmelin/drone. Dart -> native: getMediaList, deleteMediaFile {index}, deleteAllMedia,
 * downloadMediaFile {index}, startMission {orbits: [{altitudeFt, radiusFt}], gimbalPitch}.
 * Native -> Dart: onConnectionChanged, onFlightLog, onMediaDownloadProgress,
 * onMissionDownloadProgress, onMissionDownloadComplete, onMissionDownloadFailed.
 */
class DroneManager(val context: Context, messenger: BinaryMessenger) {
    companion object {
        private const val TAG = "DroneManager"
        /**
         * Orbit sizes arrive in feet and are converted to meters with this factor before flying,
         * so 50 ft becomes 15.24 m.
         */
        private const val FEET_TO_METERS = 0.3048
        private const val ORBIT_SPEED_MPS = 3.0
        /**
         * One virtual stick command is sent per interval, which is ten commands per second of
         * orbit.
         */
        private const val STICK_INTERVAL_MS = 100L
        /**
         * Together with the delay below, the mission download is tried at most three times, five
         * seconds apart.
         */
        private const val MAX_DOWNLOAD_ATTEMPTS = 3
        private const val DOWNLOAD_RETRY_DELAY_SEC = 5L
    }

    val channel = MethodChannel(messenger, "co.telmelin/drone")
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and the Main
     * dispatcher runs channel calls on the platform thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The list the last getMediaList answered; indexes in delete and download calls refer to it. */
    var cachedMediaFiles: List<MediaFile>? = null
    /**
     * Written only by the SDK connection callbacks; getMediaList is the only channel call that
     * checks it.
     */
    private var connected = false
    /**
     * Set when a mission starts and read by selectMissionVideoParts to keep only files recorded
     * after that moment.
     */
    private var missionStartMs = 0L
    /**
     * Reset to zero before each mission download and increased by attemptDownload, so each mission
     * gets its own set of attempts.
     */
    private var downloadAttempt = 0

    /**
     * Registers the channel handler before starting the SDK, so Dart calls can be answered as soon
     * as the SDK reports a product.
     */
    fun init() {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getMediaList" -> {
                    if (!connected) GetMediaListNotConnected(result)()
                    else try { GetMediaListDelegate(this, result)() } catch (e: Exception) { MediaListError(result, e)() }
                }
                "deleteMediaFile" -> {
                    // A missing index becomes -1, which is never a valid list index, so
                    // cachedFilesFor answers INVALID_INDEX.
                    val index = call.argument<Int>("index") ?: -1
                    // When the lookup fails the error reply has already been sent, so the handler
                    // returns without replying again.
                    val files = cachedFilesFor(index, result) ?: return@setMethodCallHandler
                    scope.launch {
                        try {
                            val mediaManager = MediaDataCenter.getInstance().mediaManager
                            mediaManager.enable(DeleteMediaFileCallback(files, index, mediaManager, this@DroneManager, result))
                        } catch (e: Exception) {
                            // Exceptions thrown while getting or enabling the media manager inside
                            // the coroutine are reported here instead of escaping the scope.
                            deleteMediaFileError(result, e)
                        }
                    }
                }
                "deleteAllMedia" -> {
                    try {
                        val mediaManager = MediaDataCenter.getInstance().mediaManager
                        mediaManager.enable(DeleteAllMediaCallback(mediaManager, this, result))
                    } catch (e: Exception) {
                        DeleteAllErrorReport(result, e).report()
                    }
                }
                "downloadMediaFile" -> {
                    val index = call.argument<Int>("index") ?: -1
                    val files = cachedFilesFor(index, result) ?: return@setMethodCallHandler
                    // The index has already been checked against the cached list, so this lookup
                    // stays in range.
                    downloadMediaFile(files[index], index, result)
                }
                "startMission" -> {
                    val orbits = call.argument<List<Map<String, Any?>>>("orbits")
                    // A null or empty orbit list is rejected before anything flies; gimbalPitch
                    // may come from Dart as an int or a double and becomes null when absent, which
                    // skips the gimbal step.
                    if (orbits.isNullOrEmpty()) result.error("INVALID_ARGS", "orbits is required", null)
                    else startMission(orbits, call.argument<Number>("gimbalPitch")?.toDouble(), result)
                }
                else -> result.notImplemented()
            }
        }
        SDKManager.getInstance().init(context, object : SDKManagerCallback {
            override fun onProductConnect(productId: Int) {
                Log.i(TAG, "Product connected: $productId")
                // The flag changes on the SDK callback thread right away, while the Dart event is
                // posted to the main scope.
                connected = true
                scope.launch {
                    channel.invokeMethod("onConnectionChanged", mapOf("connected" to true, "productId" to productId))
                    ProductConnectHandler(this@DroneManager)()
                }
            }

            override fun onProductDisconnect(productId: Int) {
                Log.i(TAG, "Product disconnected: $productId")
                connected = false
                scope.launch {
                    channel.invokeMethod("onConnectionChanged", mapOf("connected" to false, "productId" to productId))
                }
            }
        })
    }

    /**
     * Returns the cached list only when index lies within it; with three cached files, index 3 or
     * -1 sends INVALID_INDEX and returns null, so the caller must stop.
     */
    private fun cachedFilesFor(index: Int, result: MethodChannel.Result): List<MediaFile>? {
        val files = cachedMediaFiles
        if (files != null && index in files.indices) return files
        result.error("INVALID_INDEX", "No media file at index $index; call getMediaList first", null)
        return null
    }

    /** Reads the connected product and puts its camera in video mode for missions. */
    suspend fun detectProductAndConfigure() {
        val product = KeyManager.getInstance().getValue(ProductKey.KeyProductType)
        Log.i(TAG, "Detected product: $product")
        // The product lookup may yield null, in which case the logged product name is null.
        flightLog("product_detected", mapOf("product" to product?.name))
        KeyManager.getInstance().setValue(CameraKey.KeyCameraMode, CameraMode.VIDEO_NORMAL, SimpleCallback("Set camera video mode"))
    }

    /** Logs a mission or download step and sends it to Dart as onFlightLog. */
    fun flightLog(event: String, data: Map<String, Any?> = emptyMap()) {
        Log.i(TAG, "flightLog $event $data")
        // The data map is added after event and timeMs, so a data key with either name would
        // replace that value.
        scope.launch(Dispatchers.Main) {
            channel.invokeMethod("onFlightLog", mapOf("event" to event, "timeMs" to System.currentTimeMillis()) + data)
        }
    }

    fun getMediaListInternal(result: MethodChannel.Result) {
        val mediaManager = MediaDataCenter.getInstance().mediaManager
        // Enabling is asynchronous; the result is handed to the callback so the answer can be sent
        // once enabling completes.
        mediaManager.enable(MediaEnableCallback(mediaManager, this, result))
    }

    fun disableMediaManager(mediaManager: IMediaManager) {
        mediaManager.disable(DisableMediaManagerCallback())
    }

    private fun downloadMediaFile(file: MediaFile, index: Int, result: MethodChannel.Result) {
        val mediaManager = MediaDataCenter.getInstance().mediaManager
        mediaManager.enable(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                // A file without a name is saved as media_<index>; opening the stream truncates
                // any earlier file of the same name in the cache directory.
                val dest = File(context.cacheDir, file.fileName ?: "media_$index")
                val out = try { FileOutputStream(dest) } catch (e: IOException) {
                    disableMediaManager(mediaManager)
                    // The return leaves onSuccess before any pull starts, so only the
                    // write-failure reply is sent.
                    scope.launch { downloadMediaFileWriteFailed(result) }
                    return
                }
                // Write errors only set this flag, so the pull keeps running and the reply is
                // chosen once in onFinish.
                var writeFailed = false
                var lastPct = -1
                file.pullOriginalMediaFileFromCamera(0L, object : MediaFileDownloadListener {
                    override fun onStart() {}

                    override fun onProgress(total: Long, current: Long) {
                        // Total is raised to at least 1 to avoid dividing by zero; current 512 of
                        // total 2048 gives 25.
                        val pct = (current * 100 / total.coerceAtLeast(1L)).toInt()
                        // Only a change in the whole percent is forwarded, so many small chunks
                        // inside the same percent send one progress event.
                        if (pct == lastPct) return
                        lastPct = pct
                        scope.launch { downloadMediaFileProgress(this@DroneManager, pct, index) }
                    }

                    override fun onRealtimeDataUpdate(data: ByteArray, position: Long) {
                        try { out.write(data) } catch (e: IOException) { writeFailed = true }
                    }

                    override fun onFinish() {
                        try { out.close() } catch (e: IOException) { writeFailed = true }
                        disableMediaManager(mediaManager)
                        scope.launch { if (writeFailed) downloadMediaFileWriteFailed(result) else downloadMediaFileDone(result, dest) }
                    }

                    override fun onFailure(error: IDJIError?) {
                        try { out.close() } catch (_: IOException) {}
                        // The partial file is removed so a failed download leaves nothing in the
                        // cache directory.
                        dest.delete()
                        disableMediaManager(mediaManager)
                        scope.launch { downloadMediaFileFailureDetail(result, error) }
                    }
                })
            }

            // Enabling failed before any file was opened, so there is nothing to close or delete
            // here.
            override fun onFailure(error: IDJIError) {
                scope.launch { downloadMediaFileFailure(result, error) }
            }
        })
    }

    // ─── Mission ───────────────────────────────────────────────────────────

    /**
     * Takes off (answering the call once takeoff is accepted), sets the gimbal, starts recording,
     * flies the orbits highest first, stops recording, lands and downloads the mission's video.
     */
    private fun startMission(orbits: List<Map<String, Any?>>, gimbalPitch: Double?, result: MethodChannel.Result) {
        scope.launch {
            // Stamped before takeoff, so any video file dated at or after this second counts as
            // part of this mission.
            missionStartMs = System.currentTimeMillis()
            flightLog("mission_start", mapOf("orbitCount" to orbits.size))
            try {
                // The coroutine waits here until the takeoff callback resumes it; an exception
                // from that wait lands in the catch below.
                suspendCancellableCoroutine<Unit> { cont ->
                    KeyManager.getInstance().performAction(FlightControllerKey.KeyStartTakeoff, null, TakeoffCallback(cont))
                }
            } catch (e: Exception) {
                flightLog("takeoff_failed", mapOf("error" to e.message))
                result.error("TAKEOFF_FAILED", e.message, null)
                return@launch
            }
            flightLog("takeoff_ok")
            // The Dart call is answered as soon as takeoff is accepted; the rest of the mission
            // reports only through flight logs and download events.
            result.success(true)
            if (gimbalPitch != null) {
                // The gimbal rotation is not awaited, and the log entry is sent on request rather
                // than on confirmation.
                KeyManager.getInstance().performAction(GimbalKey.KeyRotateByAngle, GimbalAngleRotation(gimbalPitch), GimbalPitchCallback(gimbalPitch))
                flightLog("gimbal_pitch", mapOf("pitch" to gimbalPitch))
            }
            // Recording and virtual stick enabling are requested without waiting for their
            // callbacks, so the first orbit starts immediately.
            startRecording()
            VirtualStickManager.getInstance().enableVirtualStick(SimpleCallback("Enable virtual stick"))
            for (orbit in orbits.sortedWith(AltitudeDescendingComparator())) {
                val altitudeFt = (orbit["altitudeFt"] as Number).toDouble()
                val radiusFt = (orbit["radiusFt"] as Number).toDouble()
                flightLog("orbit_start", mapOf("altitudeFt" to altitudeFt, "radiusFt" to radiusFt))
                // Each orbit is converted to meters first; 100 ft altitude and 50 ft radius fly at
                // 30.48 m with a 15.24 m radius.
                flyOrbit(altitudeFt * FEET_TO_METERS, radiusFt * FEET_TO_METERS)
                flightLog("orbit_done", mapOf("altitudeFt" to altitudeFt, "radiusFt" to radiusFt))
            }
            VirtualStickManager.getInstance().disableVirtualStick(SimpleCallback("Disable virtual stick"))
            // Stopping the recording and landing are both requested without waiting, and the
            // download begins right after.
            KeyManager.getInstance().performAction(CameraKey.KeyStopRecord, null, actionLog("recording_stopped", "recording_stop_failed"))
            KeyManager.getInstance().performAction(FlightControllerKey.KeyStartAutoLanding, null, actionLog("landing", "landing_failed"))
            // Resetting before the first attempt gives this mission the full number of download
            // attempts.
            downloadAttempt = 0
            attemptDownload()
        }
    }

    private fun startRecording() {
        val key = CameraKey.KeyStartRecord
        KeyManager.getInstance().performAction(key, null, object : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
            override fun onSuccess(t: EmptyMsg?) { flightLog("recording_confirmed") }

            override fun onFailure(error: IDJIError) {
                Log.e(TAG, "Recording start failed: ${error.description()}")
                flightLog("recording_failed", mapOf("error" to error.description()))
                // A failed start is logged and a retry is launched with the same record key.
                scope.launch { RecordingRetryAction(this@DroneManager, key)() }
            }
        })
    }

    /**
     * Builds a callback that logs okEvent on success and failEvent with the error description on
     * failure.
     */
    private fun actionLog(okEvent: String, failEvent: String) = object : CommonCallbacks.CompletionCallbackWithParam<EmptyMsg> {
        override fun onSuccess(t: EmptyMsg?) { flightLog(okEvent) }
        override fun onFailure(error: IDJIError) { flightLog(failEvent, mapOf("error" to error.description())) }
    }

    /** One full circle of [radiusM] at [altitudeM]: sideways speed with the matching yaw rate. */
    private suspend fun flyOrbit(altitudeM: Double, radiusM: Double) {
        // Speed divided by radius gives the turn rate in radians per second; at 15.24 m this is
        // about 0.197 rad/s, or about 11.28 degrees per second.
        val yawRateDegPerSec = ORBIT_SPEED_MPS / radiusM * 180.0 / PI
        // Circumference over speed gives the time for one lap: 2π × 15.24 m / 3 m/s ≈ 31.9 s,
        // about 319 commands. A radius of zero gives zero duration, so nothing is sent.
        val durationMs = (2 * PI * radiusM / ORBIT_SPEED_MPS * 1000).toLong()
        var elapsed = 0L
        while (elapsed < durationMs) {
            VirtualStickManager.getInstance().sendVirtualStickAdvancedParam(
                VirtualStickFlightControlParam(0.0, ORBIT_SPEED_MPS, yawRateDegPerSec, altitudeM)
            )
            // Elapsed time counts intervals, not wall-clock time, so the time spent sending each
            // command makes the real orbit slightly longer.
            delay(STICK_INTERVAL_MS)
            elapsed += STICK_INTERVAL_MS
        }
    }

    // ─── Mission video download ────────────────────────────────────────────

    fun attemptDownload() {
        // Increased before enabling, so the first attempt is number 1 and an enable failure still
        // counts as an attempt.
        downloadAttempt++
        flightLog("download_attempt", mapOf("attempt" to downloadAttempt))
        val mediaManager = MediaDataCenter.getInstance().mediaManager
        mediaManager.enable(object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                // The file list is pulled with default parameters, and the callback receives this
                // manager so later steps can reuse and disable it.
                mediaManager.pullMediaFileListFromCamera(
                    PullMediaFileListParam.Builder().build(),
                    PullMediaListCallback(mediaManager, this@DroneManager)
                )
            }

            override fun onFailure(error: IDJIError) {
                retryOrGiveUp("Media manager enable failed: ${error.description()}")
            }
        })
    }

    fun retryOrGiveUp(reason: String) {
        // With a maximum of three, attempts 1 and 2 schedule a retry and attempt 3 reports
        // onMissionDownloadFailed.
        if (downloadAttempt < MAX_DOWNLOAD_ATTEMPTS) {
            flightLog("download_retry", mapOf("attempt" to downloadAttempt, "reason" to reason))
            scope.launch { RetryDelay(DOWNLOAD_RETRY_DELAY_SEC, this@DroneManager)() }
        } else {
            flightLog("download_gave_up", mapOf("attempts" to downloadAttempt, "reason" to reason))
            scope.launch { channel.invokeMethod("onMissionDownloadFailed", mapOf("reason" to reason)) }
        }
    }

    /** The video files recorded since this mission started, in name order (the parts of one recording). */
    fun selectMissionVideoParts(files: List<MediaFile>): List<MediaFile> {
        val missionStartSec = missionStartMs / 1000
        return files.filter { file ->
            val name = file.fileName ?: return@filter false
            val d = file.date ?: return@filter false
            // The calendar is cleared so milliseconds and other fields come only from the file
            // date. Calendar months start at zero, so the month is reduced by one, and the time is
            // read in the device's default time zone.
            val fileSec = Calendar.getInstance().apply {
                clear()
                set(d.year, d.month - 1, d.day, d.hour, d.minute, d.second)
            }.timeInMillis / 1000
            (name.endsWith(".MP4", true) || name.endsWith(".MOV", true)) && fileSec >= missionStartSec
        }.sortedBy { it.fileName }
    }

    /**
     * Downloads the parts strictly one after another, then reports the written paths, with
     * progress measured against the combined expected size.
     */
    fun downloadVideoPartsSequentially(mediaManager: IMediaManager, parts: List<MediaFile>, targetDir: File, totalExpectedBytes: Long) {
        val written = mutableListOf<String>()
        var doneBytes = 0L
        var lastPct = -1

        fun downloadPart(i: Int) {
            if (i == parts.size) {
                disableMediaManager(mediaManager)
                flightLog("download_complete", mapOf("files" to written))
                scope.launch {
                    channel.invokeMethod("onMissionDownloadComplete", mapOf("directory" to targetDir.absolutePath, "files" to written.toList()))
                }
                return
            }
            val part = parts[i]
            // A part without a name is saved as part_<i>.mp4 in the target directory.
            val dest = File(targetDir, part.fileName ?: "part_$i.mp4")
            val out = try { FileOutputStream(dest) } catch (e: IOException) {
                disableMediaManager(mediaManager)
                // If the file cannot be opened, the manager is disabled and the whole download
                // goes to retryOrGiveUp; earlier parts stay on disk.
                return retryOrGiveUp("Cannot write ${dest.name}: ${e.message}")
            }
            part.pullOriginalMediaFileFromCamera(0L, object : MediaFileDownloadListener {
                override fun onStart() { flightLog("download_part_start", mapOf("index" to i, "name" to part.fileName)) }

                override fun onProgress(total: Long, current: Long) {
                    // Progress covers all parts; with parts of 100 MB and 50 MB, 30 MB into the
                    // second part gives (100 + 30) × 100 / 150 = 86, capped at 100.
                    val pct = ((doneBytes + current) * 100 / totalExpectedBytes).toInt().coerceAtMost(100)
                    if (pct == lastPct) return
                    lastPct = pct
                    scope.launch { channel.invokeMethod("onMissionDownloadProgress", mapOf("percent" to pct, "part" to i, "partCount" to parts.size)) }
                }

                override fun onRealtimeDataUpdate(data: ByteArray, position: Long) { out.write(data) }

                override fun onFinish() {
                    out.close()
                    // The part's reported size is added, not the bytes received, and a negative
                    // size counts as zero.
                    doneBytes += part.fileSize.coerceAtLeast(0L)
                    written.add(dest.absolutePath)
                    // The next part is requested from this part's finish callback, so only one
                    // pull runs at a time.
                    downloadPart(i + 1)
                }

                override fun onFailure(error: IDJIError?) {
                    out.close()
                    dest.delete()
                    flightLog("download_part_failed", mapOf("index" to i, "error" to error?.description()))
                    disableMediaManager(mediaManager)
                    // A failed part abandons the remaining parts and counts against the shared
                    // attempt limit.
                    retryOrGiveUp("Download of ${part.fileName} failed: ${error?.description()}")
                }
            })
        }
        downloadPart(0)
    }
}
