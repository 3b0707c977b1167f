/*
 * Drives the login screen end to end under Robolectric, with a local HTTP server playing the REST
 * side. Each test seeds driver accounts in the AccountManager and fills answers with a status and
 * body per path suffix. It then opens the activity on a recent driver or on the new-driver form,
 * types, taps the action button and waits for the activity to finish or for an alert. The handler
 * logs every request as path plus body in asked, so tests can check what was sent and in what
 * order. setUp starts the server before it provisions the device with the server's port.
 */
package com.galritro.apac.common.login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.galritro.apac.common.R
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.user.User
import com.galritro.apac.common.utils.SharedPrefUtil
import com.galritro.apac.common.vehicle.Vehicle
import com.galritro.apac.messaging.TestDevice
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TNLoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(app)
    /**
     * Port 0 lets the system choose a free port, which is read back later from server.address; the
     * second 0 asks for the default backlog.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The REST side's answer (code, body) by the end of the path, and the requests it got. */
    private val answers = HashMap<String, Pair<Int, String>>()
    /**
     * Synchronized because the handler adds to it on the server's thread while the test reads it
     * on its own.
     */
    private val asked = Collections.synchronizedList(ArrayList<String>())
    private val alice = """{"id":1001,"firstName":"Alice","lastName":"Brown","auth":{"token":"t1"}}"""

    @Before
    fun setUp() {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            asked.add(path + " " + exchange.requestBody.reader().readText())
            // Matches by suffix, so /auth/login/clear-sessions takes the clear-sessions answer and
            // not the auth/login one. first throws NoSuchElementException when no key matches, so
            // every path a test triggers needs an entry.
            val (code, body) = answers.entries.first { path.endsWith(it.key) }.value
            // The declared length is the character count, which equals the UTF-8 byte count only
            // because every body here is ASCII.
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // Only the REST side plays here: the app's broker thread stops before it can connect.
        (app as BaseApplication).commsThread?.interrupt()
        // Provisions the device with this server's address, so the app's REST requests land in the
        // handler above.
        TestDevice.provision(app, "http://127.0.0.1:${server.address.port}/", "dev-login-1")
    }

    @After
    fun tearDown() {
        server.stop(0)
        TestDevice.shutDown(app)
    }

    /**
     * Adds an account of type com.tnau.auth whose user.data holds a User with id 7, lastName X and
     * the given last login time in ms; a null password stores none.
     */
    private fun addDriver(name: String, lastLogin: Long = 0, password: String? = null) = Account(name, "com.tnau.auth").also {
        val user = User(id = 7, firstName = name, lastName = "X", lastLoginTime = Date(lastLogin))
        accounts.addAccountExplicitly(it, password, Bundle().apply { putString("user.data", TNUserManager.getJSONFromUser(user)) })
    }

    /**
     * A null pick opens the new-driver form; any other value clicks that position in the
     * recent-driver list. The looper then runs 300 ms so the chosen screen settles.
     */
    private fun open(pick: Int?): TNLoginActivity {
        val activity = Robolectric.buildActivity(TNLoginActivity::class.java).setup().get()
        if (pick == null) activity.findViewById<View>(R.id.newDriverBtn).performClick()
        else activity.findViewById<ListView>(R.id.recentDriversList).performItemClick(null, pick, 0)
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<CustomInputText>(id).text = text
    }

    private fun act(activity: Activity) {
        activity.findViewById<View>(R.id.actionBtn).performClick()
        idle()
    }

    /**
     * Polls up to 200 times, each round moving the looper clock 300 ms and then sleeping 50 ms of
     * real time so the server thread and background work can answer. That is about 10 s of wall
     * time before it fails with the latest dialog's message.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out; dialog: " + dialog()?.let { shadowOf(it).message })
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * True only while the latest dialog is showing and its message equals the string resource
     * formatted with args, so a dialog with other text does not count.
     */
    private fun shows(text: Int, vararg args: Any) = dialog()?.isShowing == true &&
        shadowOf(dialog()).message?.toString() == app.getString(text, *args)

    /**
     * Reads the loggedIn flag back from the user.data JSON stored on the named account.
     */
    private fun loggedIn(name: String) = TNUserManager.getUserFromJSON(accounts.getUserData(Account(name, "com.tnau.auth"), "user.data")).loggedIn

    @Test
    fun knownDriverLogsInAndRefreshesTheVehicle() {
        // zed logged in at 1000 and alice at 2000, and position 0 is expected to show alice, so
        // the recent list runs newest first.
        addDriver("zed", lastLogin = 1000)
        val account = addDriver("alice", lastLogin = 2000)
        // A stale vehicle on alice's account; its id 501 is the one the login is expected to
        // refresh from vehicles/501.
        TNUserManager.setSelectedVehicle(app, Vehicle(501, "Old", "OLD1"), account)
        answers["auth/login"] = 200 to alice
        answers["vehicles/501"] = 200 to """{"id":501,"name":"Truck 1","registration":"ABC123"}"""
        val activity = open(0)
        assertEquals("alice X", activity.findViewById<TextView>(R.id.driverNameText).text.toString())
        type(activity, R.id.passwordText, "alice123")
        act(activity)
        waitUntil { activity.isFinishing }

        // startsWith leaves room for further fields after the password in the login body.
        assertTrue(asked[0].startsWith("/auth/login {\"username\":\"alice\",\"password\":\"alice123\""))
        assertEquals("Brown", TNUserManager.getLoggedInUser(app)!!.lastName)
        assertEquals("alice123", accounts.getPassword(account))
        // The name now comes from the vehicles/501 answer, not from the Old vehicle stored before.
        assertEquals("Truck 1", TNUserManager.getSelectedVehicle(app)!!.name)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("alice123", shadowOf(activity).resultIntent.getStringExtra(AccountManager.KEY_PASSWORD))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.galritro.user.logged.in" })
    }

    @Test
    fun withNoCompanyKeyTheRefusedVehicleRefreshStillLogsIn() {
        val account = addDriver("alice")
        TNUserManager.setSelectedVehicle(app, Vehicle(501, "Old", "OLD1"), account)
        SharedPrefUtil(app).putString(SharedPrefUtil.KEY_COMPANY_KEY, null)
        answers["auth/login"] = 200 to alice
        answers["vehicles/501"] = 401 to "{}"
        val activity = open(0)
        type(activity, R.id.passwordText, "alice123")
        act(activity)
        waitUntil { activity.isFinishing }
        // The second request is the vehicle GET with an empty body, hence the trailing space after
        // the path.
        assertEquals("/vehicles/501 ", asked[1])
        // The refused refresh leaves the stored vehicle as it was, and the login still finishes.
        assertEquals("Old", TNUserManager.getSelectedVehicle(app)!!.name)
    }

    @Test
    fun knownDriverIsRefusedUnlessOfflineWithTheStoredPassword() {
        addDriver("alice", password = "stored1")
        val activity = open(0)
        // Tapping with no password typed shows the empty-password alert and the field's error
        // text, and no request reaches the server.
        act(activity)
        assertTrue(shows(R.string.empty_password_msg))
        val field = activity.findViewById<View>(R.id.passwordText)
        assertEquals(View.VISIBLE, field.findViewById<View>(R.id.citErrorTxt).visibility)
        assertTrue(asked.isEmpty())

        // maxAttempts 5 less failedAttempts 2 leaves 3, the count the attempts-left message must
        // carry.
        answers["auth/login"] = 401 to """{"message":"Wrong password","maxAttempts":5,"failedAttempts":2}"""
        type(activity, R.id.passwordText, "bad")
        act(activity)
        waitUntil { shows(R.string.login_attempts_left_msg, 3) }
        // A server error gives the network-error alert, and the screen neither finishes nor logs
        // the driver in.
        answers["auth/login"] = 500 to "{}"
        act(activity)
        waitUntil { shows(R.string.network_error_msg) }
        assertFalse(activity.isFinishing || loggedIn("alice"))

        // The server still answers 500, so this login is expected to succeed only by matching the
        // password stored when the account was added.
        type(activity, R.id.passwordText, "stored1")
        act(activity)
        waitUntil { activity.isFinishing }
        assertTrue(loggedIn("alice"))
    }

    @Test
    fun knownDriverEndsTheOtherSessionOnYes() {
        addDriver("alice")
        // A 409 signals a session elsewhere; the alert is expected to show login_conflict_msg
        // rather than the server's text.
        answers["auth/login"] = 409 to """{"message":"Driver has a session on device d2"}"""
        answers["clear-sessions"] = 200 to alice
        val activity = open(0)
        type(activity, R.id.passwordText, "alice123")
        act(activity)
        waitUntil { shows(R.string.login_conflict_msg) }
        // Confirming sends a second request to auth/login/clear-sessions, and its answer carries
        // the user who is then logged in.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(asked[1].startsWith("/auth/login/clear-sessions"))
        assertTrue(loggedIn("alice"))
    }

    @Test
    fun newDriverIsAddedAndLoggedIn() {
        answers["auth/login"] = 200 to alice
        val activity = open(null)
        type(activity, R.id.userNameText, "alice")
        type(activity, R.id.passwordText, "alice123")
        act(activity)
        waitUntil { activity.isFinishing }

        val account = Account("alice", "com.tnau.auth")
        assertEquals("alice123", accounts.getPassword(account))
        // The token t1 from the answer's auth object is stored under the Full access token type,
        // and the id 1001 comes from the same answer.
        assertEquals("t1", accounts.peekAuthToken(account, "Full access"))
        assertEquals(1001L, TNUserManager.getLoggedInUser(app)!!.id)
        assertEquals("alice", shadowOf(activity).resultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
    }

    @Test
    fun newDriverInputIsCheckedAndRefusalsAreShown() {
        addDriver("bob")
        val activity = open(null)
        // Rows, in order: a blank name, a name with a space, the existing bob, and a blank
        // password; each must be refused locally with its own message.
        for ((name, password, message) in listOf(
            Triple(" ", "x", R.string.invalid_username_msg), Triple("al ice", "x", R.string.invalid_username_msg),
            Triple("bob", "x", R.string.user_already_exists_msg), Triple("alice", " ", R.string.empty_password_msg))) {
            type(activity, R.id.userNameText, name)
            type(activity, R.id.passwordText, password)
            act(activity)
            assertTrue(message.toString(), shows(message))
        }
        assertTrue(asked.isEmpty())

        // The name field still holds alice from the last row.
        type(activity, R.id.passwordText, "bad")
        // failedAttempts equal to maxAttempts, 5 of 5, gives the locked message instead of an
        // attempts-left count.
        answers["auth/login"] = 401 to """{"maxAttempts":5,"failedAttempts":5}"""
        act(activity)
        waitUntil { shows(R.string.login_locked_msg) }
        answers["auth/login"] = 500 to "{}"
        act(activity)
        waitUntil { shows(R.string.network_error_msg) }
        // Refused and failed logins add no account, so only bob remains.
        assertEquals(listOf("bob"), accounts.getAccountsByType("com.tnau.auth").map { it.name })
    }

    @Test
    fun newDriverAfterAConflictReplacesTheOldestOfTenDrivers() {
        (0 until 10).forEach { addDriver("d$it", lastLogin = if (it == 4) 1000L else 5000L + it) }
        // An empty 409 body still brings up the conflict alert.
        answers["auth/login"] = 409 to "{}"
        answers["clear-sessions"] = 200 to alice
        val activity = open(null)
        type(activity, R.id.userNameText, "alice")
        type(activity, R.id.passwordText, "alice123")
        act(activity)
        waitUntil { shows(R.string.login_conflict_msg) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }

        val names = accounts.getAccountsByType("com.tnau.auth").map { it.name }
        // The count stays at ten because alice takes d4's place instead of becoming an eleventh
        // driver.
        assertEquals(10, names.size)
        assertTrue("alice" in names && "d4" !in names)
        assertTrue(loggedIn("alice"))
    }
}
