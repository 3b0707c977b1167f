/*
 * Gson reads the JSON keys ChData, Type and TCM into this record, which nests a list of CHData
 * entries.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class OBM(
    @SerializedName("ChData")
    val chdata: List<CHData>,
    @SerializedName("Type")
    val type: String,
    @SerializedName("TCM")
    val tcm: Float
)
