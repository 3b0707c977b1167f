/*
 * Company record read by Gson; since features is List<Any>, its elements arrive as maps, lists,
 * strings or doubles.
 */
package com.galritro.apac.common.responsemodel.vehicledevices

import com.google.gson.annotations.SerializedName

data class Company(
    @SerializedName("features")
    val features: List<Any>,
    @SerializedName("id")
    val id: Int
)
