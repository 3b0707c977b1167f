package com.galritro.apac.messaging.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.messaging.repo.MessageRepo
import timber.log.Timber

class NotificationsReceiver : BroadcastReceiver() {

    private lateinit var mRepo: MessageRepo

    override fun onReceive(context: Context?, intent: Intent?) {

        Timber.d("in broadcast receiver")
        // Without a context no repository can be built, so the broadcast is ignored.
        if (context == null) return
            mRepo = MessageRepo(context)

        //extract the data
        if (intent != null && intent.hasExtra("com.galritro.notification.data")) {
            val notification = intent.getParcelableExtra<MessagingNotification>("com.galritro.notification.data")
            // The notification's childId is looked up as a message id off the main thread. If
            // nothing matches, no status changes.
            //change the message status to read
            mRepo.markAsRead(notification!!.childId)
        }


    }


}
