/*
 * Builds CommonProtocol's registration, config and MDM messages and checks their JSON bodies, with
 * Robolectric's package manager supplying installed apps and their versions. Whether the shell
 * package is installed switches registration from Device fields to iFace fields.
 */
package com.galritro.apac.common.net

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.telephony.TelephonyManager
import com.galritro.apac.common.utils.SharedPrefUtil
import com.galritro.apac.messaging.TestDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonProtocolTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestDevice.shutDown(app)

    private fun body(msg: CommsMessage) = JSONObject(String(msg.body!!))

    /**
     * Installs pkg at version 2.0, labelled with the part after its last dot, such as shell for
     * com.galritro.apac.shell.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        versionName = "2.0"
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfterLast('.') }
    })

    @Test
    fun registrationOfAPlainDevice() {
        TestDevice.provision(app, deviceId = "dev-comms-r")
        install("org.other")
        install("org.third")
        // Only Third is listed, so org.other stays out of AppVersion, while org.third's version
        // 2.0 appears under Third next to Messaging.
        val reg = body(CommonProtocol(app).registrationReq(listOf("Third" to "org.third")))
        assertTrue(reg.has("DeviceVersion"))
        val info = reg.getJSONObject("DeviceInfo")
        assertEquals("Unable to get SIM number due to Android restrictions.", info.getString("SIM SerialError"))
        assertEquals("dev-comms-r", info.getString("Serial"))
        assertEquals(JSONObject.NULL, info.get("IVUID"))
        assertEquals("""{"Messaging":"1.9.5","Third":"2.0"}""", reg.getJSONObject("AppVersion").toString())
    }

    @Test
    fun registrationOnAShellWithoutPhoneAccess() {
        install("com.galritro.apac.shell")
        // Without phone-state permission, the SIM is expected from the KEY_SHELL_SIM preference
        // set next.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        SharedPrefUtil(app).putString(SharedPrefUtil.KEY_SHELL_SIM, "8961")
        val reg = body(CommonProtocol(app).registrationReq())
        assertTrue(reg.has("iFaceVersion") && !reg.has("DeviceVersion"))
        assertEquals("8961", reg.getJSONObject("iFaceInfo").getString("SIM"))
        // The installed shell's label is the AppVersion key.
        assertEquals("2.0", reg.getJSONObject("AppVersion").getString("shell"))
    }

    @Test
    fun configAndMdmRecords() {
        val proto = CommonProtocol(app)
        for (codes in listOf(arrayOf("nav"), arrayOf("nav", "Common"))) {
            // Codes are upper-cased, and COMMON appears exactly once whether or not the caller
            // passes it.
            assertEquals("""[{"Code":"NAV"},{"Code":"COMMON"}]""", body(proto.configReq(codes)).getJSONArray("Services").toString())
        }
        // The given RecordType old is replaced by MDM-INFO, ReplyTo is added, and other fields
        // such as Extra are kept.
        val mdm = proto.mdmResponse("MDM-INFO", "reply-q", JSONObject("""{"RecordType":"old","Extra":1}"""))
        val json = body(mdm)
        assertEquals(listOf("MDM-INFO", "reply-q", 1), listOf(json["RecordType"], json["ReplyTo"], json["Extra"]))
        // The reply queue becomes the routing key, and the exchangeName header is MDM.
        assertEquals(listOf("reply-q", "MDM"), listOf(mdm.routingKey, mdm.headers!!["exchangeName"]))
    }
}
