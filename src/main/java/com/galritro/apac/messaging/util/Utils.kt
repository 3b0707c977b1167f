/*
 * Tells whether a service runs by scanning ActivityManager's running-service list for an entry
 * whose class name equals the given class's name.
 */
package com.galritro.apac.messaging.util

import android.app.ActivityManager
import android.content.Context

object Utils {

    /** Whether a service of [serviceClass] runs in this app. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
