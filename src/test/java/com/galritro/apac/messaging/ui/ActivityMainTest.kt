/*
 * Robolectric tests of the messaging main screen: list order and row state, composing, the detail
 * view, replies and navigation. MsgDevice prepares the application. It stops its comms thread,
 * provisions a device and records every publish as parsed JSON. It then reports comms as connected
 * and creates MessagingService. Tests seed the database through MsgDevice.db, drive ActivityMain
 * by clicks, and wait on published records, stored rows or started intents. Inbound records such
 * as acknowledgments enter through receive. JUnit makes a new test instance per test, so each test
 * gets its own MsgDevice, and tearDown destroys its service before TestDevice.shutDown.
 */
package com.galritro.apac.messaging.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.time.Utils
import com.galritro.apac.messaging.App
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.TestDevice
import com.galritro.apac.messaging.db.MSGdb
import com.galritro.apac.messaging.db.MessageDao
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.db.model.Message.STATUS.Companion.INCOMING
import com.galritro.apac.messaging.db.model.Message.STATUS.Companion.SENT
import com.galritro.apac.messaging.db.model.Message.STATUS.Companion.UNSENT
import com.galritro.apac.messaging.service.MessagingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The device as the app's jobs need it: provisioned, its publishes recorded, its service running. */
internal class MsgDevice(val app: App) {
    /**
     * Copy-on-write so records can iterate a snapshot while the publisher appends from whatever
     * thread calls it.
     */
    val sent = CopyOnWriteArrayList<JSONObject>()
    /**
     * Only built here; init creates the service and destroy ends it.
     */
    private val service = Robolectric.buildService(MessagingService::class.java)

    init {
        // The comms thread is interrupted and waited on for at most 5 s; setup carries on even if
        // it has not ended by then.
        app.commsThread.interrupt()
        app.commsThread.join(5000)
        TestDevice.provision(app, deviceId = "dev-msg-1")
        app.commsNfy.onInit(object : CommsPublisher {
            // Every publish is parsed from its body bytes; a publish with no body fails the !!,
            // and a non-JSON body throws JSONException.
            override fun publish(msg: CommsMessage) { sent.add(JSONObject(String(msg.body!!))) }
        })
        // onConnect runs on a separate joined thread, as it would from the comms side, and has
        // returned before the service is created.
        thread { app.commsNfy.onConnect(true) }.join()
        service.create()
    }

    /**
     * Filters on RecordType; a record without that key makes getString throw.
     */
    fun records(type: String) = sent.filter { it.getString("RecordType") == type }

    /**
     * Runs the DAO lambda on a fresh thread and joins it, keeping database work off the test
     * thread, which Robolectric treats as the main thread; join makes the captured result visible
     * here.
     */
    fun <T> db(query: MessageDao.() -> T): T {
        var result: Any? = null
        thread { result = MSGdb.getDatabase(app)!!.messageDao().query() }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * Up to 200 rounds of idle, check, sleep 30 ms (about 6 s), then fails with "timed out".
     * waitFor { true } just idles the looper once, which launch and tap use to flush posted work.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(30)
        }
        assertTrue("timed out", condition())
    }

    /** The first activity intent the app starts that [matches], skipping others. */
    fun started(matches: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        // Each round drains the queue until a match; non-matching intents taken on the way are
        // lost.
        waitFor { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(matches); found != null }
        return found!!
    }

    fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, started { it.component?.className == cls.name }).setup().get()

    /** A record from the back end, as CommsThread hands it over. */
    fun receive(body: String, correlationId: String? = null) = app.commsNfy.onMessage(CommsMessage("m").also {
        it.body = body.toByteArray()
        it.headers = mapOf("messageType" to "transtech.message", "correlationId" to correlationId)
    })

    fun destroy() = service.destroy()
}

/**
 * The fifth Message argument is always null; defaults give priority 1, read, NORMAL type and body
 * "body <id>", and tests pass priority 2 for urgent rows.
 */
internal fun message(id: String, subject: String, at: Long, status: Int, priority: Int = 1, read: Boolean = true,
                     body: String = "body $id", type: String = MessagingType.NORMAL) =
    Message(id, subject, body, at, null, status, priority, read, type)

/** Lets a maps app answer the view intent for [ROUTE]'s position; returns that intent's data. */
internal fun installMaps(app: App): Uri {
    // A view intent to ROUTE's coordinates, latitude first.
    val maps = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=-33.5,151.25"))
    // Registers a handler for exactly this intent so the package manager reports an activity able
    // to open it.
    shadowOf(app.packageManager).addResolveInfoForIntent(maps, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { name = "Maps"; packageName = "maps"; applicationInfo = ApplicationInfo().apply { packageName = "maps" } }
    })
    return maps.data!!
}

/**
 * Body of ROUTE_TO messages: the row shows routeToAddress and message, and GPS is what navigation
 * uses.
 */
internal const val ROUTE = """{"routeToAddress":"4 Dock Rd","message":"Gate B","GPS":{"Lat":-33.5,"Lng":151.25}}"""

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Built during construction, so its init runs before each test.
     */
    private val device = MsgDevice(app)

    @After
    fun tearDown() {
        device.destroy()
        TestDevice.shutDown(app)
    }

    /**
     * Idles the looper once after setup so work posted during launch has run.
     */
    private fun launch() = Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { device.waitFor { true } }

    private fun ActivityMain.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.tap() = performClick().also { device.waitFor { true } }

    private fun ActivityMain.click(id: Int) = findViewById<View>(id).tap()

    private fun ActivityMain.input(id: Int) = findViewById<CustomInputText>(id).inputView

    /** The list's rows as RecyclerView binds them. */
    private fun ActivityMain.rows(count: Int): List<View> {
        // Waits until the adapter reports count items, then creates and binds a fresh holder per
        // position with view type 0; the returned views are not the list's on-screen children.
        val list = findViewById<RecyclerView>(R.id.rv_messages)
        device.waitFor { list.adapter!!.itemCount == count }
        return (0 until count).map { i -> list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, i) }.itemView }
    }

    private fun View.res(id: Int, background: Boolean = false) = findViewById<View>(id).let {
        // Reads the resource id the drawable was created from: the view's background, or else the
        // ImageView's drawable.
        shadowOf(if (background) it.background else (it as android.widget.ImageView).drawable).createdFromResId
    }

    /**
     * Fails with a NullPointerException if no dialog has been shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun listsUrgentFirstThenNewestWithTheirStateAndLeavesOnBack() {
        // Expected order: the priority 2 row first though it is at 2000, then the rest newest
        // first: 3000, 1000, 500.
        device.db { insert(message("old", "Old", 1000, SENT), message("new", "New", 3000, UNSENT),
            message("urgent", "Urgent", 2000, INCOMING, 2, false, ROUTE, MessagingType.ROUTE_TO), message("in", "In", 500, INCOMING)) }
        val activity = launch()
        val rows = activity.rows(4)
        assertEquals(listOf("Urgent", "New", "Old", "In"), rows.map { it.findViewById<TextView>(R.id.txt_msg_item_subject).text })
        // The ROUTE_TO row's body is built from routeToAddress and message.
        assertEquals("Address: 4 Dock Rd \n\n Gate B", rows[0].findViewById<TextView>(R.id.txt_msg_item_body).text)
        assertEquals(Utils.longToShortDateMediumTimeString(3000, "AU"), rows[1].findViewById<TextView>(R.id.txt_msg_item_date).text)
        // Icons in row order: unread urgent incoming, unsent, sent, then read incoming.
        assertEquals(listOf(R.drawable.icon_new, R.drawable.icon_sending, R.drawable.icon_sent, R.drawable.icon_recieved),
            rows.map { it.res(R.id.img_msg_item_icon) })
        assertEquals(listOf(R.drawable.list_item_main_container_selector, R.drawable.list_item_main_container_inverse_selector),
            rows.take(2).map { it.res(R.id.view_msg_item_txt_bg, true) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_empty_msg).visibility)

        activity.click(R.id.btn_back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun composerSendsOnlyAValidMessageAndTheAckMarksItSent() {
        val activity = launch()
        // The first press opens the composer; later presses submit it.
        activity.click(R.id.btn_messages_action)
        // A subject of spaces must be refused with a dialog, leaving the composer open.
        activity.input(R.id.editTxt_new_msg_subject).setText("   ")
        activity.input(R.id.editTxt_new_msg_body).setText("Traffic")
        activity.click(R.id.btn_messages_action)
        assertEquals(app.getString(R.string.invalid_message_subject), dialogText())
        assertEquals("New Message", activity.text(R.id.txt_messages_main_page_title))

        activity.input(R.id.editTxt_new_msg_subject).setText("Late")
        activity.click(R.id.btn_messages_action)
        device.waitFor { device.records("MSG-NEW").isNotEmpty() }
        val record = device.records("MSG-NEW").single()
        assertEquals("Late" to "Traffic", record.getString("Subject") to record.getString("Message"))
        // DeviceMessageId ties the published record to the stored row, which stays UNSENT and read
        // until acknowledged.
        val id = record.getString("DeviceMessageId")
        device.waitFor { device.db { findMessage(id) }?.let { it.status == UNSENT && it.read } == true }
        assertEquals(R.drawable.icon_sending, activity.rows(1)[0].res(R.id.img_msg_item_icon))

        // A MSG-ACK with the same id must move the row to SENT.
        device.receive("""{"RecordType":"MSG-ACK","DeviceMessageId":"$id"}""")
        device.waitFor { device.db { findMessage(id)!!.status } == SENT }
    }

    @Test
    fun detailShowsTheMessageAndMarksItReadOnce() {
        // Newer and urgent, "in" is row 0.
        device.db { insert(message("in", "Load", 5000, INCOMING, 2, false), message("out", "Done", 4000, SENT)) }
        val activity = launch()
        activity.rows(2)[0].performClick()
        device.waitFor { device.records("MSG-READ").isNotEmpty() }
        assertEquals(listOf(Utils.longToShortDateMediumTimeString(5000, "AU"), "URGENT", app.getString(R.string.received), "Load", "body in"),
            listOf(R.id.txt_message_detail_date, R.id.txt_message_detail_type, R.id.txt_message_detail_status,
                R.id.txt_message_detail_subject, R.id.txt_message_detail_body).map { activity.text(it) })
        // MessageRef carries the opened message's id.
        assertEquals("in", device.records("MSG-READ").single().getString("MessageRef"))
        device.waitFor { device.db { findMessage("in")!!.read } }

        // Row 0 is now read and row 1 is SENT, so opening either again must not publish another
        // MSG-READ, keeping the count at 1.
        activity.onBackPressed()
        device.waitFor { true }
        activity.rows(2)[0].tap()
        activity.click(R.id.btn_back)
        activity.rows(2)[1].tap()
        assertEquals(1, device.records("MSG-READ").size)
        // The action button is hidden for a sent message, yet performClick still reaches it and
        // must show the refusal.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_messages_action).visibility)
        activity.click(R.id.btn_messages_action)
        assertEquals("Cannot reply to sent messages", dialogText())
    }

    @Test
    fun replyFromTheDetailSendsAReplyToItsParent() {
        device.db { insert(message("p1", "Load", 5000, INCOMING)) }
        val activity = launch()
        activity.rows(1)[0].tap()
        activity.click(R.id.btn_messages_action)
        // The reply composer is prefilled with "RE: " and the parent's subject.
        assertEquals("RE: Load", activity.input(R.id.editTxt_new_msg_subject).text.toString())
        activity.input(R.id.editTxt_new_msg_body).setText("On my way")
        activity.click(R.id.btn_messages_action)
        device.waitFor { device.records("MSG-REPLY").isNotEmpty() }
        assertEquals("p1", device.records("MSG-REPLY").single().getString("MessageRef"))
        // After sending, the screen returns to the "Message" title.
        assertEquals("Message", activity.text(R.id.txt_messages_main_page_title))
    }

    @Test
    fun navigateOpensTheMapsViewOrTheNavigationAppOrSaysNoneIsThere() {
        device.db { insert(message("r1", "Go", 1000, INCOMING, body = ROUTE, type = MessagingType.ROUTE_TO)) }
        val activity = launch()
        activity.rows(1)[0].tap()
        // A ROUTE_TO detail offers navigation as its action.
        assertEquals(app.getString(R.string.navigate_btn_text), activity.text(R.id.txt_messages_action_btn))
        activity.click(R.id.btn_messages_action)
        // With nothing able to open the route, a toast says so.
        assertEquals(app.getString(com.galritro.apac.common.R.string.no_navigation_app), ShadowToast.getTextOfLatestToast())

        val maps = installMaps(app)
        activity.click(R.id.btn_messages_action)
        // Once a handler is registered, the started intent must carry ROUTE's coordinates.
        device.started { it.data == maps }

        // With this package installed, an intent naming a package is started instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.galritro.apac.smartnav3d" })
        activity.click(R.id.btn_messages_action)
        // Its data puts longitude (151.25) before latitude (-33.5) and ends in drive.
        assertEquals("com.sygic.aura://coordinate|151.25|-33.5|drive", device.started { it.`package` != null }.dataString)
    }
}
