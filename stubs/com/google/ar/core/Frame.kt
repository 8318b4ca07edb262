// Stand-in for ARCore's Frame, Camera, Pose, PointCloud and camera image (the AR device's SDK, not
// served here): each frame is what the start command or a test fed to ArCoreDevice.
package com.google.ar.core

import android.graphics.Rect
import android.media.Image
import android.opengl.Matrix
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.FloatBuffer

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason { NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE }

/** Translation in metres and rotation as a unit quaternion (x, y, z, w). */
class Pose(private val translation: FloatArray, private val rotation: FloatArray) {
    fun tx() = translation[0]
    fun ty() = translation[1]
    fun tz() = translation[2]
    fun qx() = rotation[0]
    fun qy() = rotation[1]
    fun qz() = rotation[2]
    fun qw() = rotation[3]

    /** Column-major 4x4 model matrix. */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val (x, y, z, w) = rotation
        val m = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            translation[0], translation[1], translation[2], 1f)
        m.copyInto(dest, offset)
    }
}

class Camera(
    val pose: Pose,
    val trackingState: TrackingState = TrackingState.TRACKING,
    private val failureReason: TrackingFailureReason = TrackingFailureReason.NONE,
) {
    val displayOrientedPose get() = pose

    fun getTrackingFailureReason() = failureReason

    fun getViewMatrix(dest: FloatArray, offset: Int) {
        val model = FloatArray(16)
        pose.toMatrix(model, 0)
        Matrix.invertM(dest, offset, model, 0)
    }

    /** A 60 degree vertical field of view at a 3:4 (portrait) aspect. */
    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(dest, offset, 60f, 0.75f, near, far)
}

/** Points as x, y, z, confidence. */
class PointCloud(val points: FloatBuffer) : AutoCloseable {
    fun release() {}
    override fun close() {}
}

class Frame(
    val timestamp: Long,
    val camera: Camera,
    private val image: Image? = null,
    private val points: FloatArray = FloatArray(0),
) {
    fun acquireCameraImage(): Image = image ?: throw NotYetAvailableException("No camera image for this frame")

    fun acquirePointCloud() = PointCloud(FloatBuffer.wrap(points))
}

/** A YUV_420_888 camera image with its planes' real row and pixel strides. */
class CameraImage(
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    private val planes: Array<Plane>,
) : Image() {
    class YuvPlane(private val bytes: ByteArray, private val rowStride: Int, private val pixelStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getPlanes() = planes
    override fun getCropRect() = Rect(0, 0, width, height)
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun close() {}
}
