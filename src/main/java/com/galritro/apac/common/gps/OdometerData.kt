package com.galritro.apac.common.gps

import android.net.Uri

/**
 * The tracking app's odometer content provider; its first row holds the distance in metres in the
 * column DISTANCE.
 */
object OdometerData {

    /**
     * The authority must match the tracking app's provider exactly.
     */
    val CONTENT_URI: Uri = Uri.parse("content://com.galritro.apac.tracking.odometer/odometer")
}
