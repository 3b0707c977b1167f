/*
 * Model id and name, which Gson maps from the matching JSON keys.
 */
package com.galritro.apac.common.responsemodel.vehicledevices

import com.google.gson.annotations.SerializedName

data class Model(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String
)
