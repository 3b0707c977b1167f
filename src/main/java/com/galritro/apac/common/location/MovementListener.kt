package com.galritro.apac.common.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.galritro.apac.common.gps.MovementData

interface MovementUpdateCallback {
    fun movementUpdated(movementData: MovementData?)
}

/**
 * Listens, from construction until [destroy], for the movement reports the tracking app
 * broadcasts as a [MovementData] under [MovementData.EXTRA_GALRITRO_MOVEMENT_DATA].
 */
class MovementListener(private val ctx: Context) {

    companion object {
        const val ACTION_MOVEMENT = "com.galritro.apac.tracking.MOVEMENT"
    }

    /**
     * Null until setCallback; movement reports that arrive before then are dropped.
     */
    private var callback: MovementUpdateCallback? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without the extra hands the callback null instead of a report.
            callback?.movementUpdated(intent?.getParcelableExtra<MovementData>(MovementData.EXTRA_GALRITRO_MOVEMENT_DATA))
        }
    }

    init {
        // The broadcasts come from another app, so the receiver is exported.
        ContextCompat.registerReceiver(ctx, receiver, IntentFilter(ACTION_MOVEMENT), ContextCompat.RECEIVER_EXPORTED)
    }

    fun setCallback(callback: MovementUpdateCallback) {
        this.callback = callback
    }

    fun destroy() {
        // Call exactly once: ctx keeps the receiver registered until then, and unregistering twice
        // throws.
        ctx.unregisterReceiver(receiver)
    }
}
