/*
 * Runs once the camera media manager has been enabled: it pulls the camera's file list and answers
 * one Flutter call with that list or an error. On a good pull, the files are stored in
 * droneManager.cachedMediaFiles and turned into plain maps the channel can carry. The media
 * manager is disabled after the pull whether it succeeds or fails. Every reply is posted to the
 * main dispatcher through droneManager.scope, because Flutter results are answered on the main
 * thread.
 */
package co.telmelin.app

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.PullMediaFileListParam
import dji.v5.manager.interfaces.IMediaManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaEnableCallback(
    private val mediaManager: IMediaManager,
    private val droneManager: DroneManager,
    private val result: MethodChannel.Result
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        mediaManager.pullMediaFileListFromCamera(
            PullMediaFileListParam.Builder().build(),
            object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() {
                    val files = mediaManager.mediaFileListData?.data ?: emptyList()
                    droneManager.cachedMediaFiles = files
                    // Each index is the file's position in the list just cached, so a later call
                    // can use it to find the same file.
                    val fileInfoList = files.mapIndexed { index, file ->
                        val dateStr = try {
                            val d = file.date
                            if (d != null) {
                                String.format("%04d-%02d-%02d %02d:%02d",
                                    d.year, d.month, d.day, d.hour, d.minute)
                            } else ""
                        } catch (_: Exception) { "" }
                        mapOf(
                            "index" to index,
                            "fileName" to (file.fileName ?: "unknown"),
                            "fileSize" to file.fileSize,
                            "date" to dateStr
                        )
                    }
                    droneManager.disableMediaManager(mediaManager)
                    droneManager.scope.launch(Dispatchers.Main) {
                        result.success(fileInfoList)
                    }
                }
                override fun onFailure(error: IDJIError) {
                    droneManager.disableMediaManager(mediaManager)
                    droneManager.scope.launch(Dispatchers.Main) {
                        result.error("MEDIA_LIST_FAILED", error.description(), null)
                    }
                }
            }
        )
    }

    /**
     * Enabling failed, so no pull was started and the manager is not disabled here.
     */
    override fun onFailure(error: IDJIError) {
        droneManager.scope.launch(Dispatchers.Main) {
            result.error("MEDIA_ENABLE_FAILED", error.description(), null)
        }
    }
}
