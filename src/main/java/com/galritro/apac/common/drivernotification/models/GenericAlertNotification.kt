package com.galritro.apac.common.drivernotification.models

import android.app.PendingIntent
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * An alert with OK and Cancel buttons. The answer is broadcast to [packageName] with
 * [notificationId]; [okHandler] / [cancelHandler] are sent too when set. A [countdown] above zero
 * (milliseconds) answers by itself when it runs out.
 */
@Parcelize
data class GenericAlertNotification(
    val targetId: String?,
    val notificationId: String,
    val packageName: String,
    val title: String,
    val header: String,
    val body: String,
    val countdown: Long,
    val okHandler: PendingIntent?,
    val cancelHandler: PendingIntent?,
    val okText: String,
    val cancelText: String,
    val confirmationCode: String?
) : Parcelable
