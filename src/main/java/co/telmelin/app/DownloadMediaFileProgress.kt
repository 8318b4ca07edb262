/*
 * Pushes download progress to Flutter as onMediaDownloadProgress with percent and file index.
 */
package co.telmelin.app

suspend fun downloadMediaFileProgress(droneManager: DroneManager, pct: Int, index: Int) {
    droneManager.channel.invokeMethod(
        "onMediaDownloadProgress",
        mapOf("percent" to pct, "index" to index)
    )
}
