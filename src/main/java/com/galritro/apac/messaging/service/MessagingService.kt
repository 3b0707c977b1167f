/*
 * A foreground service that links the messaging screens to the network layer and acts on answers
 * from the notification dialog. Message events arrive as local broadcasts and go out through the
 * App's commsNfy. A dialog answer arrives as a non-exported ACTION_ANSWER broadcast. Its message
 * is loaded from MessageRepo on a worker thread, then handled on the main thread. An Acknowledge
 * answer is sent back as a local TYPE_ACK event, so it reaches the network by the same receiver as
 * a screen's acknowledge. Both receivers are registered in onCreate and removed in onDestroy.
 */
package com.galritro.apac.messaging.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.messaging.convertRouteToMessage
import com.galritro.apac.common.messaging.launchNavigation
import com.galritro.apac.common.service.CommonNotification
import com.galritro.apac.messaging.App
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.repo.MessageRepo
import com.galritro.apac.messaging.ui.ActivityMain
import com.galritro.apac.messaging.util.MsgConstants
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * The join between the screens and the network: publishes the message events the screens
 * broadcast and carries out the answers given in the notification dialog.
 */
class MessagingService : Service() {

    /**
     * Binder for in-process binding: a client casts the IBinder from onBind to LocalBinder and
     * reads service to call this instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: MessagingService
            get() = this@MessagingService
    }

    /**
     * Set in onCreate before either receiver is registered, so no receiver can reach it
     * uninitialised.
     */
    private lateinit var messageRepo: MessageRepo
    /**
     * Moves onAnswer back to the main thread after the repo lookup that runs on a worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Publishes a message event (new, reply, read or acknowledge) through the app's notify. */
    private val msgEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An event without a parcelable message is dropped before any publishing.
            val msg = intent.getParcelableExtra<Message>(MsgConstants.EXTRA_MESSAGE) ?: return
            val commsNfy = (application as App).commsNfy
            val type = intent.getStringExtra(MsgConstants.INTENT_TYPE)
            Timber.i("Message event $type for ${msg.id}")
            when (type) {
                // A new message with no parent is published as new; one with a parent is published
                // as a reply. A null or unknown type matches no branch, so nothing is published.
                MsgConstants.TYPE_NEW -> if (msg.parent == null) commsNfy.publishNewMsg(msg) else commsNfy.publishReplyMsg(msg)
                MsgConstants.TYPE_READ -> commsNfy.publishMarkAsRead(msg)
                MsgConstants.TYPE_ACK -> commsNfy.publishAckMsg(msg)
            }
        }
    }

    /**
     * The dialog's answer: positive is Reply (Navigate on a ROUTE_TO message), negative on a
     * NEED_ACK message is Acknowledge.
     */
    private val dialogAnswerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An answer without its notification data is ignored.
            val notification = intent.getParcelableExtra<MessagingNotification>(NotificationDialogActivity.EXTRA_DATA) ?: return
            val button = intent.getStringExtra(NotificationDialogActivity.EXTRA_BUTTON)
            thread {
                // A message id not found in the repo ends the worker quietly, and no answer is
                // handled.
                val msg = messageRepo.getMessage(notification.childId) ?: return@thread
                mainHandler.post { onAnswer(msg, button) }
            }
        }
    }

    /**
     * The branch order matters. A positive answer on a ROUTE_TO message opens navigation, not the
     * reply screen. A negative answer on any other type, or any other button, does nothing.
     */
    private fun onAnswer(msg: Message, button: String?) {
        when {
            button == NotificationDialogActivity.BUTTON_POSITIVE && msg.type == MessagingType.ROUTE_TO -> {
                // The message body is parsed into the route target's latitude and longitude.
                val routeTo = convertRouteToMessage(msg.body)
                launchNavigation(this, routeTo.lat, routeTo.lng)
            }
            // The service has no activity task of its own, so it starts the reply screen with
            // NEW_TASK; REPLY_THIS carries the message to answer.
            button == NotificationDialogActivity.BUTTON_POSITIVE ->
                startActivity(Intent(this, ActivityMain::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(MsgConstants.REPLY_THIS, msg))
            // Re-enters msgEventReceiver as a TYPE_ACK event, which then calls publishAckMsg with
            // this message.
            button == NotificationDialogActivity.BUTTON_NEGATIVE && msg.type == MessagingType.NEED_ACK ->
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(MsgConstants.INTENT_MSG_EVENT)
                        .putExtra(MsgConstants.INTENT_TYPE, MsgConstants.TYPE_ACK)
                        .putExtra(MsgConstants.EXTRA_MESSAGE, msg))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The service goes foreground first, before the repo and receivers are set up.
        startForeground(NOTIFICATION_ID, CommonNotification.getNotificationForService(this))
        messageRepo = MessageRepo(this)
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(msgEventReceiver, IntentFilter(MsgConstants.INTENT_MSG_EVENT))
        // Registered as not exported, so only broadcasts from this app reach the dialog answer
        // handler.
        ContextCompat.registerReceiver(this, dialogAnswerReceiver,
                IntentFilter(NotificationDialogActivity.ACTION_ANSWER), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    /**
     * Both receivers are unregistered before super.onDestroy(), each from the manager it was
     * registered with.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgEventReceiver)
        unregisterReceiver(dialogAnswerReceiver)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 15102
    }
}
