// Stand-in for ARCore's Session and SharedCamera (the AR device's SDK, not served here): configs come
// from ArCoreDevice, and update() answers the latest frame fed there.
package com.google.ar.core

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.view.Surface
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.SessionPausedException

class Session(val context: Context, features: Set<Feature> = emptySet()) {
    enum class Feature { SHARED_CAMERA }

    /**
     * Exists whatever features were passed, whereas ARCore throws on getSharedCamera for a session
     * made without SHARED_CAMERA.
     */
    val sharedCamera = SharedCamera()
    var config: Config? = null
        private set
    var isResumed = false
        private set
    var isClosed = false
        private set
    var textureName = 0
        private set
    private var chosenConfig: CameraConfig? = null

    var cameraConfig: CameraConfig
        get() = chosenConfig ?: ArCoreDevice.cameraConfigs.firstOrNull()
            ?: throw IllegalStateException("The AR device reports no camera config")
        set(value) { chosenConfig = value }

    fun getSupportedCameraConfigs(filter: CameraConfigFilter) = ArCoreDevice.cameraConfigs.filter { filter.accepts(it) }

    fun configure(config: Config) { this.config = config }

    fun resume() {
        check(!isClosed) { "Session closed" }
        isResumed = true
    }

    fun pause() { isResumed = false }

    fun close() {
        isResumed = false
        isClosed = true
        sharedCamera.arCoreSurfaces.forEach { it.release() }
    }

    fun setCameraTextureName(textureId: Int) { textureName = textureId }

    fun update(): Frame {
        if (!isResumed) throw SessionPausedException("Session is paused")
        return ArCoreDevice.latestFrame ?: throw NotYetAvailableException("No camera frame yet")
    }
}

class SharedCamera internal constructor() {
    val arCoreSurfaces: List<Surface> = listOf(Surface(SurfaceTexture(0)))
    val appSurfaces = HashMap<String, List<Surface>>()

    fun setAppSurfaces(cameraId: String, surfaces: List<Surface>) { appSurfaces[cameraId] = surfaces.toList() }

    /**
     * The handler is ignored here: the app's callback runs at once on the caller's thread, where
     * ARCore would invoke it on that handler.
     */
    fun createARDeviceStateCallback(callback: CameraDevice.StateCallback, handler: Handler?) =
        object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) = callback.onOpened(camera)
            override fun onClosed(camera: CameraDevice) = callback.onClosed(camera)
            override fun onDisconnected(camera: CameraDevice) = callback.onDisconnected(camera)
            override fun onError(camera: CameraDevice, error: Int) = callback.onError(camera, error)
        }

    fun createARSessionStateCallback(callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) = callback.onConfigured(session)
            override fun onConfigureFailed(session: CameraCaptureSession) = callback.onConfigureFailed(session)
            override fun onActive(session: CameraCaptureSession) = callback.onActive(session)
            override fun onClosed(session: CameraCaptureSession) = callback.onClosed(session)
        }
}
