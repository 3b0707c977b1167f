package com.galritro.apac.common.drivernotification.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * A received message shown by the notification dialog. [type] is the message's type (e.g. ROUTE_TO),
 * [id] the message id, and the two button texts are the labels of the dialog's buttons.
 */
@Parcelize
data class MessagingNotification(
    val type: String,
    val id: String,
    val packageName: String,
    val appName: String,
    val subject: String,
    val message: String,
    val dateTime: Long,
    val positiveBtnIntent: String,
    val negativeBtnIntent: String
) : Parcelable {

    /** The id of the message this notification is about. */
    val childId: String
        get() = id
}
