/*
 * Application entry point that enables MultiDex, then on creation wires a MessagingNotify into a
 * new CommsThread, hands that thread to setCommsThread, starts it and creates the service
 * notification channel.
 */
package com.galritro.apac.messaging

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.notification.createServiceNotificationChannel
import com.galritro.apac.messaging.network.MessagingNotify

class App : BaseApplication(), Application.ActivityLifecycleCallbacks {

    lateinit var commsNfy: MessagingNotify

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // commsNfy is lateinit, so it must be assigned here first because the CommsThread built
        // next takes it at construction.
        commsNfy = MessagingNotify(this)
        setCommsThread(CommsThread(this, commsNfy))
        commsThread.start()
        createServiceNotificationChannel(this)
    }
}
