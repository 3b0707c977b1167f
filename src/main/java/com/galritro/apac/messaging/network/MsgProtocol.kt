/*
 * Builds the outgoing CommsMessage envelopes for messaging events: a manifest request, a new
 * message, a reply, an acknowledgement, a read receipt and a received receipt. Each builder gives
 * the envelope its own random UUID. It fills a JSON body with the shared fields (record type,
 * device id, logged-in driver id and event time), then the fields for that event, then the current
 * GPS fix and odometer. It then writes the body as bytes and sets fixed headers and the routing
 * key. Calls don't depend on each other and can run in any order. The only state kept is what the
 * constructor takes from the context.
 */
package com.galritro.apac.messaging.network

import android.content.Context

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.messaging.App
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.util.MsgConstants

import java.util.Locale
import java.util.UUID

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class MsgProtocol(context: Context) {

    val utils = Utils(context)
    val mContext: Context = context
    /**
     * The cast means the context passed in must be the App instance itself; any other Context,
     * such as an Activity, throws ClassCastException during construction.
     */
    val appGps: AppGps = (context as App).appGPS

    /**
     * Builds the MSG-MFT request. Unlike the other builders, its headers have no messageFormat
     * entry, and it is the only one that logs the device IMEI.
     */
    @Throws(JSONException::class)
    fun msgMFTReq(date: String): CommsMessage {
        val uuid = UUID.randomUUID().toString()
        val cm = CommsMessage(uuid)

        val bodyJson = JSONObject()
        bodyJson.put("RecordType", "MSG-MFT")
        bodyJson.put("DeviceId", utils.deviceImei())
        // When no user is logged in this value is null, and org.json's put with a null value
        // removes the key, so the body then has no DriverId field at all.
        bodyJson.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        // Joda's DateTime.toString gives an ISO 8601 timestamp with the device's zone offset,
        // taken when the message is built, not when it is sent.
        bodyJson.put("EventDateTime", DateTime.now().toString())
        // The caller's last-update date, so only messages since then are sent again.
        bodyJson.put("LastMessageDateTime", date)

        // Add GPS information
        val gps = utils.toJsonGps(AppGps.currentGps())
        bodyJson.put("GPS", gps)

        // Add Odo information
        bodyJson.put("Odo", appGps.odo)

        // Kotlin's toByteArray encodes in UTF-8 by default, so any non-ASCII subject or text is
        // sent as multi-byte sequences.
        cm.body = bodyJson.toString().toByteArray()

        // Headers
        cm.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.5",
            "messageType" to "transtech.message",
            "messageVersion" to "1.0.0"
        )

        Timber.i("${utils.applicationName()} - ${utils.deviceImei()}")
        // Routing Key
        // The routing key is the application name lowercased plus ".message", e.g. "Messenger"
        // becomes "messenger.message"; every builder in this class uses the same key.
        cm.routingKey = "${utils.applicationName().lowercase(Locale.getDefault())}.message"

        return cm
    }

    /**
     * Builds MSG-NEW for a message written on the device. The local msg.id is sent as the device
     * message id, so later ack, read or received records can refer back to it.
     */
    fun newMessage(msg: Message): CommsMessage {

        val uuid = UUID.randomUUID().toString()
        val cm = CommsMessage(uuid)
        val bodyJson = JSONObject()

        bodyJson.put("RecordType", "MSG-NEW")
        bodyJson.put("DeviceId", utils.deviceImei())
        bodyJson.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        bodyJson.put("EventDateTime", DateTime.now().toString())

        // Add SUBMessage elements
        bodyJson.put("MessageType", 0)
        bodyJson.put("MessagePriority", msg.priority)
        bodyJson.put(MsgConstants.MESSAGING_DEVICE_MSG_ID, msg.id)
        bodyJson.put("Subject", msg.subject)
        bodyJson.put("Message", msg.body)

        // Add GPS information
        val gps = utils.toJsonGps(AppGps.currentGps())
        bodyJson.put("GPS", gps)

        // Add Odo information
        bodyJson.put("Odo", appGps.odo)

        // Add the Body
        cm.body = bodyJson.toString().toByteArray()

        // Headers
        cm.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.5",
            "messageType" to "transtech.message",
            "messageFormat" to "application/json",
            "messageVersion" to "1.0.0"
        )

        // Routing Key
        cm.routingKey = "${utils.applicationName().lowercase(Locale.getDefault())}.message"

        Timber.i("Created MSG-NEW message for id: ${msg.id}")
        return cm
    }

    /**
     * Builds MSG-REPLY. It is the same as newMessage except for the record type and the extra
     * reference field below.
     */
    fun replyMessage(msg: Message): CommsMessage {

        val uuid = UUID.randomUUID().toString()
        val cm = CommsMessage(uuid)
        val bodyJson = JSONObject()

        bodyJson.put("RecordType", "MSG-REPLY")
        bodyJson.put("DeviceId", utils.deviceImei())
        bodyJson.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        bodyJson.put("EventDateTime", DateTime.now().toString())

        // Add SUBMessage elements
        bodyJson.put("MessageType", 0)
        bodyJson.put("MessagePriority", msg.priority)
        bodyJson.put(MsgConstants.MESSAGING_DEVICE_MSG_ID, msg.id)
        bodyJson.put("Subject", msg.subject)
        bodyJson.put("Message", msg.body)
        // msg.parent goes into the reference field, which links this reply to the message it
        // answers. If parent is null, org.json drops the key.
        bodyJson.put(MsgConstants.MESSAGING_MESSAGE_REF, msg.parent)

        // Add GPS information
        val gps = utils.toJsonGps(AppGps.currentGps())
        bodyJson.put("GPS", gps)

        // Add Odo information
        bodyJson.put("Odo", appGps.odo)

        // Add the Body
        cm.body = bodyJson.toString().toByteArray()

        // Headers
        cm.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.5",
            "messageType" to "transtech.message",
            "messageFormat" to "application/json",
            "messageVersion" to "1.0.0"
        )

        // Routing Key
        cm.routingKey = "${utils.applicationName().lowercase(Locale.getDefault())}.message"

        Timber.i("Created MSG-REPLY message for id: ${msg.id}")
        return cm
    }

    /**
     * Builds MSG-ACK for a received message. It carries no subject or text, only priority and the
     * two ids.
     */
    fun ackMessage(msg: Message): CommsMessage {

        val uuid = UUID.randomUUID().toString()
        val cm = CommsMessage(uuid)
        val bodyJson = JSONObject()

        bodyJson.put("RecordType", "MSG-ACK")
        bodyJson.put("DeviceId", utils.deviceImei())
        bodyJson.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        bodyJson.put("EventDateTime", DateTime.now().toString())

        // Add SUBMessage elements
        bodyJson.put("MessageType", 0)
        bodyJson.put("MessagePriority", msg.priority)
        // The ack gets a new random id of its own, separate from the envelope UUID made at 159.
        // The acknowledged message's id goes into the reference field instead.
        bodyJson.put(MsgConstants.MESSAGING_DEVICE_MSG_ID, UUID.randomUUID().toString())
        bodyJson.put(MsgConstants.MESSAGING_MESSAGE_REF, msg.id)

        // Add GPS information
        val gps = utils.toJsonGps(AppGps.currentGps())
        bodyJson.put("GPS", gps)

        // Add Odo information
        bodyJson.put("Odo", appGps.odo)

        // Add the Body
        cm.body = bodyJson.toString().toByteArray()

        // Headers
        cm.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.5",
            "messageType" to "transtech.message",
            "messageFormat" to "application/json",
            "messageVersion" to "1.0.0"
        )

        // Routing Key
        cm.routingKey = "${utils.applicationName().lowercase(Locale.getDefault())}.message"

        Timber.i("Created MSG-ACK message for id: ${msg.id}")
        return cm
    }

    /**
     * Builds MSG-READ. Beyond the shared fields, GPS and odometer, the body holds only the
     * reference to the message that was read; it has no MessageType or priority.
     */
    fun readMessage(msg: Message): CommsMessage {

        val uuid = UUID.randomUUID().toString()
        val cm = CommsMessage(uuid)
        val bodyJson = JSONObject()

        bodyJson.put("RecordType", "MSG-READ")
        bodyJson.put("DeviceId", utils.deviceImei())
        bodyJson.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        bodyJson.put("EventDateTime", DateTime.now().toString())

        bodyJson.put(MsgConstants.MESSAGING_MESSAGE_REF, msg.id)

        // Add GPS information
        val gps = utils.toJsonGps(AppGps.currentGps())
        bodyJson.put("GPS", gps)

        // Add Odo information
        bodyJson.put("Odo", appGps.odo)

        // Add the Body
        cm.body = bodyJson.toString().toByteArray()

        // Headers
        cm.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.5",
            "messageType" to "transtech.message",
            "messageFormat" to "application/json",
            "messageVersion" to "1.0.0"
        )

        // Routing Key
        cm.routingKey = "${utils.applicationName().lowercase(Locale.getDefault())}.message"

        Timber.i("Created MSG-READ message for id: ${msg.id}")
        return cm
    }

    /**
     * Builds MSG-RECV, which reports that a message reached the device. Its body has MessageType 0
     * and the reference to msg.id, but no priority, subject or text.
     */
    @Throws(JSONException::class)
    fun receivedMsg(msg: Message): CommsMessage {

        val uuid = UUID.randomUUID().toString()
        val cm = CommsMessage(uuid)
        val bodyJson = JSONObject()

        bodyJson.put("RecordType", "MSG-RECV")
        bodyJson.put("DeviceId", utils.deviceImei())
        bodyJson.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        bodyJson.put("EventDateTime", DateTime.now().toString())
        bodyJson.put("MessageType", 0)
        bodyJson.put(MsgConstants.MESSAGING_MESSAGE_REF, msg.id)

        // Add GPS information
        val gps = utils.toJsonGps(AppGps.currentGps())
        bodyJson.put("GPS", gps)

        // Add Odo information
        bodyJson.put("Odo", appGps.odo)

        // Add the Body
        cm.body = bodyJson.toString().toByteArray()

        // Headers
        cm.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.5",
            "messageType" to "transtech.message",
            "messageFormat" to "application/json",
            "messageVersion" to "1.0.0"
        )

        // Routing Key
        cm.routingKey = "${utils.applicationName().lowercase(Locale.getDefault())}.message"
        Timber.i("Created MSG-RECV message for id: ${msg.id}")
        return cm
    }


}
