package com.galritro.apac.common.service

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import com.galritro.apac.common.R
import com.galritro.apac.common.notification.SERVICE_CHANNEL_ID

/**
 * The notification is ongoing, so it cannot be swiped away. From API 26 it shows only once the
 * service channel has been created.
 */
object CommonNotification {

    /** The ongoing notification a foreground service of the app shows, on the service channel. */
    fun getNotificationForService(context: Context): Notification =
        NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_new)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setOngoing(true)
            .build()
}
