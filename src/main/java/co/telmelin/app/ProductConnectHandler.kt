/*
 * Suspends while droneManager detects the connected product and configures for it.
 */
package co.telmelin.app

class ProductConnectHandler(private val droneManager: DroneManager) {
    suspend operator fun invoke() {
        droneManager.detectProductAndConfigure()
    }
}
