/*
 * Wraps a TextureView that fills its parent as a Flutter platform view and reports its surface
 * lifecycle to the shared NativeCameraService. The view attaches when the surface becomes
 * available, sends size updates from both layout changes and surface resizes, and detaches when
 * the surface is destroyed or the view is disposed.
 */
package co.telmelin.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

class NativeCameraPreviewView(
    context: Context,
    private val service: NativeCameraService,
) : PlatformView {
    private val textureView = TextureView(context)

    init {
        textureView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Zero or negative sizes, as from a view not yet laid out, are skipped, so the service
        // only sees positive sizes.
        textureView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val width = right - left
            val height = bottom - top
            if (width > 0 && height > 0) {
                service.updatePreviewTextureViewSize(width, height)
            }
        }
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                service.attachPreviewTextureView(textureView, width, height)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                service.updatePreviewTextureViewSize(width, height)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                service.detachPreviewTextureView(textureView)
                // Returning true tells TextureView to release the SurfaceTexture itself once this
                // callback returns.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }
    }

    override fun getView(): View = textureView

    /**
     * Detach can therefore run twice for one view: once from onSurfaceTextureDestroyed and once
     * here.
     */
    override fun dispose() {
        service.detachPreviewTextureView(textureView)
    }
}
