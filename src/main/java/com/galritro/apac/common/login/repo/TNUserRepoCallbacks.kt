/*
 * Turns the outcome of each Retrofit request into a LiveData value that the login screens observe.
 * Every ApiResponseCallback fills the ApiResponse it was given and posts that same object, so the
 * caller keeps and observes one LiveData per request. The typed subclasses only fix the body type.
 * RegisterDeviceCallback posts a DeviceRegisterResult instead, holding either success or the error
 * text.
 */
package com.galritro.apac.common.login.repo

import androidx.lifecycle.MutableLiveData
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.DeviceRegisterRepsonse
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Fills [apiResponse] from the request's outcome and posts it to [liveData]: SUCCESS with the body
 * on 2xx, UNAUTHORIZED on 401 (with the error body's "maxAttempts" and "failedAttempts"),
 * CONFLICT on 409, ERROR on any other answer or when the back end is not reached.
 */
open class ApiResponseCallback<T>(
    private val apiResponse: ApiResponse,
    private val liveData: MutableLiveData<ApiResponse>
) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        apiResponse.httpResponseCode = response.code()
        if (response.isSuccessful) {
            apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
            apiResponse.responseObject = response.body()
        } else {
            // An OkHttp error body can be read only once, so it is kept as text for both the JSON
            // parse and the log line below.
            val errorBody = response.errorBody()?.string()
            // This stays the message only when the error body is not JSON; otherwise the parse
            // below replaces it.
            apiResponse.errorMessage = response.message()
            apiResponse.responseCode = when (response.code()) {
                401 -> CommsConstants.ApiResponseCodes.UNAUTHORIZED
                409 -> CommsConstants.ApiResponseCodes.CONFLICT
                else -> CommsConstants.ApiResponseCodes.ERROR
            }
            try {
                // A missing body parses as an empty object, so the message falls back to the
                // status text and both counts fall back to 0. For example, a 401 with
                // {"failedAttempts":2} gives maxAttempts 0 and failedAttempts 2.
                val error = JSONObject(errorBody ?: "{}")
                apiResponse.errorMessage = error.optString("message", response.message())
                if (response.code() == 401) {
                    apiResponse.maxAttempts = error.optInt("maxAttempts")
                    apiResponse.failedAttempts = error.optInt("failedAttempts")
                }
            } catch (e: JSONException) {
                Timber.w("Error body is not JSON: $errorBody")
            }
        }
        // This is posted whatever the status was; postValue may be called from any thread.
        liveData.postValue(apiResponse)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Timber.e(t, "Request ${call.request().url()} failed")
        apiResponse.responseCode = CommsConstants.ApiResponseCodes.ERROR
        // The throwable's message may be null, and then errorMessage is null too.
        apiResponse.errorMessage = t.message
        liveData.postValue(apiResponse)
    }
}

/**
 * These subclasses add no behaviour; they only fix the body type T for the Retrofit call they are
 * passed to.
 */
class LoginUserCallback(apiResponse: ApiResponse, liveData: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<User>(apiResponse, liveData)

class LoginUserWithClearSessionsCallback(apiResponse: ApiResponse, liveData: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<User>(apiResponse, liveData)

class ChangeUserPasswordCallback(apiResponse: ApiResponse, liveData: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<Void>(apiResponse, liveData)

class LookupVehiclesCallback(apiResponse: ApiResponse, liveData: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<List<Vehicle>>(apiResponse, liveData)

class FetchVehicleCallback(apiResponse: ApiResponse, liveData: MutableLiveData<ApiResponse>) :
    ApiResponseCallback<Vehicle>(apiResponse, liveData)

/** Posts whether the device got registered, with the back end's error text when it did not. */
class RegisterDeviceCallback(private val liveData: MutableLiveData<TNUserRepo.DeviceRegisterResult>) :
    Callback<DeviceRegisterRepsonse> {

    override fun onResponse(call: Call<DeviceRegisterRepsonse>, response: Response<DeviceRegisterRepsonse>) {
        if (response.isSuccessful) {
            liveData.postValue(TNUserRepo.DeviceRegisterResult(success = true))
        } else {
            // The raw error body text becomes the message, or the HTTP status text when there is
            // no body.
            liveData.postValue(TNUserRepo.DeviceRegisterResult(response.errorBody()?.string() ?: response.message(), false))
        }
    }

    override fun onFailure(call: Call<DeviceRegisterRepsonse>, t: Throwable) {
        Timber.e(t, "Device registration failed")
        // The message is empty when the failure carries none, so observers never see a null
        // message.
        liveData.postValue(TNUserRepo.DeviceRegisterResult(t.message ?: "", false))
    }
}
