/*
 * Handles the outcome of an earlier step: on success it pulls the camera's media file list,
 * deletes every listed file, and answers the Flutter result with the number deleted. Each path
 * after that success calls disableMediaManager before replying, and every reply is posted to the
 * main dispatcher through the drone manager's scope. Failures get distinct codes:
 * MEDIA_ENABLE_FAILED, MEDIA_LIST_FAILED or DELETE_ALL_FAILED.
 */
package co.telmelin.app

import android.util.Log
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.PullMediaFileListParam
import dji.v5.manager.interfaces.IMediaManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DeleteAllMediaCallback(
	private val mediaManager: IMediaManager,
	private val droneManager: DroneManager,
	private val result: MethodChannel.Result,
) : CommonCallbacks.CompletionCallback {
	override fun onSuccess() {
		val param = PullMediaFileListParam.Builder().build()
		mediaManager.pullMediaFileListFromCamera(
			param,
			object : CommonCallbacks.CompletionCallback {
				override fun onSuccess() {
					// A null list or null data counts as empty, so the reply is 0 and
					// deleteMediaFiles is never called.
					val files = mediaManager.mediaFileListData?.data ?: emptyList()
					if (files.isEmpty()) {
						droneManager.disableMediaManager(mediaManager)
						droneManager.scope.launch(Dispatchers.Main) {
							result.success(0)
						}
						return
					}
					mediaManager.deleteMediaFiles(
						files,
						object : CommonCallbacks.CompletionCallback {
							override fun onSuccess() {
								Log.i("DroneManager", "Deleted all ${files.size} media files")
								// Drops the drone manager's cached file list, which no longer
								// matches the camera.
								droneManager.cachedMediaFiles = null
								droneManager.disableMediaManager(mediaManager)
								droneManager.scope.launch(Dispatchers.Main) {
									result.success(files.size)
								}
							}

							override fun onFailure(error: IDJIError) {
								droneManager.disableMediaManager(mediaManager)
								droneManager.scope.launch(Dispatchers.Main) {
									result.error("DELETE_ALL_FAILED", error.description(), null)
								}
							}
						},
					)
				}

				override fun onFailure(error: IDJIError) {
					droneManager.disableMediaManager(mediaManager)
					droneManager.scope.launch(Dispatchers.Main) {
						result.error("MEDIA_LIST_FAILED", error.description(), null)
					}
				}
			},
		)
	}

	override fun onFailure(error: IDJIError) {
		// Unlike the other failure paths, this one does not call disableMediaManager.
		droneManager.scope.launch(Dispatchers.Main) {
			result.error("MEDIA_ENABLE_FAILED", error.description(), null)
		}
	}
}
