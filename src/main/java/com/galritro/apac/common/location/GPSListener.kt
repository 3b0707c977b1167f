package com.galritro.apac.common.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.galritro.apac.common.gps.GpsData

interface LocationUpdateCallback {
    fun locationUpdated(gpsData: GpsData?)
}

/**
 * Listens, from construction until [destroy], for the fixes the tracking app broadcasts as a
 * [GpsData] under [GpsData.EXTRA_GALRITRO_GPS_DATA].
 */
class GPSListener(private val ctx: Context) {

    companion object {
        const val ACTION_GPS = "com.galritro.apac.tracking.GPS"
    }

    /**
     * Null until setCallback; fixes that arrive before then are dropped.
     */
    private var callback: LocationUpdateCallback? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without the extra passes null to the callback.
            callback?.locationUpdated(intent?.getParcelableExtra<GpsData>(GpsData.EXTRA_GALRITRO_GPS_DATA))
        }
    }

    init {
        // The broadcasts come from another app, so the receiver is exported.
        ContextCompat.registerReceiver(ctx, receiver, IntentFilter(ACTION_GPS), ContextCompat.RECEIVER_EXPORTED)
    }

    fun setCallback(callback: LocationUpdateCallback) {
        this.callback = callback
    }

    fun destroy() {
        // Call exactly once: ctx keeps the receiver registered until then, and a second unregister
        // throws.
        ctx.unregisterReceiver(receiver)
    }
}
