/*
 * Connects the messaging feature to a comms publisher. When a connect asks for registration, it
 * sends registration, config and a last-update request, and it publishes outgoing message events.
 * Incoming "transtech.message" payloads become stored messages with an on-screen dialog. The
 * publisher arrives through onInit, and each publish before that call is skipped by the safe call
 * on the nullable field. Incoming JSON is routed by RecordType: new and reply records are stored,
 * answered with a received notice and shown, while ack records mark a stored message as received
 * remotely.
 */
package com.galritro.apac.messaging.network

import android.content.Context

import androidx.core.content.ContextCompat

import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.common.time.Utils
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.repo.MessageRepo
import com.galritro.apac.messaging.util.MsgConstants
import com.galritro.apac.messaging.util.SERVICE_CODE

import org.json.JSONObject

import timber.log.Timber

class MessagingNotify(context: Context) : CommsNotify {
    /**
     * Stays null until onInit runs, so every publish call before then does nothing.
     */
    private var publisher: CommsPublisher? = null
    private val commonProto = CommonProtocol(context)
    private val msgProto = MsgProtocol(context)
    /**
     * A var because onConnect swaps in a fresh repo on registering connects.
     */
    private var messageRepo = MessageRepo(context)
    private val mContext = context

    override fun onInit(p: CommsPublisher) {
        publisher = p
    }

    /**
     * Returns sendReg unchanged; when it is false, no requests are sent.
     */
    override fun onConnect(sendReg: Boolean): Boolean {
        Timber.i("Comms Connected")
        if (sendReg) {
            // The repo is created again on each registering connect; the first one comes with
            // this object, so messages that arrive after a non-registering connect are stored too.
            messageRepo = MessageRepo(mContext)
            requestRegistration()
            requestConfig()
            requestMFT()
        }
        return sendReg
    }

    override fun onDisconnect() {
        Timber.e("Comms Disconnected")
    }

    override fun onMessage(msg: CommsMessage) {
        // A missing header gives the string "null", which matches no branch below, so the message
        // is only logged.
        val msgType = msg.headers?.get("messageType").toString()
        Timber.i("Recieved message: $msgType, routing-key: ${msg.routingKey}")
        // Lower-casing makes the type match regardless of case.
        when (msgType.toLowerCase()) {
            "transtech.message" -> handleResponse(msg)
        }
    }

    override fun requestRegistration() {
        publisher?.publish(commonProto.registrationReq())
    }

    override fun requestConfig(externalServices: ArrayList<String>) {
        // The request always names just this module's SERVICE_CODE.
        val services = arrayOf(SERVICE_CODE)
        publisher?.publish(commonProto.configReq(services))
    }

    override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {
        // Requests for any other service code are ignored.
        if (serviceCode == SERVICE_CODE) {
            requestConfig(externalServices)
        }
    }

    private fun requestMFT() {
        // Sends the latest update date held by the current repo.
        publisher?.publish(msgProto.msgMFTReq(messageRepo.getLastUpdateDate()))
    }

    fun publishNewMsg(msg: Message) {
        publisher?.publish(msgProto.newMessage(msg))
    }

    fun publishReplyMsg(msg: Message) {
        publisher?.publish(msgProto.replyMessage(msg))
    }

    fun publishAckMsg(msg: Message) {
        publisher?.publish(msgProto.ackMessage(msg))
    }

    private fun publishReceived(msg: Message) {
        publisher?.publish(msgProto.receivedMsg(msg))
    }

    fun publishMarkAsRead(msg: Message) {
        publisher?.publish(msgProto.readMessage(msg))
    }


    private fun handleResponse(msg: CommsMessage) {
        // The correlation id becomes the stored message's parent, or null when the header is
        // absent.
        val msgParent = msg.headers?.get("correlationId")?.toString()
        val payload = msg.body
        val jsonMsg = payload?.let { String(it) }
        // org.json throws JSONException when a key read by getString or getInt is missing, and
        // nothing here catches it.
        val json = JSONObject(jsonMsg)
        val recordType = json.getString("RecordType")
        Timber.i(json.toString())
        Timber.i("Record type is $recordType")
        // Record types other than these three are logged and otherwise ignored.
        when (recordType) {
            "MSG-REPLY",
            "MSG-NEW"
            -> {
                onReceiveNew(msgParent, json)
            }
            "MSG-ACK"
            -> {
                // The ack names the device message id of a message this side sent earlier.
                val refDevMsgId = json.getString(MsgConstants.MESSAGING_DEVICE_MSG_ID)
                onReceiveAck(refDevMsgId)
            }
        }
    }

    private fun onReceiveNew(msgParent: String?, json: JSONObject) {
        val messageId =  json.getString(MsgConstants.MESSAGING_MESSAGE_REF)
        // Every incoming message is stored as INCOMING and UNREAD, with EventDateTime converted to
        // a long through Utils.dateStringToLong.
        val msg = Message(
            messageId,
            json.getString("Subject"),
            json.getString("Message"),
            Utils.dateStringToLong(json.getString("EventDateTime")),
            msgParent,
            Message.STATUS.INCOMING,
            json.getInt("MessagePriority"),
            Message.IsREAD.UNREAD,
            json.getString("MessageType")
        )
        // Stored first, so the received notice and the dialog refer to a message already in the
        // repo.
        messageRepo.insertMesssage(msg)
        publishReceived(msg) // Publish that we have recieved the Message
        Timber.i("onReceievedMsg called. Received MessageId : $messageId")
        displayNotification(msg)
    }

    private fun onReceiveAck(msgId: String) {
        Timber.i("onReceiveAck called. Received MessageId : $msgId")
        messageRepo.markAsRemoteReceived(msgId)
    }

    private fun displayNotification(msg: Message) {
        val notification = messagingNotification(msg)
        val intent = NotificationDialogActivity.newIntent(mContext, "com.galritro.messaging.notification", notification)
        // Starts the dialog activity directly from the held context for each new or reply message.
        ContextCompat.startActivity(mContext, intent, null)
    }

    /**
     * Button labels depend on type. A NEED_ACK message gets Reply and Acknowledge. A ROUTE_TO
     * message gets Navigate and OK. Any other type gets Reply and OK.
     */
    private fun messagingNotification(msg: Message): MessagingNotification {
        return MessagingNotification(
            msg.type,
            id = msg.id,
            packageName = mContext.packageName,
            appName = mContext.getString(R.string.app_name),
            subject = msg.subject,
            message = msg.body,
            dateTime = msg.createdAt,
            positiveBtnIntent = if (msg.type == MessagingType.ROUTE_TO) mContext.getString(R.string.navigate_btn_text) else mContext.getString(R.string.reply_btn_text),
            negativeBtnIntent = if (msg.type == MessagingType.NEED_ACK) mContext.getString(R.string.acknowledge) else mContext.getString(R.string.ok)
        )

    }
}
