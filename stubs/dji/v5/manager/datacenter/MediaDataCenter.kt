// Stand-in for the DJI Mobile SDK v5 MediaDataCenter (not served here): its media manager works over
// the files on the Aircraft stand-in's camera.
package dji.v5.manager.datacenter

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJIError
import dji.v5.manager.Aircraft
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileListData
import dji.v5.manager.datacenter.media.PullMediaFileListParam
import dji.v5.manager.interfaces.IMediaManager

class MediaDataCenter private constructor() {
    companion object {
        private val instance = MediaDataCenter()
        @JvmStatic fun getInstance() = instance
    }

    val mediaManager: IMediaManager = object : IMediaManager {
        private var enabled = false
        override var mediaFileListData: MediaFileListData? = null

        // The action and the callback both complete before this returns, on the caller's thread,
        // whereas DJI's SDK reports results asynchronously.
        private fun run(callback: CommonCallbacks.CompletionCallback, needsEnabled: Boolean, action: () -> Unit) {
            when {
                Aircraft.product == null -> callback.onFailure(DJIError("Product not connected"))
                needsEnabled && !enabled -> callback.onFailure(DJIError("Media manager not enabled"))
                else -> { action(); callback.onSuccess() }
            }
        }

        override fun enable(callback: CommonCallbacks.CompletionCallback) = run(callback, false) { enabled = true }
        override fun disable(callback: CommonCallbacks.CompletionCallback) = run(callback, false) { enabled = false }
        override fun pullMediaFileListFromCamera(param: PullMediaFileListParam, callback: CommonCallbacks.CompletionCallback) =
            run(callback, true) { mediaFileListData = MediaFileListData(Aircraft.cameraFiles.toList()) }
        override fun deleteMediaFiles(files: List<MediaFile>, callback: CommonCallbacks.CompletionCallback) =
            run(callback, true) { Aircraft.cameraFiles.removeAll(files.toSet()) }
    }
}
