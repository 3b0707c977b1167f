/*
 * Registers the channel that the foreground services' notifications are posted to. The channel is
 * named after the app's label and has low importance.
 */
package com.galritro.apac.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

const val SERVICE_CHANNEL_ID = "com.galritro.apac.service"

/** Creates the low-importance channel the foreground services' notifications go to. */
fun createServiceNotificationChannel(context: Context) {
    // Channels exist only from API 26, and older versions need none, so nothing is created there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            context.applicationInfo.loadLabel(context.packageManager),
            NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
