/*
 * Gathers the device identity, installed-app, settings and login facts that the library puts into
 * its records. It reads them from the platform's telephony, build and package services or from the
 * settings store. Reads that may be refused for lack of permission catch SecurityException and
 * return a fallback value. The companion holds model name constants and helpers that turn a login
 * failure or a vehicle into display text.
 */
package com.galritro.apac.common.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.gps.GpsData
import com.galritro.apac.common.utils.SharedPrefUtil
import com.galritro.apac.common.vehicle.Vehicle
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/** Device, app and settings facts the library puts in its records. */
class Utils(private val context: Context) {

    /**
     * This one store serves the environment, company key and IVU id reads, while the shell SIM and
     * serial methods open their own store from the context they are given.
     */
    private val settings = SharedPrefUtil(context)

    /** The device id: the phone's IMEI where it may be read, otherwise the Android id. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun deviceImei(): String {
        // Reading deviceId throws SecurityException without the phone-state permission, and that
        // case, like a null id, falls through to the Android id.
        val imei = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
        } catch (e: SecurityException) {
            null
        }
        // The fallback order is IMEI, then ANDROID_ID, then an empty string, so the result is
        // never null.
        return imei ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /** The SIM serial, "NO_SIM" without a SIM, "NO_ACCESS" when the platform refuses it. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun deviceSimNo(context: Context): String? {
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Only SIM_STATE_ABSENT gives NO_SIM, and any other state returns the platform's
            // serial, which can be null.
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT) "NO_SIM" else telephonyManager.simSerialNumber
        } catch (e: SecurityException) {
            "NO_ACCESS"
        }
    }

    fun getShellSIMNumber(context: Context): String? = SharedPrefUtil(context).getString(SharedPrefUtil.KEY_SHELL_SIM)

    fun setShellSIMNumber(context: Context, simNumber: String) {
        SharedPrefUtil(context).putString(SharedPrefUtil.KEY_SHELL_SIM, simNumber)
    }

    /**
     * Gives an empty string when no serial was stored, while the shell SIM getter gives null.
     */
    fun getShellSerialNumber(context: Context): String = SharedPrefUtil(context).getString(SharedPrefUtil.KEY_SHELL_SERIAL) ?: ""

    fun setShellSerialNumber(context: Context, serialNumber: String) {
        SharedPrefUtil(context).putString(SharedPrefUtil.KEY_SHELL_SERIAL, serialNumber)
    }

    /**
     * From Android O the serial comes from Build.getSerial, which needs the phone-state
     * permission, and earlier versions read the Build.SERIAL field.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun deviceSerialNo(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL

    fun deviceProduct(): String = Build.PRODUCT

    fun deviceModel(): String = Build.MODEL

    /**
     * The package info is fetched only as an existence test, and NameNotFoundException marks a
     * package that is not installed.
     */
    fun isApplicationInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** This app's label. */
    fun applicationName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /** The name of [packageName]: its name in [thirdPartyPackages] (name to package) or its label. */
    fun applicationName(packageName: String, thirdPartyPackages: List<Pair<String, String>>): String {
        // The first pair whose package matches wins over the platform label, so ("Maps",
        // "x.y.maps") gives Maps whatever the installed label is.
        thirdPartyPackages.firstOrNull { it.second == packageName }?.let { return it.first }
        val packageManager = context.packageManager
        // With no match, getApplicationInfo throws NameNotFoundException for a package that is not
        // installed, and it propagates to the caller.
        return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    }

    /**
     * Reads a named preferences file other than the library's settings store, and a missing key
     * gives null.
     */
    fun getString(prefsName: String, key: String): String? =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null)

    fun environment(): String = settings.getEnvironment()

    fun companyKey(): String? = settings.getCompanyKey()

    fun getIVUId(): String? = settings.getIVUId()

    /** The id of the selected vehicle, null when none is selected. */
    fun vehicleId(): Long? = TNUserManager.getSelectedVehicle(context)?.id

    /** ISO 8601 with the local offset, e.g. 2020-03-01T10:15:30.000+10:00. */
    fun getDateTimeFormatter(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    fun toJsonGps(gps: GpsData?): JSONObject = GpsData.createLocationJSON(gps)

    companion object {
        @JvmStatic
        val MODEL_N635 = "N635"
        @JvmStatic
        val MODEL_N672 = "N672"
        @JvmStatic
        val MODEL_GT1 = "GT1"
        @JvmStatic
        val MODEL_GT3 = "GT3"
        @JvmStatic
        val MODEL_HUAWEI = "HUAWEI"

        /** Tells a driver whose login failed how many attempts are left, or that none are. */
        @JvmStatic
        fun getUserLoginErrorMsg(context: Context, maxAttempts: Int, failedAttempts: Int): String = when {
            // A maximum not above zero gives the plain failure text whatever the count. With max
            // 5, failed 3 gives the text with 2 attempts left, and failed 5 or more gives the
            // locked text.
            maxAttempts <= 0 -> context.getString(R.string.login_failed_msg)
            failedAttempts >= maxAttempts -> context.getString(R.string.login_locked_msg)
            else -> context.getString(R.string.login_attempts_left_msg, maxAttempts - failedAttempts)
        }

        // For example, name Truck 7 and registration ABC123 give "Truck 7 (ABC123)".
        @JvmStatic
        fun getVehicleDisplayText(vehicle: Vehicle): String = "${vehicle.name} (${vehicle.registration})"
    }
}
