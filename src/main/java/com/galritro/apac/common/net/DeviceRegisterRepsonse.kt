/*
 * Gson mapping for a device registration reply, with nested Model and Type objects; each
 * SerializedName key matches its Kotlin property name.
 */
package com.galritro.apac.common.net

import com.google.gson.annotations.SerializedName

/**
 * Because every property has a default, Kotlin generates a no-argument constructor, which Gson can
 * call before it fills the fields from JSON.
 */
data class DeviceRegisterRepsonse(
    @SerializedName("companyId")
    val companyId: Int=0,
    @SerializedName("id")
    val id: Int=0,
    @SerializedName("imei")
    val imei: String="",
    @SerializedName("model")
    val model: Model= Model(),
    @SerializedName("name")
    val name: String="",
    @SerializedName("path")
    val path: String="",
    @SerializedName("serialNumber")
    val serialNumber: String="",
    @SerializedName("status")
    val status: String="",
    @SerializedName("type")
    val type: Type= Type(),
    @SerializedName("version")
    val version: Int=0
) {
    data class Model(
        @SerializedName("id")
        val id: Int=0,
        @SerializedName("name")
        val name: String=""
    )
    data class Type(
        @SerializedName("code")
        val code: String="",
        @SerializedName("id")
        val id: Int=0,
        @SerializedName("name")
        val name: String=""
    )
}
