/*
 * Only the vehicle's id is read, and Gson skips any other keys.
 */
package com.galritro.apac.common.responsemodel.vehicledevices

import com.google.gson.annotations.SerializedName

data class Vehicle(
    @SerializedName("id")
    val id: Int
)
