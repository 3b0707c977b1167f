package com.galritro.apac.common.camera_legacy

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * Thumbnail of a photo; tapping it asks [onDeleteRequestListener] to delete the photo, unless it
 * is not [deletable].
 */
class TTImagePreview(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    interface OnDeleteRequestListener {
        fun onDeleteRequested(preview: TTImagePreview)
    }

    var onDeleteRequestListener: OnDeleteRequestListener? = null

    var deletable: Boolean = true

    /** The photo at full size, kept beside the thumbnail. */
    var fullSizedImage: Bitmap? = null

    init {
        // Any tap asks for deletion; when not deletable, or with no listener set, a tap does
        // nothing.
        setOnClickListener {
            if (deletable) {
                onDeleteRequestListener?.onDeleteRequested(this)
            }
        }
    }
}
