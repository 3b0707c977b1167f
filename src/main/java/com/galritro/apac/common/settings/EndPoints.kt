package com.galritro.apac.common.settings

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.utils.SharedPrefUtil

/**
 * Empty when nothing is provisioned; Retrofit rejects an empty base URL.
 */
object EndPoints {
    /** The REST base URL provisioned for [env] and [region]; empty when none is. */
    fun getNextGenEndPoint(env: String, region: String): String =
        SharedPrefUtil(BaseApplication.getAppContext()).getRestUrl(env, region) ?: ""
}
