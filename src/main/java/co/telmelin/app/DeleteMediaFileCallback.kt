/*
 * Deletes one chosen media file from the drone after an earlier step succeeds, then answers a
 * pending Flutter call. Both inner outcomes disable the media manager before replying; only
 * success clears the cached file list and returns true.
 */
package co.telmelin.app

import android.util.Log

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.interfaces.IMediaManager

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteMediaFileCallback(
    private val files: List<MediaFile>,
    private val deleteIndex: Int,
    private val mediaManager: IMediaManager,
    private val droneManager: DroneManager,
    private val result: MethodChannel.Result,
) : CommonCallbacks.CompletionCallback {
    override fun onSuccess() {
        // deleteIndex must lie within files; an index outside it throws before any delete is
        // attempted.
        val file = files[deleteIndex]
        mediaManager.deleteMediaFiles(listOf(file), object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {
                Log.i("DroneManager", "Deleted media file: ${file.fileName}")
                // Cleared because the cached list would still include the deleted file.
                droneManager.cachedMediaFiles = null
                droneManager.disableMediaManager(mediaManager)
                // Flutter method-channel results must be delivered on the platform main thread,
                // hence the switch to Dispatchers.Main.
                droneManager.scope.launch(Dispatchers.Main) { result.success(true) }
            }

            override fun onFailure(error: IDJIError) {
                droneManager.disableMediaManager(mediaManager)
                droneManager.scope.launch(Dispatchers.Main) {
                    result.error(
                        "DELETE_FAILED",
                        error.description(),
                        null
                    )
                }
            }
        })
    }

    override fun onFailure(error: IDJIError) {
        droneManager.scope.launch(Dispatchers.Main) {
            DeleteMediaFileFailureReport(
                result,
                error
            ).report()
        }
    }
}
