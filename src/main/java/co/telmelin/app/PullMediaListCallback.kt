/*
 * Handles the camera file list pulled for a mission download and starts fetching that mission's
 * video parts. An empty list, a list with no selected video parts, or a failed pull each log an
 * event, disable the media manager and pass a reason to droneManager.retryOrGiveUp. Otherwise the
 * selected parts are downloaded into a new directory under the app cache. The manager stays
 * enabled on that path and goes to downloadVideoPartsSequentially.
 */
package co.telmelin.app

import android.util.Log
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.interfaces.IMediaManager
import java.io.File
import kotlin.collections.mapOf

class PullMediaListCallback(
    private val mediaManager: IMediaManager,
    private val droneManager: DroneManager
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        val list = mediaManager.mediaFileListData?.data
        Log.i("DroneManager", "pullMediaList: ${list?.size ?: 0} files found")
        droneManager.flightLog("download_media_list_ok", mapOf("fileCount" to (list?.size ?: 0)))
        // A null list from mediaFileListData is treated the same as an empty one.
        if (list.isNullOrEmpty()) {
            droneManager.flightLog("download_no_files")
            droneManager.disableMediaManager(mediaManager)
            droneManager.retryOrGiveUp("No files on camera")
            return
        }
        // selectMissionVideoParts decides which files count as this mission's parts, and the names
        // and sizes below come only from those files.
        val parts = droneManager.selectMissionVideoParts(list)
        if (parts.isEmpty()) {
            droneManager.flightLog("download_no_video_files")
            droneManager.disableMediaManager(mediaManager)
            droneManager.retryOrGiveUp("No video files on camera")
            return
        }
        val partNames = parts.map { it.fileName ?: "?" }
        // Sum of part sizes, kept at least 1 so progress can be computed
        val totalExpectedBytes = parts.sumOf { it.fileSize.coerceAtLeast(0L) }.coerceAtLeast(1L)
        val videosDir = File(droneManager.context.cacheDir, "drone_videos")
        // Naming the folder by the current time in milliseconds gives each attempt its own folder
        // under drone_videos.
        val targetDir = File(videosDir, "mission_${System.currentTimeMillis()}")
        targetDir.mkdirs()
        Log.i("DroneManager", "Mission video parts selected: ${partNames.joinToString(", ")}")
        droneManager.flightLog(
            "download_parts_selected",
            mapOf(
                "partCount" to parts.size,
                "names" to partNames,
                "totalExpectedBytes" to totalExpectedBytes
            )
        )
        // The media manager is not disabled on this path, because it is handed on for the
        // downloads.
        droneManager.downloadVideoPartsSequentially(mediaManager, parts, targetDir, totalExpectedBytes)
    }

    override fun onFailure(error: IDJIError) {
        Log.e("DroneManager", "pullMediaList: FAILED: ${error.description()}")
        droneManager.flightLog("download_media_list_failed", mapOf("error" to error.description()))
        droneManager.disableMediaManager(mediaManager)
        droneManager.retryOrGiveUp("Media list pull failed: ${error.description()}")
    }
}
