/*
 * Declares, for Retrofit, the device registration call, which posts a DeviceRegister as the body
 * and answers with a DeviceRegisterRepsonse.
 */
package com.galritro.apac.common.authentication

import com.galritro.apac.common.net.DeviceRegister
import com.galritro.apac.common.net.DeviceRegisterRepsonse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface DeviceService {
    @POST("devices/register")
    fun register(@Body deviceRegister: DeviceRegister): Call<DeviceRegisterRepsonse>
}
