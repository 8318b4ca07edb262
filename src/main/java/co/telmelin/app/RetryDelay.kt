package co.telmelin.app

import kotlinx.coroutines.delay

/**
 * Waits [delaySec] seconds, then retries the download.
 */
class RetryDelay(private val delaySec: Long, private val manager: DroneManager) {
    /**
     * delay takes milliseconds, so 5 seconds becomes 5000 ms; cancellation during the wait skips
     * the download.
     */
    suspend operator fun invoke() { delay(delaySec * 1000); manager.attemptDownload() }
}
