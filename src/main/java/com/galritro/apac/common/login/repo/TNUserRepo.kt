/*
 * Wraps each remote account, vehicle and device request in a LiveData. Every request method builds
 * a service for the endpoint chosen by environment and region, enqueues one asynchronous call with
 * its own callback, and returns the LiveData at once, so any value reaches observers only later
 * through that callback. The ApiResponse each call shares with its callback starts with two nulls.
 * sendEvent is the one path that waits for no reply: it builds a JSON driver event with GPS,
 * odometer and time data, wraps it in a message envelope with routing headers, and hands it to the
 * common publisher.
 */
package com.galritro.apac.common.login.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galritro.apac.common.authentication.DeviceService
import com.galritro.apac.common.authentication.UserAuthCredentials
import com.galritro.apac.common.authentication.UserPasswordCredentials
import com.galritro.apac.common.authentication.UserRemoteService
import com.galritro.apac.common.authentication.VehicleRemoteService
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.DeviceRegister
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.common.settings.EndPoints
import com.galritro.apac.common.user.User
import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.UUID

class TNUserRepo {

    /**
     * Read only by registerDevice, which uses it in place of an env parameter, so callers must set
     * it before registering a device; the other request methods take env as an argument and ignore
     * this field.
     */
    var env = ""

    /**
     * This method never sets a value on the LiveData itself; it stays empty until
     * LoginUserCallback delivers one. The credentials travel in the request body, and no user
     * token is attached to the service.
     */
    fun loginUser(username: String, password: String, env: String, region: String, deviceId: String?) :
            LiveData<ApiResponse> {
        val liveData = MutableLiveData<ApiResponse>()

        val loginUserCall =
            TNNetworkServiceGenerator.createService(
                UserRemoteService::class.java,
                EndPoints.getNextGenEndPoint(env, region),
                deviceId = deviceId
            )
                .login(
                    UserAuthCredentials(
                        username,
                        password,
                        "vendor.example"
                    )
                )

        val apiResponse = ApiResponse(null, null)
        loginUserCall.enqueue(LoginUserCallback(apiResponse, liveData))

        return liveData
    }

    /**
     * Same request shape as loginUser, but it calls the clear-sessions login endpoint and reports
     * through its own callback type.
     */
    fun loginUserWithClearSessions(username: String, password: String, env: String, region: String, deviceId: String?) :
            LiveData<ApiResponse> {
        val liveData = MutableLiveData<ApiResponse>()

        val loginUserCall =
            TNNetworkServiceGenerator.createService(
                UserRemoteService::class.java,
                EndPoints.getNextGenEndPoint(env, region),
                deviceId = deviceId
            )
                .loginWithClearSessions(
                    UserAuthCredentials(
                        username,
                        password,
                        "vendor.example"
                    )
                )

        val apiResponse = ApiResponse(null, null)
        loginUserCall.enqueue(LoginUserWithClearSessionsCallback(apiResponse, liveData))

        return liveData
    }

    fun changeUserPassword(
        username: String,
        oldPassword: String,
        newPassword: String,
        token: String,
        env: String,
        region: String,
        deviceId: String?
    ): LiveData<ApiResponse> {
        val liveData = MutableLiveData<ApiResponse>()

        // Unlike the login calls, this service is built with the caller's auth token, so the
        // password change runs as an already signed-in user.
        val changePasswordCall =
            TNNetworkServiceGenerator.createService(
                UserRemoteService::class.java,
                EndPoints.getNextGenEndPoint(env, region),
                userAuthToken = token,
                deviceId = deviceId
            )
                .changePassword(UserPasswordCredentials(
                    username,
                    oldPassword,
                    newPassword,
                    "vendor.example"
                ))

        val apiResponse = ApiResponse(null, null)
        changePasswordCall.enqueue(ChangeUserPasswordCallback(apiResponse, liveData))

        return liveData
    }

    fun lookupVehicles(partialText: String, apiKey: String, env: String, region: String, deviceId: String?): LiveData<ApiResponse> {
        val liveData = MutableLiveData<ApiResponse>()

        // Sends the partial text, the fixed value 20 and the API key to the lookup endpoint, with
        // no user token attached.
        val vehicleLookupCall = TNNetworkServiceGenerator.createService(
            VehicleRemoteService::class.java,
            EndPoints.getNextGenEndPoint(env, region),
            deviceId = deviceId
        )
                .lookupVehicles(partialText, 20, apiKey)

        val apiResponse = ApiResponse(null, null)
        vehicleLookupCall.enqueue(LookupVehiclesCallback(apiResponse, liveData))

        return liveData
    }


    fun fetchVehicle(id: Long, apiKey: String, env: String, region: String, deviceId: String?): LiveData<ApiResponse> {
        val liveData = MutableLiveData<ApiResponse>()

        val fetchVehicleCall = TNNetworkServiceGenerator.createService(
            VehicleRemoteService::class.java,
            EndPoints.getNextGenEndPoint(env, region),
            deviceId = deviceId
        )
            .fetchVehicle(id, apiKey)

        val apiResponse = ApiResponse(null, null)
        fetchVehicleCall.enqueue(FetchVehicleCallback(apiResponse, liveData))

        return liveData
    }

    /**
     * message defaults to empty, so a result may carry only the success flag.
     */
    data class DeviceRegisterResult(val message: String = "", val success: Boolean)

    fun registerDevice(
        code: String,
        region: String,
        imei: String,
        companyId: String? = null,
        workOrder: String? = null
    ): LiveData<DeviceRegisterResult> {
        val liveData = MutableLiveData<DeviceRegisterResult>()

        val deviceRegisterCall =
            TNNetworkServiceGenerator.createService(
                DeviceService::class.java,
                EndPoints.getNextGenEndPoint(env, region),
                deviceId = imei
            )

        /**
         * The payload repeats the IMEI that was also passed as deviceId and stamps the request
         * with the current Joda time in ISO-8601 form. This callback gets only the LiveData and no
         * ApiResponse.
         */
        deviceRegisterCall.register(DeviceRegister(imei, code,
            DateTime.now().toString(), companyId, region, workOrder)).enqueue(
            RegisterDeviceCallback(liveData)
        )

        return liveData
    }

    /**
     * Builds and publishes on the calling thread without waiting for any reply. When user is null
     * no fields are added, so the envelope still goes out with the body {}. If a JSONException is
     * thrown partway through, it is logged and the fields put so far are still sent.
     */
    fun sendEvent(context: Context, user: User?, eventType: String, vehicleId: Long? = null, trigger: String, declaredOdometer: Double?) {
        val messageId = UUID.randomUUID().toString()
        val envelope = CommsMessage(messageId)
        val body = JSONObject()

        val utils = Utils(context)
        val appGps = AppGps(context)

        if (user != null) {
            try {
                body.put("GPS", utils.toJsonGps(AppGps.currentGps()))
                body.put("Odo", appGps.odo)

                // These are other fields that are part of the DriverEvent message
                body.put("RecordType", "DE")
                body.put("DriverId", user.id)
                body.put("Action", eventType)
                body.put("TriggeredBy", trigger)
                body.put("Timezone", Calendar.getInstance().timeZone.id)

                // Logoffs triggered by the vehicle are dated one second earlier.
                val date = if (eventType == "LogoffDriver" && trigger == "vehicle") {
                    Date(Date().time - 1000)
                } else {
                    Date()
                }
                body.put("EventDateTime", utils.getDateTimeFormatter().format(date))

                body.put("DeviceId", utils.deviceImei())
                // Added only when given, so a null reading leaves the key absent rather than
                // writing a JSON null.
                if (declaredOdometer != null) {
                    body.put("DeclaredOdometer", declaredOdometer)
                }
            } catch (e: JSONException) {
                Timber.e(e)
            } finally {
                // Runs whether the JSON building succeeds or throws, so the AppGps created above
                // is released on both paths; the else below releases it when user is null.
                appGps.destroy()
            }
        } else {
            appGps.destroy()
        }

        envelope.body = body.toString().toByteArray()

        val headers = HashMap<String, String>()
        // This value is drawn separately from the envelope's messageId above, so the two
        // identifiers differ.
        headers["messageId"] = UUID.randomUUID().toString()
        headers["applicationName"] = utils.applicationName()
        headers["applicationVersion"] = "1.9.8"
        headers["messageType"] = "transtech.de"
        headers["messageVersion"] = "1.0.0"
        headers["messageFormat"] = "application/json"
        // A null vehicleId becomes an empty header value, because the map holds only non-null
        // strings.
        headers["vehicleId"] = vehicleId?.toString() ?: ""
        envelope.headers = headers

        // Lowercases with the default locale and appends .de, so an application named FieldApp
        // routes to fieldapp.de.
        envelope.routingKey = utils.applicationName().toLowerCase() + "." + "de"

        // If no publisher is available, the safe call skips publishing and the event is dropped
        // without an error.
        CommonNotify.getPublisher()?.publish(envelope)
    }
}
