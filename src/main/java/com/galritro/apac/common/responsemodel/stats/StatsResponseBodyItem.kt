/*
 * Holds one device's status record as read from JSON by Gson, with each property bound to its JSON
 * key through @SerializedName. Most timestamps stay as strings, but obmAt is a Date. The obm data
 * arrives under two keys: raw text in obmRaw and a parsed OBM in obm, and both are mutable.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * obmAt has no default, so this primary constructor needs a Date. The other parameters fall back
 * to empty strings, zeros, false or null.
 */
data class StatsResponseBodyItem(


    @SerializedName("createdAt") val createdAt: String = "",
    @SerializedName("devAppVersion") val devAppVersion: String = "",
    @SerializedName("devInfo") val devInfo: String = "",
    @SerializedName("devVersion") val devVersion: String = "",
    @SerializedName("deviceId") val deviceId: Int = 0,
    @SerializedName("deviceStatusEvent") val deviceStatusEvent: DeviceStatusEvent = DeviceStatusEvent(0),
    @SerializedName("dynamicFeatures") val dynamicFeatures: List<String>? = null,
    @SerializedName("gps") val gps: Gps? = null,
    @SerializedName("gpsAt") val gpsAt: String = "",
    @SerializedName("id") val id: Int = 0,
    @SerializedName("ignition") val ignition: String = "",
    @SerializedName("isShutdown") val isShutdown: Boolean = false,
    @SerializedName("lastCommsAt") val lastCommsAt: String = "",
    @SerializedName("lastDuressAt") val lastDuressAt: String = "",
    @SerializedName("lastDuressId") val lastDuressId: Int = 0,
    @SerializedName("lastEvent") val lastEvent: String = "",
    @SerializedName("lastEventAt") val lastEventAt: String = "",
    @SerializedName("location") val location: String = "",
    @SerializedName("obm") var obmRaw : String? = null,
    @SerializedName("obmData") var obm: OBM? = null,
    @SerializedName("obmAt") val obmAt: Date,
    @SerializedName("odometer") val odometer: Double = 0.0,
    @SerializedName("shutdownOdo") val shutdownOdo: Double = 0.0,
    @SerializedName("storageInfo") val storageInfo: String = "",
    @SerializedName("tripId") val tripId: Int = 0,
    @SerializedName("updatedAt") val updatedAt: String = "",
) {
    // Supplies every argument in order, using the current time for obmAt and an empty list rather
    // than null for dynamicFeatures. Gson calls a no-argument constructor when one exists, so keys
    // absent from the JSON keep these values.
    constructor() : this("", "", "", "", 0, DeviceStatusEvent(0), emptyList(), null, "", 0, "", false, "", "", 0, "", "", "", null, null, Date(), 0.0, 0.0, "", 0, "")
}
