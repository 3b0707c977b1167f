@file:Suppress("DEPRECATION")

package com.galritro.apac.common.camera_legacy

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

import timber.log.Timber

/**
 * Shows the live picture of [camera]; with a null camera the surface stays empty. The activity
 * opens and releases the camera.
 */
class CameraPreview(context: Context, private val camera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        // Without this registration the surface events never reach refreshView.
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        refreshView()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        refreshView()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    /**
     * Restarts the preview on this surface; the camera stops it after every picture.
     */
    fun refreshView() {
        try {
            // Stopping first lets the same call serve a running and a stopped preview; a null
            // camera skips all three steps.
            camera?.stopPreview()
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: Exception) {
            // Failures are only logged, and the surface then stays empty.
            Timber.e(e, "Cannot start the camera preview")
        }
    }
}
