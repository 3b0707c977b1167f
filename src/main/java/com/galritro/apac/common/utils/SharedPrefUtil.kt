package com.galritro.apac.common.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The device-settings store. The host (the shell/MDM app) provisions it with the device's
 * environment, region, company key, IVU id, sentinel mode, broker and REST end points; the
 * library reads them from here and keeps a few cached device values beside them.
 */
class SharedPrefUtil(context: Context) {

    /**
     * The application context keeps the store from holding on to an activity passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Environment and region read as empty when unprovisioned; the other keys read as null.
     */
    fun getEnvironment(): String = prefs.getString(KEY_ENVIRONMENT, "") ?: ""

    fun getRegion(): String = prefs.getString(KEY_REGION, "") ?: ""

    fun getCompanyKey(): String? = prefs.getString(KEY_COMPANY_KEY, null)

    fun getIVUId(): String? = prefs.getString(KEY_IVU_ID, null)

    fun getSentinelMode(): String? = prefs.getString(KEY_SENTINEL_MODE, null)

    fun getBrokerUri(): String? = prefs.getString(KEY_BROKER_URI, null)

    fun getExchange(): String? = prefs.getString(KEY_EXCHANGE, null)

    /** The REST base URL provisioned for an environment and region. */
    fun getRestUrl(env: String, region: String): String? = prefs.getString(restUrlKey(env, region), null)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) {
        // apply() updates the in-memory values at once and writes to disk in the background. A
        // null value removes the key.
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        const val PREFS_NAME = "com.galritro.apac.device.settings"
        const val KEY_ENVIRONMENT = "environment"
        const val KEY_REGION = "region"
        const val KEY_COMPANY_KEY = "company.key"
        const val KEY_IVU_ID = "ivu.id"
        const val KEY_SENTINEL_MODE = "sentinel.mode"
        const val KEY_BROKER_URI = "broker.uri"
        const val KEY_EXCHANGE = "broker.exchange"
        const val KEY_SHELL_SIM = "shell.sim"
        const val KEY_SHELL_SERIAL = "shell.serial"

        /**
         * For example env "test" and region "eu" give "rest.url.test.eu". A dot inside env or
         * region cannot be told apart from the separator.
         */
        fun restUrlKey(env: String, region: String) = "rest.url.$env.$region"
    }
}
