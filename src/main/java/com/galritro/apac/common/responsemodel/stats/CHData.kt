/*
 * Gson maps the JSON keys Wgt, ID and Name onto this record; only ID is declared nullable.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class CHData(
    @SerializedName("Wgt")
    val wgt: Int,
    @SerializedName("ID")
    val id: String?,
    @SerializedName("Name")
    val name: String
)
