/*
 * Runs as a foreground service that handles forced log-off requests from outside the app and acts
 * on the driver's answer. An exported receiver takes the request, which must come from a sender
 * holding PERMISSION_FORCE_LOGOFF, and shows a confirmation dialog. A second, non-exported
 * receiver takes the dialog's answer: accepting or letting the countdown run out logs the driver
 * off, and declining publishes an alarm record. Both receivers share a per-message status list
 * that is kept in the user's shared JSON attributes under KEY_FORCE_LOGOFF, holding "processing"
 * while the dialog is open and "done" once it is answered. onCreate must set utils before
 * registering the receivers, and onDestroy unregisters them.
 */
package com.galritro.apac.common.service

import android.accounts.Account
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import com.galritro.apac.common.R
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.drivernotification.models.GenericAlertNotification
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsMessage
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.Date
import java.util.UUID

class CommonService : LifecycleService(){

    /**
     * Set in onCreate before either receiver is registered, because forceLogOffMdmReceiver and
     * sendAlarmRecord both read it.
     */
    private lateinit var utils: Utils

    /**
     * Lets clients bound in the same process call the service object directly.
     */
    inner class LocalBinder : Binder() {
        val service: CommonService
            get() = this@CommonService
    }

    companion object {
        const val ACTION_START_UP = "com.galritro.apac.common.service.START"
        /**
         * Key of the JSON array of single-entry objects, each mapping a message id to "processing"
         * or "done".
         */
        const val KEY_FORCE_LOGOFF = "forcelogoff"
        /** The signature permission the sender of the force-logoff broadcast must hold. */
        const val PERMISSION_FORCE_LOGOFF = "com.galritro.permission.FORCE_LOGOFF"
    }

    /**
     * super.onBind is kept so LifecycleService can dispatch its lifecycle event, and each bind
     * returns a fresh binder.
     */
    override fun onBind(intent: Intent) : IBinder? {
        super.onBind(intent)
        return LocalBinder()
    }

    private val forceLogOffMdmReceiver: BroadcastReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // When the shell package is installed, only that package handles the request, so every
            // other app using this service drops it.
            if (utils.isApplicationInstalled("com.galritro.apac.shell") && context.packageName != "com.galritro.apac.shell")
                return

            // A broadcast without an id falls back to the literal "null", so all id-less requests
            // share one status record.
            val messageId = intent.getStringExtra("com.galritro.user.force.logged.off.message.id") ?: "null"
            val sharedJsonAttributes = TNUserManager.getSharedJsonAttributes(context)
            if (sharedJsonAttributes.isNotEmpty()) {
                try {
                    val sharedJsonAttributesJson = JSONObject(sharedJsonAttributes)
                    // Only a "done" record stops the alert, so a repeated request for an id still
                    // "processing" opens the dialog again. Unparsable attributes are ignored, and
                    // the alert is shown anyway.
                    val existingForceLoggedOffNotifications = sharedJsonAttributesJson.optJSONArray(KEY_FORCE_LOGOFF)
                    if (existingForceLoggedOffNotifications != null) {
                        for (index in 0 until existingForceLoggedOffNotifications.length()) {
                            val existingForceLoggedOffNotification = existingForceLoggedOffNotifications.optJSONObject(index)
                            val forceLoggedOffStatus = existingForceLoggedOffNotification.optString(messageId)
                            if (forceLoggedOffStatus.equals("done", true)) {
                                return
                            }
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
            // The id is recorded as "processing" before the dialog opens, because
            // forceLogOffConfirmActionReceiver drops answers for ids not in that state.
            updateJsonAttributes(context, messageId, true)
            val notification = GenericAlertNotification(
                targetId = null,
                notificationId = messageId,
                packageName = packageName,
                title = applicationContext.getString(R.string.force_logoff_title),
                header = applicationContext.getString(R.string.force_logoff_header),
                body = applicationContext.getString(R.string.force_logoff_message),
                countdown = 0L,
                okHandler = null,
                cancelHandler = null,
                okText = applicationContext.getString(R.string.log_off_now),
                cancelText = applicationContext.getString(R.string.decline_log_off),
                confirmationCode = null)
            applicationContext.startActivity(
                NotificationDialogActivity.newIntent(
                    applicationContext,
                    "com.galritro.generic.alert.notification",
                    notification,
                    applicationContext.getString(R.string.force_logoff_message),
                    false,
                    false,
                    false,
                    false,
                    60000L,
                    true),
                null)
        }

    }

    private val forceLogOffConfirmActionReceiver: BroadcastReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // Uses the same "null" fallback as the request receiver, so an id-less answer still
            // matches an id-less request.
            val messageId = intent?.getStringExtra("com.galritro.user.force.logged.off.message.id") ?: "null"
            val action = intent?.action
            // The service-disabled dialog answers with these actions too: only an id recorded here
            // as "processing" is an answer to a forced log-off alert.
            val records = runCatching { JSONObject(TNUserManager.getSharedJsonAttributes(context!!)).getJSONArray(KEY_FORCE_LOGOFF) }.getOrNull()
            // For example, records [{"m1":"processing"}] accept an answer for m1. For m1 marked
            // "done", or for m2, nothing is done.
            if (records == null || (0 until records.length()).none { records.optJSONObject(it)?.optString(messageId) == "processing" }) return

            // Actions carry the package name as a prefix so that each app only handles answers
            // from its own dialogs. A finished countdown counts as acceptance.
            if (action == "${packageName}com.galritro.generic.alert.accept" || action == "${packageName}com.galritro.notification.dialog.countdown.finish") {
                // Marking the id "done" first makes any repeated answer broadcast fail the check
                // above.
                updateJsonAttributes(context!!, messageId, false)
                // Logoff now
                val user = TNUserManager.getLoggedInUser(applicationContext)
                // With no logged-in user, the record is still closed but nothing else happens.
                if (user != null) {
                    user.loggedIn = false
                    TNUserRepo().sendEvent(
                        applicationContext,
                        user,
                        "LogoffDriver",
                        TNUserManager.getSelectedVehicle(applicationContext)?.id,
                        "forced_logoff",
                        null)
                    val accountManager = AccountManager.get(context)
                    // The stored copy of the matching account is overwritten with this user, now
                    // flagged as logged out, so the log-off persists beyond this object.
                    for (account: Account in accountManager.getAccountsByType("com.tnau.auth")) {
                        val userStr = accountManager.getUserData(account, "user.data")
                        val accountUser = TNUserManager.getUserFromJSON(userStr)
                        if (user.id == accountUser.id) {
                            accountManager.setUserData(
                                account,
                                "user.data",
                                TNUserManager.getJSONFromUser(user))
                        }
                    }
                    // Other components learn of the log-off through this broadcast and the
                    // vehicle-updated action that follows.
                    applicationContext.sendBroadcast(Intent("com.galritro.user.logged.out")
                        .putExtra("com.galritro.user.id", user.id)
                    )
                    applicationContext.sendBroadcast(Intent("com.galritro.action")
                        .putExtra("com.galritro.action.info", "com.galritro.action.vehicle.updated")
                    )
                }
            } else if (action == "${packageName}com.galritro.generic.alert.cancel") {
                // Declining also closes the record, so the same id will not raise the dialog
                // again.
                updateJsonAttributes(context!!, messageId, false)
                // Deny Logoff
                sendAlarmRecord()
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        utils = Utils(context)
        // The service goes to the foreground before registering receivers, using notification id
        // 15101.
        startForeground(15101, CommonNotification.getNotificationForService(context))
        // Exported so that other apps can send the request, but the system only delivers
        // broadcasts whose sender holds PERMISSION_FORCE_LOGOFF.
        ContextCompat.registerReceiver(
            applicationContext,
            forceLogOffMdmReceiver,
            IntentFilter().apply { addAction("com.galritro.user.force.logged.off") },
            PERMISSION_FORCE_LOGOFF,
            null,
            ContextCompat.RECEIVER_EXPORTED)
        // Not exported, because the answers come only from inside this app.
        ContextCompat.registerReceiver(
            applicationContext,
            forceLogOffConfirmActionReceiver,
            IntentFilter().apply {
                addAction("${packageName}com.galritro.generic.alert.accept")
                addAction("${packageName}com.galritro.generic.alert.cancel")
                // When countdown finish, we assume user accepted
                addAction("${packageName}com.galritro.notification.dialog.countdown.finish")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        // Both receivers were registered on applicationContext, so they are unregistered there. If
        // they stayed registered, they would outlive the service.
        applicationContext.unregisterReceiver(forceLogOffMdmReceiver)
        applicationContext.unregisterReceiver(forceLogOffConfirmActionReceiver)
        super.onDestroy()
    }

    private fun updateJsonAttributes(context: Context, messageId: String, isDialogShowing: Boolean) {
        val forceLoggedOffStatus = if (isDialogShowing)
            // Dialog is showing, no answer yet
            "processing"
        else
            // The case where we know user accepted or denied already
            "done"
        val newJsonAttributes = updateJsonAttributesFromLocalDb(context, messageId, forceLoggedOffStatus)
        TNUserManager.insertOrUpdateSharedJsonAttributes(context, newJsonAttributes)
    }

    /**
     * Returns the full attributes string with this id set to the given status, and other top-level
     * keys are kept. For example, {"forcelogoff":[{"a":"processing"}],"x":1} with "a" and "done"
     * gives {"forcelogoff":[{"a":"done"}],"x":1}. Any exception while rebuilding, such as a
     * non-object array element, discards everything except this one record.
     */
    private fun updateJsonAttributesFromLocalDb(context: Context, messageId: String, forceLoggedOffStatus: String) : String {
        val sharedJsonAttributes = TNUserManager.getSharedJsonAttributes(context)
        if (sharedJsonAttributes.isNotEmpty()) {
            try {
                // Update existing json
                val sharedJsonAttributesJson = JSONObject(sharedJsonAttributes)
                val updatedForceLoggedOffArray = JSONArray()
                var messageIdExist = false
                val existingForceLoggedOffNotifications = sharedJsonAttributesJson.optJSONArray(KEY_FORCE_LOGOFF)
                if (existingForceLoggedOffNotifications != null) {
                    for (index in 0 until existingForceLoggedOffNotifications.length()) {
                        // When 50 records are stored and a new id arrives, the first is dropped
                        // and one is appended, keeping the count at 50. If the dropped record was
                        // this id, it is appended again at the end.
                        if (existingForceLoggedOffNotifications.length() >= 50 && index == 0) {
                            // Drop the oldest record once 50 or more are stored
                            continue
                        }
                        val existingForceLoggedOffNotification = existingForceLoggedOffNotifications.optJSONObject(index)
                        // optString gives "" when the id is absent, which keeps the record
                        // unchanged.
                        val curForceLoggedOffStatus = existingForceLoggedOffNotification.optString(messageId)
                        if (curForceLoggedOffStatus.isNotEmpty()) {
                            // Already in array, update json
                            val forceLoggedOffMessage = JSONObject()
                            // The matching record is replaced by a new object holding only this
                            // id.
                            forceLoggedOffMessage.put(messageId, forceLoggedOffStatus)
                            updatedForceLoggedOffArray.put(forceLoggedOffMessage)
                            messageIdExist = true
                        } else {
                            // Keep the other existing items
                            updatedForceLoggedOffArray.put(existingForceLoggedOffNotification)
                        }
                    }
                }
                if (!messageIdExist) {
                    // If not exist yet, append new item
                    val forceLoggedOffMessage = JSONObject()
                    forceLoggedOffMessage.put(messageId, forceLoggedOffStatus)
                    updatedForceLoggedOffArray.put(forceLoggedOffMessage)
                }
                sharedJsonAttributesJson.put(KEY_FORCE_LOGOFF, updatedForceLoggedOffArray)
                return sharedJsonAttributesJson.toString()
            } catch (e: Exception) {
                // Parsing error, start new attributes holding only this message
                val updatedForceLoggedOffArray = JSONArray()
                val forceLoggedOffMessage = JSONObject()
                forceLoggedOffMessage.put(messageId, forceLoggedOffStatus)
                updatedForceLoggedOffArray.put(forceLoggedOffMessage)
                val sharedJsonAttributesJson = JSONObject()
                sharedJsonAttributesJson.put(KEY_FORCE_LOGOFF, updatedForceLoggedOffArray)
                return sharedJsonAttributesJson.toString()
            }
        } else {
            // No attributes stored yet, create new ones holding only this message
            val updatedForceLoggedOffArray = JSONArray()
            val forceLoggedOffMessage = JSONObject()
            forceLoggedOffMessage.put(messageId, forceLoggedOffStatus)
            updatedForceLoggedOffArray.put(forceLoggedOffMessage)
            val sharedJsonAttributesJson = JSONObject()
            sharedJsonAttributesJson.put(KEY_FORCE_LOGOFF, updatedForceLoggedOffArray)
            return sharedJsonAttributesJson.toString()
        }
    }

    private fun sendAlarmRecord() {
        // Each alarm record gets a new random correlation id.
        val correlationId = UUID.randomUUID().toString()
        val request = CommsMessage(correlationId)
        val user = TNUserManager.getLoggedInUser(application)
        val record = JSONObject().apply {
            put("Desc", "Driver denied forced logoff")
            put("Code", 2019)
            put("RecordType", "AR")
            // DriverId and VehicleId are added only when known. The other fields are always sent.
            if (user != null)
                put("DriverId", user.id)
            val vehicleId = utils.vehicleId()
            if (vehicleId != null)
                put("VehicleId", vehicleId)
            put("DeviceId", utils.deviceImei())
            put("EventDateTime", utils.getDateTimeFormatter().format(Date()))
            put("GPS", utils.toJsonGps(AppGps.currentGps()))
            // Requires the application class to be BaseApplication, otherwise this cast throws.
            val baseApp = application as BaseApplication
            val odometer = baseApp.getAppGPS().odo
            put("Odo", odometer)
        }
        Timber.d(" Sending AR: $record")
        request.body = record.toString().toByteArray()
        request.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "applicationVersion" to "1.9.8",
            "messageType" to "transtech.${utils.applicationName().toLowerCase()}",
            "messageVersion" to "1.0.0",
            "messageFormat" to "application/json"
        )
        request.routingKey = "${utils.applicationName().toLowerCase()}.ar"
        // If no publisher is available, the record is dropped without any error.
        CommonNotify.getPublisher()?.publish(request)
    }
}
