/*
 * One device entry of a vehicle-devices response, which Gson builds by matching each annotated key
 * and filling the nested Company, Model, Type and Vehicle objects from the object-valued keys.
 */
package com.galritro.apac.common.responsemodel.vehicledevices

import com.google.gson.annotations.SerializedName

/**
 * Gson creates this class without running its constructor, so a missing or null key can leave a
 * String or nested field null despite its non-null type, and a missing Int reads as 0.
 */
data class VehicleDevicesResponseBodyItem(
    @SerializedName("company")
    val company: Company,
    @SerializedName("companyId")
    val companyId: Int,
    @SerializedName("externalId")
    val externalId: String,
    @SerializedName("firmwareVersion")
    val firmwareVersion: String,
    @SerializedName("iapId")
    val iapId: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("imei")
    val imei: String,
    @SerializedName("model")
    val model: Model,
    @SerializedName("name")
    val name: String,
    @SerializedName("operatingSystem")
    val operatingSystem: String,
    @SerializedName("path")
    val path: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("releaseVersion")
    val releaseVersion: String,
    @SerializedName("serialNumber")
    val serialNumber: String,
    @SerializedName("sim")
    val sim: String,
    @SerializedName("softwareVersion")
    val softwareVersion: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("type")
    val type: Type,
    @SerializedName("vehicle")
    val vehicle: Vehicle,
    @SerializedName("version")
    val version: Int
)
