package com.galritro.apac.common.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.common.user.User
import com.galritro.apac.common.utils.SharedPrefUtil
import com.galritro.apac.common.vehicle.Vehicle

/**
 * The drivers known to the device are the accounts of type "com.tnau.auth", each holding its
 * user's JSON under "user.data"; the logged-in driver is the one whose user is [User.loggedIn].
 * Each driver's selected vehicle, the vehicles selected on this device and the shared JSON
 * attributes are kept in the settings store.
 */
object TNUserManager {
    private const val ACCOUNT_TYPE = "com.tnau.auth"
    private const val KEY_USER_DATA = "user.data"
    private const val KEY_SELECTED_VEHICLE = "selected.vehicle."
    private const val KEY_STORED_VEHICLES = "stored.vehicles"
    private const val KEY_SHARED_JSON_ATTRIBUTES = "shared.json.attributes"

    /**
     * Shares the network layer's Gson, so stored users and vehicles are written and read with the
     * same settings.
     */
    private val gson = TNNetworkServiceGenerator.gson

    fun getJSONFromUser(user: User): String = gson.toJson(user)

    fun getUserFromJSON(json: String): User = gson.fromJson(json, User::class.java)

    /**
     * Null when no account of this type holds a user marked logged in.
     */
    fun getLoggedInUser(context: Context): User? =
        getLoggedInAccount(context)?.let { getUserFromJSON(AccountManager.get(context).getUserData(it, KEY_USER_DATA)) }

    fun getRegion(context: Context): String = SharedPrefUtil(context).getRegion()

    /** The vehicle selected by [account]'s driver, by default the logged-in driver's. */
    fun getSelectedVehicle(context: Context, account: Account? = null): Vehicle? {
        // With no account given and nobody logged in there is no key, so no vehicle is returned.
        val accountName = (account ?: getLoggedInAccount(context))?.name ?: return null
        return SharedPrefUtil(context).getString(KEY_SELECTED_VEHICLE + accountName)
            ?.let { gson.fromJson(it, Vehicle::class.java) }
    }

    /** Selects [vehicle] for [account]'s driver (by default the logged-in one) and keeps it in the stored vehicles. */
    fun setSelectedVehicle(context: Context, vehicle: Vehicle, account: Account? = null) {
        val accountName = (account ?: getLoggedInAccount(context))?.name ?: return
        val prefs = SharedPrefUtil(context)
        prefs.putString(KEY_SELECTED_VEHICLE + accountName, gson.toJson(vehicle))
        // Drops any stored vehicle with the same id before appending, so each id appears once and
        // the newest selection is last.
        val vehicles = getStoredVehicles(context).orEmpty().filter { it.id != vehicle.id } + vehicle
        prefs.putString(KEY_STORED_VEHICLES, gson.toJson(vehicles))
    }

    fun resetSelectedVehicle(context: Context) {
        val accountName = getLoggedInAccount(context)?.name ?: return
        // Only the logged-in driver's selection is reset; with nobody logged in nothing is
        // written.
        SharedPrefUtil(context).putString(KEY_SELECTED_VEHICLE + accountName, null)
    }

    /** The vehicles selected on this device so far, offered while the back end is not reached. */
    fun getStoredVehicles(context: Context): List<Vehicle>? =
        SharedPrefUtil(context).getString(KEY_STORED_VEHICLES)
            ?.let { gson.fromJson(it, Array<Vehicle>::class.java).toList() }

    fun getSharedJsonAttributes(context: Context): String =
        SharedPrefUtil(context).getString(KEY_SHARED_JSON_ATTRIBUTES) ?: ""

    fun insertOrUpdateSharedJsonAttributes(context: Context, jsonAttributes: String) {
        SharedPrefUtil(context).putString(KEY_SHARED_JSON_ATTRIBUTES, jsonAttributes)
    }

    private fun getLoggedInAccount(context: Context): Account? {
        val accountManager = AccountManager.get(context)
        // Parses every account's user data on each call and takes the first marked logged in, in
        // the order AccountManager returns them.
        return accountManager.getAccountsByType(ACCOUNT_TYPE)
            .firstOrNull { getUserFromJSON(accountManager.getUserData(it, KEY_USER_DATA)).loggedIn }
    }
}
