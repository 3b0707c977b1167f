package com.galritro.apac.messaging

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.messaging.db.MSGdb
import com.galritro.apac.common.utils.SharedPrefUtil

/**
 * Provisions the device the way its host (the shell/MDM app) does: the device id and the settings
 * store, pointing the broker and the REST service at this machine. The start command and the
 * tests share it.
 */
object TestDevice {
    const val DEVICE_ID = "358240051111110"
    const val ENVIRONMENT = "AU"
    const val EXCHANGE = "fleet"
    const val BROKER_URI = "amqp://guest:guest@127.0.0.1:5672"

    fun provision(context: Context, restUrl: String = "http://127.0.0.1:8089/", deviceId: String = DEVICE_ID) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        val settings = SharedPrefUtil(context)
        settings.putString(SharedPrefUtil.KEY_ENVIRONMENT, ENVIRONMENT)
        settings.putString(SharedPrefUtil.KEY_REGION, ENVIRONMENT)
        settings.putString(SharedPrefUtil.KEY_COMPANY_KEY, "demo-company-key")
        settings.putString(SharedPrefUtil.KEY_BROKER_URI, BROKER_URI)
        settings.putString(SharedPrefUtil.KEY_EXCHANGE, EXCHANGE)
        settings.putString(SharedPrefUtil.restUrlKey(ENVIRONMENT, ENVIRONMENT), restUrl)
    }

    /**
     * Ends the app's broker thread and forgets the cached databases: both outlive the test's
     * application otherwise, and the next test has a new one.
     */
    fun shutDown(context: Context) {
        (context.applicationContext as BaseApplication).commsThread?.interrupt()
        MSGdb.destroyDatabase()
        CommonDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
