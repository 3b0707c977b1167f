/*
 * Exercises the vehicle-selection step of the login activity for alice, who is already logged in
 * with the van 503 selected. The local server answers every vehicle search with the same three
 * vehicles and logs each query and X-Api-Key. A recording publisher turns each event into Action,
 * vehicleId and DeclaredOdometer text. Tests type into the rego field, choose from its drop-down
 * through pick and confirm dialogs. They then check the events, the stored vehicle and the
 * broadcasts.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.*
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.net.*
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.user.User
import com.galritro.apac.common.utils.SharedPrefUtil
import com.galritro.apac.common.vehicle.Vehicle
import com.galritro.apac.messaging.TestDevice
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import com.galritro.apac.common.login.repo.commsThread
import com.galritro.apac.common.login.repo.serve
import com.galritro.apac.common.login.repo.waitFor

@RunWith(RobolectricTestRunner::class)
class TNVehicleSelectionFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * A Vector, because the server thread adds to it while the test reads it.
     */
    private val asked = java.util.Vector<String>()
    private val van = Vehicle(503, "Van 7", "VAN007")
    /** Each record published, as "Action vehicleId DeclaredOdometer". */
    private val sent = ArrayList<String>()

    @Before
    fun setUp() {
        server = serve(app, "dev-vehicle-1") { ex ->
            asked.add("${ex.requestURI.query} ${ex.requestHeaders.getFirst("X-Api-Key")}")
            200 to Gson().toJson(listOf(Vehicle(501, "Truck 1", "ABC123"), Vehicle(502, "Truck 2", "XYZ789"), van))
        }
        // Waits for the app's own publisher to register first, so the recorder below replaces it.
        commsThread(app)
        CommonNotify(app).onInit(object : CommsPublisher {
            override fun publish(msg: CommsMessage) {
                // optString yields an empty string when DeclaredOdometer is absent, which is why
                // some expected entries end in a space.
                sent += JSONObject(String(msg.body!!)).run { "${get("Action")} ${msg.headers!!["vehicleId"]} ${optString("DeclaredOdometer")}" }
            }
        })
        AccountManager.get(app).addAccountExplicitly(Account("alice", "com.tnau.auth"), null,
            Bundle().apply { putString("user.data", TNUserManager.getJSONFromUser(User(1001, loggedIn = true))) })
        // Every test starts from the van as the current vehicle, so any change logs 503 off first.
        TNUserManager.setSelectedVehicle(app, van)
    }

    @After
    fun tearDown() = server.stop(0).also { TestDevice.shutDown(app) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() = Robolectric.buildActivity(TNLoginActivity::class.java).setup().get().also {
        Thread.sleep(300) // settings load off the main thread
        idle()
    }

    /**
     * The text view inside the rego CustomInputText, which carries the drop-down adapter.
     */
    private fun input(a: TNLoginActivity) = a.findViewById<CustomInputText>(R.id.regoTxt).inputView

    private fun tap(v: View?) = v!!.performClick().also { idle() }

    private fun act(a: TNLoginActivity) = tap(a.findViewById(R.id.actionBtn))

    /** Looks [search] up, picks entry [index] as the drop-down does, and confirms. */
    private fun pick(a: TNLoginActivity, search: String, index: Int) {
        val input = input(a)
        input.setText(search)
        // The server returns three vehicles, but only the two trucks should match Tru. Waiting for
        // two entries starting with Truck ensures the filtered list has arrived before an entry is
        // taken.
        waitFor { input.adapter.count == 2 && input.adapter.getItem(0).toString().startsWith("Truck") }
        val adapter = input.adapter as TNVehicleSelectionFragment.VehicleAdapter
        // Sets the text to the entry's string form, such as Truck 2 (XYZ789), as choosing it from
        // the drop-down would.
        input.setText(adapter.filter.convertResultToString(adapter.getItem(index)))
        act(a)
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun shows(text: Int, vararg args: Any) = dialog().isShowing && shadowOf(dialog()).message.toString() == app.getString(text, *args)

    @Test
    fun pickedVehicleIsConfirmedAndSwapped() {
        val a = open()
        assertEquals(1, input(a).adapter.count)
        input(a).setText("Tr")
        pick(a, "Tru", 1)
        // Tru is the first query logged, so the two letters Tr are expected not to start a search;
        // the query carries limit 20 and the header the company key.
        assertEquals("text=Tru&limit=20 demo-company-key", asked[0])
        assertTrue(shows(R.string.vehicle_confirm_msg, "Truck 2 (XYZ789)"))
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))

        // The van 503 is logged off and Truck 2 (502) logged on, neither with an odometer reading.
        assertEquals("[LogoffDriver 503 , LogonDriver 502 ]", "$sent")
        assertEquals(502L, TNUserManager.getSelectedVehicle(app)!!.id)
        val update = shadowOf(app).broadcastIntents.last { it.action == "com.galritro.action" }.getStringExtra("com.galritro.action.info")
        assertEquals("com.galritro.action.vehicle.updated", update)
        assertEquals("Vehicle selected", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun currentOrUnmatchedVehicleIsRefusedAndDeselectAsks() {
        val a = open()
        // The current vehicle's own name and registration are refused as already selected.
        input(a).setText("Van 7 (VAN007)")
        act(a)
        assertTrue(shows(R.string.already_selected_vehicle_msg))
        // Text that is not an entry's full string form is refused as invalid, and neither refusal
        // publishes anything.
        input(a).setText("Van 7")
        act(a)
        assertTrue(shows(R.string.invalid_vehicle_msg))
        assertTrue(sent.isEmpty())

        tap(a.findViewById(R.id.deselectVehicleBtn))
        assertTrue(shows(R.string.vehicle_deselect_confirm_msg))
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // Deselecting logs 503 off and logs on with an empty vehicle id.
        assertEquals("[LogoffDriver 503 , LogonDriver  ]", "$sent")
        assertTrue(TNUserManager.getSelectedVehicle(app) == null && a.isFinishing)
    }

    @Test
    fun edlAsksForReadingsAndRefusesBlanks() {
        SharedPrefUtil(app).putString(SharedPrefUtil.KEY_SENTINEL_MODE, "EDL")
        // Two passes. In the first, a current vehicle exists, so the old reading is asked for and
        // sent with the logoff. resetSelectedVehicle ends that pass, so in the second nothing is
        // selected, the old field is hidden and the logoff goes out without vehicle or reading.
        for ((reading, expected) in listOf("100.5" to "[LogoffDriver 503 100.5, LogonDriver 501 7]", null to "[LogoffDriver  , LogonDriver 501 7]")) {
            sent.clear()
            val a = open()
            pick(a, "Tru", 0)
            val edl = dialog()
            val (old, new) = listOf(R.id.oldOdo, R.id.newOdo).map { edl.findViewById<CustomInputText>(it) }
            assertEquals(reading != null, old.visibility == View.VISIBLE)
            new.text = reading?.let { "7" } // the old reading left blank, if asked
            val ok = edl.findViewById<View>(R.id.customOkBtn)
            tap(ok)
            // The first tap always lacks a reading, so the incomplete-data alert must show and
            // nothing is published yet.
            assertTrue(shows(R.string.incomplete_data_mdg))
            old.text = reading
            new.text = "7"
            tap(ok)
            assertEquals(expected, "$sent")
            TNUserManager.resetSelectedVehicle(app)
        }
    }
}
