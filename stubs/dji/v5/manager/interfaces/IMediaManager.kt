// Stand-in for the DJI Mobile SDK v5 media manager interface (not served here).
package dji.v5.manager.interfaces

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileListData
import dji.v5.manager.datacenter.media.PullMediaFileListParam

/**
 * Declares only these members. DJI's media manager interface has many more.
 */
interface IMediaManager {
    val mediaFileListData: MediaFileListData?
    fun enable(callback: CommonCallbacks.CompletionCallback)
    fun disable(callback: CommonCallbacks.CompletionCallback)
    fun pullMediaFileListFromCamera(param: PullMediaFileListParam, callback: CommonCallbacks.CompletionCallback)
    fun deleteMediaFiles(files: List<MediaFile>, callback: CommonCallbacks.CompletionCallback)
}
