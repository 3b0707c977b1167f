/*
 * Gson maps the JSON key "id" to this field, whose declared default is zero.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class DeviceStatusEvent(
    @SerializedName("id")
    val id: Int = 0
)
