/*
 * Room entity for one row of the messages table, also Parcelable through @Parcelize so it can
 * travel in Intents and Bundles. The nested classes hold the int and boolean constants stored in
 * status, priority and read.
 */
package com.galritro.apac.messaging.db.model

import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.galritro.apac.common.messaging.MessagingType

import kotlinx.android.parcel.Parcelize

@Parcelize
@Entity(tableName = "messages")
data class Message(
    @PrimaryKey val id: String,
    val subject: String,
    val body: String,
    val createdAt: Long,
    var parent: String?,
    var status: Int,
    val priority: Int,
    var read: Boolean,
    var type: String = MessagingType.NORMAL
) : Parcelable {

    class STATUS {
        companion object {
            @JvmStatic val UNSENT = 0
            @JvmStatic var SENT = 1
            @JvmStatic var INCOMING = 2
        }
    }

    /**
     * These numbers drive MessageDao's DESC ordering, so a larger value is listed earlier.
     */
    class PRIORITY {
        companion object {
            @JvmStatic var NORMAL = 1
            @JvmStatic var URGENT = 2
        }
    }

    class IsREAD {
        companion object {
            @JvmStatic var READ = true
            @JvmStatic val UNREAD = false
        }
    }
}
