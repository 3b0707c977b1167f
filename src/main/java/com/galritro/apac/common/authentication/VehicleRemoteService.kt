/*
 * Declares, for Retrofit, the vehicle reads, each sending the API key in the X-Api-Key header.
 */
package com.galritro.apac.common.authentication

import com.galritro.apac.common.vehicle.Vehicle
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface VehicleRemoteService {
    /** The company's vehicles whose name or registration contains [text], at most [limit]. */
    @GET("vehicles/lookup")
    fun lookupVehicles(
        @Query("text") text: String,
        @Query("limit") limit: Int,
        @Header("X-Api-Key") apiKey: String
    ): Call<List<Vehicle>>

    /**
     * The id fills the {id} path segment, so vehicle 42 is read from vehicles/42.
     */
    @GET("vehicles/{id}")
    fun fetchVehicle(@Path("id") id: Long, @Header("X-Api-Key") apiKey: String): Call<Vehicle>
}
