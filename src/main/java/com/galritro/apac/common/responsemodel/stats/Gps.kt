package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

/**
 * The device's last reported position in a stats response; Gson leaves a missing key at zero.
 */
data class Gps(
    @SerializedName("lat")
    val lat: Double = 0.0,
    @SerializedName("lng")
    val lng: Double = 0.0,
    @SerializedName("speed")
    val speed: Double = 0.0
)
