/*
 * Runs the media-list request for a Flutter call by passing its result to
 * droneManager.getMediaListInternal.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

class GetMediaListDelegate(
    private val droneManager: DroneManager,
    private val result: MethodChannel.Result
) {
    operator fun invoke() {
        droneManager.getMediaListInternal(result)
    }
}
