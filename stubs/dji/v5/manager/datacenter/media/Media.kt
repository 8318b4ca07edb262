// Stand-in for the DJI Mobile SDK v5 media types (not served here): a file on the Aircraft stand-in's
// camera downloads in chunks with progress.
package dji.v5.manager.datacenter.media

import dji.sdk.keyvalue.value.common.DateTime
import dji.v5.common.error.DJIError
import dji.v5.common.error.IDJIError
import dji.v5.manager.Aircraft

class PullMediaFileListParam private constructor() {
    /**
     * Takes no settings and pulls every file. DJI's builder also sets the start index and the
     * count.
     */
    class Builder {
        fun build() = PullMediaFileListParam()
    }
}

class MediaFileListData(val data: List<MediaFile>)

interface MediaFileDownloadListener {
    fun onStart()
    fun onProgress(total: Long, current: Long)
    fun onRealtimeDataUpdate(data: ByteArray, position: Long)
    fun onFinish()
    fun onFailure(error: IDJIError?)
}

class MediaFile(val fileName: String?, private val content: ByteArray, val date: DateTime?) {
    val fileSize: Long get() = content.size.toLong()

    fun pullOriginalMediaFileFromCamera(offset: Long, listener: MediaFileDownloadListener) {
        if (Aircraft.product == null) return listener.onFailure(DJIError("Product not connected"))
        if (this !in Aircraft.cameraFiles) return listener.onFailure(DJIError("No such file on camera: $fileName"))
        listener.onStart()
        var position = offset.toInt()
        while (position < content.size) {
            val end = minOf(content.size, position + 64 * 1024)
            listener.onRealtimeDataUpdate(content.copyOfRange(position, end), position.toLong())
            position = end
            listener.onProgress(fileSize, position.toLong())
        }
        listener.onFinish()
    }
}
