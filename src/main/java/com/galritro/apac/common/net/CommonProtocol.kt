/*
 * Builds the messages a device sends: a registration record, a configuration request and replies
 * to MDM requests. Each method creates a CommsMessage under a fresh random UUID and fills a
 * JSONObject body with device id, timestamp and record type. It stores that body as bytes and sets
 * headers and a routing key. Device facts and package lookups go through the Utils instance built
 * from the constructor's context.
 */
package com.galritro.apac.common.net

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import java.util.UUID
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class CommonProtocol (ctx: Context) {
    val context: Context = ctx
    val utils: Utils = Utils(ctx)

    @SuppressLint("ApplySharedPref")
    @JvmOverloads
    @Throws(JSONException::class)
    fun registrationReq(thirdPartyPackages: List<Pair<String, String>> = listOf()): CommsMessage {
        val uuid = UUID.randomUUID().toString()
        val message = CommsMessage (uuid)
        val body = JSONObject()

        body.put("RecordType", "REG")
        body.put("DeviceId", utils.deviceImei())
        body.put("EventDateTime", DateTime.now().toString())
        body.put("GPS", utils.toJsonGps(AppGps.currentGps()))

        val deviceProduct = JSONObject()
        deviceProduct.put("Product", utils.deviceProduct())
        deviceProduct.put("Device", Build.DEVICE)
        deviceProduct.put("Manufacturer", Build.MANUFACTURER)
        deviceProduct.put("ModelName", Build.MODEL)
        deviceProduct.put("AndroidVersion", Build.VERSION.RELEASE)
        deviceProduct.put("BuildNumber", Build.DISPLAY)
        deviceProduct.put("AndroidSDK", Build.VERSION.SDK)

        // When either shell package is installed, build details go under iFaceVersion and device
        // details under iFaceInfo; otherwise the Device keys are used.
        if(utils.isApplicationInstalled("com.galritro.apac.shell") || utils.isApplicationInstalled("transtech.AF.Android.Shell"))
            body.put("iFaceVersion", deviceProduct)
        else
            body.put("DeviceVersion", deviceProduct)

        // A failure anywhere in this block drops the whole device detail object, and
        // iFaceDeviceInfoError with the exception message is recorded instead.
        try {
            val deviceDetail = JSONObject()
            val simSerialNumber = utils.deviceSimNo(context)
            // A null or NO_ACCESS read falls back to the SIM number cached from an earlier
            // successful read. With no cached value an error field is sent, and NO_SIM is sent as
            // an empty SIM.
            if (simSerialNumber == null || simSerialNumber.contains("NO_ACCESS")) {
                val tempSim = utils.getShellSIMNumber(context)
                if (tempSim.isNullOrEmpty())
                    deviceDetail.put("SIM SerialError", "Unable to get SIM number due to Android restrictions.")
                else
                    deviceDetail.put("SIM", if(tempSim == "NO_SIM") "" else tempSim)
            } else {
                utils.setShellSIMNumber(context, simSerialNumber)
                deviceDetail.put("SIM", if(simSerialNumber == "NO_SIM") "" else simSerialNumber)
            }

            try {
                // The device serial is read only when nothing is cached, and that read is cached.
                // A blank value, or one containing unknown, is replaced by the IMEI.
                var serial: String = utils.getShellSerialNumber(context)
                if(serial.isNullOrEmpty()) {
                    serial = utils.deviceSerialNo().toString()
                    utils.setShellSerialNumber(context, serial)
                }

                if (serial.isBlank() || serial.contains("unknown"))
                    deviceDetail.put("Serial", utils.deviceImei())
                else
                    deviceDetail.put("Serial", serial)


            } catch (e: Exception) {
                // Only the serial lookup failed here, so the SIM entry already put stays and the
                // IMEI stands in for the serial.
                deviceDetail.put("SerialError", "Unable to get serial number due to Android restrictions (used IMEI/DeviceId instead).")
                deviceDetail.put("Serial", utils.deviceImei())
            }
            // JSONObject.NULL keeps the IVUID key present as a JSON null when no id is available.
            deviceDetail.put("IVUID", utils.getIVUId() ?: JSONObject.NULL)

            if(utils.isApplicationInstalled("com.galritro.apac.shell")|| utils.isApplicationInstalled("transtech.AF.Android.Shell"))
                body.put("iFaceInfo", deviceDetail)
            else
                body.put("DeviceInfo", deviceDetail)

        } catch (e: Exception) {
            Timber.e("Getting iFace Info Failed!")
            e.printStackTrace()
            body.put("iFaceDeviceInfoError", "Getting iFace Info Failed! ${e.message}")
        }

        // Only the smartnav3d app, matched after lowercasing, adds its stored device id and map
        // version.
        if (utils.applicationName().toLowerCase() == "smartnav3d") {
            val smartnavInfo = JSONObject()
            smartnavInfo.put("DeviceId", utils.getString("SMARTNAV3D", "device.id"))
            smartnavInfo.put("MapVersion", utils.getString("SMARTNAV3D", "current.map.version"))
            smartnavInfo.put("Type", "3D")
            body.put("SmartNavInfo", smartnavInfo)
        }


        val appVersion = JSONObject()
        // Keeps packages under the two own prefixes plus any package named as the second element
        // of a thirdPartyPackages pair. Versions are keyed by display name, so two packages with
        // the same name leave only the last.
        val packages = context.packageManager.getInstalledPackages(PackageManager.GET_META_DATA).filter {
            it.packageName.startsWith("com.galritro.apac") || it.packageName.startsWith("transtech.AF.Android") ||
                    thirdPartyPackages.map{ it.second }.contains(it.packageName)
        }

        for (pkgInfo in packages) {
            appVersion.put(utils.applicationName(pkgInfo.packageName,thirdPartyPackages), pkgInfo.versionName)
        }

        body.put("AppVersion", appVersion)

        message.body = body.toString().toByteArray()
        message.headers = mapOf(
                "applicationName" to utils.applicationName(),
                "applicationVersion" to "1.9.8",
                "messageType" to "transtech.reg",
                "messageVersion" to "1.0.0"
        )

        message.routingKey = "${utils.applicationName().toLowerCase()}.reg"

        return message
    }

    /**
     * Lists each requested service code in upper case, then appends COMMON unless it was already
     * requested in any case. For example, [nav] yields NAV, COMMON, and [nav, Common] yields the
     * same with no extra entry. Duplicates in the input are kept.
     */
    fun configReq(services: Array<String>): CommsMessage {
        val uuid = UUID.randomUUID().toString()
        val message = CommsMessage (uuid)
        val body = JSONObject()
        body.put("RecordType", "CONFIG")
        body.put("DeviceId", utils.deviceImei())
        body.put("EventDateTime", DateTime.now().toString())

        val serviceArray = JSONArray()

        var commonFlag = false
        services.forEach {
            val service = JSONObject()
            service.put("Code", it.toUpperCase())
            serviceArray.put(service)
            if("COMMON".equals(it, true))
                commonFlag = true
        }

        if(!commonFlag) {
            val commonService = JSONObject()
            commonService.put("Code", "COMMON")
            serviceArray.put(commonService)
        }

        body.put("Services", serviceArray)

        message.body = body.toString().toByteArray()
        message.headers = mapOf(
                "applicationName" to utils.applicationName(),
                "applicationVersion" to "1.9.8",
                "messageType" to "transtech.config",
                "messageVersion" to "1.0.0"
        )

        message.routingKey = "${utils.applicationName().toLowerCase()}.config"
        return message
    }

    /**
     * Stamps the caller's JSONObject in place with device id, time, record type and ReplyTo,
     * overwriting any keys of those names, and routes the reply to replyTo. A null data leaves the
     * body null.
     */
    @Throws(JSONException::class)
    fun mdmResponse(recType: String, replyTo: String, data: JSONObject?): CommsMessage {
        val uuid = UUID.randomUUID().toString()
        val message = CommsMessage(uuid)

        data?.put("DeviceId", utils.deviceImei())
        data?.put("EventDateTime", DateTime.now().toString())
        data?.put("RecordType", recType)
        data?.put("ReplyTo", replyTo)

        message.body = data?.toString()?.toByteArray()

        message.headers = mapOf(
                "applicationName" to utils.applicationName(),
                "applicationVersion" to "1.9.8",
                "messageType" to "mdm.response",
                "messageVersion" to "1.0.0",
                "messageFormat" to "application/json",
                "exchangeName" to "MDM"
        )

        message.routingKey = replyTo
        return message
    }

}
