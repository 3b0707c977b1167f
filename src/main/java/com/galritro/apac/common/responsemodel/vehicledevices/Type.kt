/*
 * Device type record that Gson fills by key; an integer field whose key is absent reads as 0.
 */
package com.galritro.apac.common.responsemodel.vehicledevices

import com.google.gson.annotations.SerializedName

data class Type(
    @SerializedName("code")
    val code: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("priority")
    val priority: Int
)
