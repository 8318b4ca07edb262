/*
 * Fails a Flutter call with NOT_CONNECTED and a hint to check the controller link.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

class GetMediaListNotConnected(private val result: MethodChannel.Result) {
    operator fun invoke() {
        result.error("NOT_CONNECTED", "Drone not connected. Make sure the controller is on and connected to your phone.", null)
    }
}
