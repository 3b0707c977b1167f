/*
 * Robolectric tests of how the main screen reacts to the back end's per-device service setting,
 * and of its header menu. Each test launches ActivityMain and may feed CONFIG records into
 * CommonNotify from a separate thread. It then pumps the main looper until the screen has reacted.
 * A disabled MESSAGING service is expected to close the screen only once the permission request is
 * answered, show a notification dialog, and start the screen again when that dialog's OK is
 * pressed.
 */
package com.galritro.apac.messaging.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_PHONE_STATE
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.TestDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.concurrent.thread

/** The service switch and the app menu of the main screen. */
@RunWith(RobolectricTestRunner::class)
class ActivityMainServiceTest {

    /**
     * The Robolectric application for the current test, shared by config, started and tearDown.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** ViewModelProviders keeps the first test's application in a static factory: forget it. */
    @Before
    fun setUp() = AndroidViewModelFactory::class.java.getDeclaredField("sInstance").run { isAccessible = true; set(null, null) }

    @After
    fun tearDown() = TestDevice.shutDown(app)

    /** The back end's CONFIG reply, as the comms thread hands it to CommonNotify. */
    private fun config(enabled: Boolean) = thread {
        // Runs on a new thread that is joined, so onMessage has returned before config does, while
        // anything it posts to the main looper waits until waitFor idles it.
        CommonNotify(app).onMessage(CommsMessage("c").apply {
            headers = mapOf("messageType" to "transtech.config")
            // $enabled is interpolated as true or false, so the record carries one service entry,
            // MESSAGING, with that flag.
            body = """{"RecordType":"CONFIG","Services":[{"Code":"MESSAGING","Enabled":$enabled}]}""".toByteArray()
        })
    }.join()

    /**
     * Polls every 20 ms and idles the main looper each round so posted work runs; it never fails
     * on timeout, callers assert afterwards. With the default done, which is always false, it
     * pumps for the whole period, e.g. waitFor(1000) gives about 50 rounds.
     */
    private fun waitFor(millis: Long = 5000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * setup drives the activity through create, start, resume and visible before returning it.
     */
    private fun launch() = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

    /**
     * Drains the started-activity queue one intent at a time, dropping non-matching ones; when
     * nextStartedActivity returns null the sequence ends and first throws, failing the test.
     */
    private fun started(activity: Class<*>) =
        generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == activity.name }

    @Test
    fun disabledServiceClosesTheScreenOnceThePermissionsAreAnsweredAndRetryRelaunchesIt() {
        // The CONFIG is delivered before launch, so the screen starts with the service already
        // disabled.
        config(false)
        val activity = launch()
        waitFor(1000)
        // While its permission request is unanswered the screen must stay open despite the
        // disable.
        assertFalse(activity.isFinishing)
        val request = shadowOf(activity).lastRequestedPermission
        // An IntArray of zeros answers every permission as PERMISSION_GRANTED, which is 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)

        // The dialog is built from the very intent the screen started, so it receives that
        // intent's extras.
        val dialog = Robolectric.buildActivity(NotificationDialogActivity::class.java, started(NotificationDialogActivity::class.java)).setup().get()
        assertEquals("The MESSAGING service is disabled for this device.", dialog.findViewById<TextView>(R.id.notificationBodyTxt).text)
        dialog.findViewById<View>(R.id.notificationOkBtn).performClick()
        // Passes only if pressing OK started ActivityMain again.
        started(ActivityMain::class.java)
    }

    @Test
    fun unknownOrEnabledKeepsTheScreenAndALaterDisableClosesIt() {
        // With every permission granted up front no request is pending, so the later disable is
        // expected to close the screen without any answer.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE, POST_NOTIFICATIONS)
        val activity = launch()
        waitFor(1000)
        assertFalse(activity.isFinishing)
        // Neither an absent setting before this nor an enabled one here may close the screen.
        config(true)
        waitFor(1000)
        assertFalse(activity.isFinishing)
        config(false)
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuButtonOpensTheDriverLogin() {
        launch().findViewById<View>(R.id.header_menu_btn).performClick()
        // The menu is read through the shadow of the most recent AlertDialog.
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Driver login", menu.items[0])
        menu.clickOnItem(0)
        // Fails unless choosing the first item started TNLoginActivity.
        started(TNLoginActivity::class.java)
    }
}
