/*
 * Runs the forced log-off flow through CommonService. setUp registers carol as logged in, puts a
 * recorder in place of the app's publisher and starts the service. Each test then sends the MDM
 * broadcast and answers the dialog activity the service starts. Outcomes are read from the shared
 * JSON attributes, where each forcelogoff entry moves from processing to done, and from carol's
 * loggedIn flag, the recorded messages and the broadcasts. An id already marked done in those
 * attributes gets no second alert.
 */
package com.galritro.apac.common.service

import android.accounts.Account
import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import com.galritro.apac.common.R
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.common.ui.showServiceDisabledDialog
import com.galritro.apac.common.user.User
import com.galritro.apac.messaging.TestDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The forced log-off: the host starts CommonService, the MDM app broadcasts, the driver answers. */
@RunWith(RobolectricTestRunner::class)
class CommonServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(app)
    private val account = Account("carol", "com.tnau.auth")
    private val sent = ArrayList<CommsMessage>()
    private val idKey = "com.galritro.user.force.logged.off.message.id"

    @Before
    fun setUp() {
        // The app's comms thread hands itself to CommonNotify as it starts; this records instead.
        val comms = (app as BaseApplication).commsThread
        // Waits up to 500 times 10 ms for the app's thread to register, so the recorder below is
        // not overwritten by it; nothing fails if it never registers.
        repeat(500) { if (CommonNotify.getPublisher() !== comms) Thread.sleep(10) }
        CommonNotify(app).onInit(object : CommsPublisher {
            override fun publish(msg: CommsMessage) { sent += msg }
        })
        accounts.addAccountExplicitly(account, null, null)
        accounts.setUserData(account, "user.data", TNUserManager.getJSONFromUser(User(1003, loggedIn = true)))
        // The service is started before any test sends the MDM broadcast it is expected to handle.
        Robolectric.buildService(CommonService::class.java, Intent(CommonService.ACTION_START_UP)).create().startCommand(0, 1)
    }

    @After
    fun tearDown() = TestDevice.shutDown(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The MDM, which holds the force-logoff permission, asks for a log-off. */
    private fun mdm(id: String) {
        // Granted before sending, because the broadcast is meant to come from a holder of
        // PERMISSION_FORCE_LOGOFF.
        shadowOf(app).grantPermissions(CommonService.PERMISSION_FORCE_LOGOFF)
        app.sendBroadcast(Intent("com.galritro.user.force.logged.off").putExtra(idKey, id))
        idle()
    }

    /** The dialog the app asked to show, null if none. */
    private fun alert() = shadowOf(app).nextStartedActivity?.let { Robolectric.buildActivity(NotificationDialogActivity::class.java, it).setup().get() }

    private fun NotificationDialogActivity.tap(button: Int) = findViewById<View>(button).performClick().also { idle() }

    private fun attributes() = TNUserManager.getSharedJsonAttributes(app)

    private fun loggedIn() = TNUserManager.getUserFromJSON(accounts.getUserData(account, "user.data")).loggedIn

    /**
     * single throws unless exactly one message went out on messaging.kind.
     */
    private fun record(kind: String) = JSONObject(String(sent.single { it.routingKey == "messaging.$kind" }.body!!))

    @Test
    fun mdmBroadcastShowsTheAlertOncePerIdAndOnlyWithoutTheShell() {
        mdm("m1")
        val dialog = alert()!!
        assertEquals(listOf("Log off", "Forced log-off", "Log off now", "Decline"),
            listOf(R.id.notificationTitleTxt, R.id.notificationHeaderTxt, R.id.notificationOkBtn, R.id.notificationCancelBtn)
                .map { dialog.findViewById<android.widget.TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.notificationCountdownTxt).visibility)
        // Showing the alert records m1 as processing.
        assertEquals("""{"forcelogoff":[{"m1":"processing"}]}""", attributes())

        // An id already marked done is not alerted again.
        TNUserManager.insertOrUpdateSharedJsonAttributes(app, """{"forcelogoff":[{"m0":"done"}]}""")
        mdm("m0")
        assertNull(alert())
        // With the shell package installed, no alert is shown.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.galritro.apac.shell" })
        mdm("m2")
        assertNull(alert())
    }

    @Test
    fun acceptingLogsTheDriverOff() {
        mdm("m1")
        alert()!!.tap(R.id.notificationOkBtn)
        assertEquals("""{"forcelogoff":[{"m1":"done"}]}""", attributes())
        assertFalse(loggedIn())
        val event = record("de")
        assertEquals(listOf("LogoffDriver", "forced_logoff", 1003), listOf(event["Action"], event["TriggeredBy"], event["DriverId"]))
        val out = shadowOf(app).broadcastIntents
        // The logged-out broadcast carries the driver id 1003.
        assertEquals(1003L, out.single { it.action == "com.galritro.user.logged.out" }.getLongExtra("com.galritro.user.id", 0))
        assertEquals("com.galritro.action.vehicle.updated", out.single { it.action == "com.galritro.action" }.getStringExtra("com.galritro.action.info"))
    }

    @Test
    fun countdownRunningOutLogsTheDriverOff() {
        mdm("m1")
        alert()
        // 61 s of looper time runs the countdown out, with the same effect as accepting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("""{"forcelogoff":[{"m1":"done"}]}""", attributes())
        assertFalse(loggedIn())
    }

    @Test
    fun decliningKeepsTheDriverAndRaisesTheAlarm() {
        mdm("m1")
        alert()!!.tap(R.id.notificationCancelBtn)
        assertEquals("""{"forcelogoff":[{"m1":"done"}]}""", attributes())
        assertTrue(loggedIn())
        val alarm = record("ar")
        // The alarm goes out on messaging.ar with code 2019, the denial text and the driver id.
        assertEquals(listOf(2019, "Driver denied forced logoff", 1003), listOf(alarm["Code"], alarm["Desc"], alarm["DriverId"]))
    }

    @Test
    fun serviceDisabledDialogAnswersAreNoForcedLogoffAnswers() {
        val relaunch = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Two dialogs from showServiceDisabledDialog, one accepted and one declined; they use the
        // same alert activity but must neither log off, publish nor touch the attributes.
        val dialogs = List(2) { showServiceDisabledDialog(app, "MESSAGING", null, relaunch).let { alert()!! } }
        dialogs[0].tap(R.id.notificationOkBtn)
        dialogs[1].tap(R.id.notificationCancelBtn)
        assertTrue(loggedIn())
        assertEquals(listOf<CommsMessage>(), sent)
        assertEquals("", attributes())
    }

    @Test
    fun attributesAreReplacedWhenUnreadableUpdatedInPlaceAndKeptToFifty() {
        // Unreadable attributes are replaced by a fresh object holding only the new entry.
        TNUserManager.insertOrUpdateSharedJsonAttributes(app, "{not json")
        mdm("m1")
        assertEquals("""{"forcelogoff":[{"m1":"processing"}]}""", attributes())

        TNUserManager.insertOrUpdateSharedJsonAttributes(app, """{"x":1,"forcelogoff":[{"a":"done"},{"m1":"processing"},{"b":"done"}]}""")
        // The action is the package name prefixed to the generic alert cancel action; it marks m1
        // done in place, keeping x and the entry order.
        app.sendBroadcast(Intent("${app.packageName}com.galritro.generic.alert.cancel").setPackage(app.packageName).putExtra(idKey, "m1"))
        idle()
        assertEquals("""{"x":1,"forcelogoff":[{"a":"done"},{"m1":"done"},{"b":"done"}]}""", attributes())

        // Fifty done entries, o0 to o49. Adding m2 drops the oldest, so the list stays at 50 with
        // o1 first and m2 last, still processing.
        TNUserManager.insertOrUpdateSharedJsonAttributes(app, (0 until 50).joinToString(",", """{"forcelogoff":[""", "]}") { """{"o$it":"done"}""" })
        mdm("m2")
        val kept = JSONObject(attributes()).getJSONArray("forcelogoff")
        assertEquals(listOf(50, "done", "processing"), listOf(kept.length(), kept.getJSONObject(0)["o1"], kept.getJSONObject(49)["m2"]))
    }
}
