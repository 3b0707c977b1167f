package com.galritro.apac.messaging.network

import android.view.View
import android.widget.TextView
import com.galritro.apac.common.R
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.messaging.App
import com.galritro.apac.messaging.R as AppR
import com.galritro.apac.messaging.TestDevice
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.ui.ActivityMain
import com.galritro.apac.messaging.ui.MsgDevice
import com.galritro.apac.messaging.ui.ROUTE
import com.galritro.apac.messaging.ui.installMaps
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.OffsetDateTime

private const val DATE = "2026-03-01T10:15:30.000+10:00"

@RunWith(RobolectricTestRunner::class)
class MessagingNotifyTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val device = MsgDevice(app)

    @After
    fun tearDown() {
        device.destroy()
        TestDevice.shutDown(app)
    }

    /** Delivers a message from the back end and opens the dialog the app asks for. */
    private fun dialogFor(ref: String, type: String, body: String = "Dock 4", parent: String? = null): NotificationDialogActivity {
        device.receive(JSONObject(mapOf("RecordType" to if (parent == null) "MSG-NEW" else "MSG-REPLY", "MessageRef" to ref,
            "Subject" to "RE: Load", "Message" to body, "EventDateTime" to DATE, "MessagePriority" to 1, "MessageType" to type)).toString(), parent)
        device.waitFor { device.db { findMessage(ref) } != null }
        return device.open(NotificationDialogActivity::class.java)
    }

    private fun NotificationDialogActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    private fun NotificationDialogActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun incomingMessageIsStoredReceiptedShownAndAcknowledged() {
        val dialog = dialogFor("n1", MessagingType.NEED_ACK, parent = "p0")
        val stored = device.db { findMessage("n1")!! }
        assertEquals(listOf(Message.STATUS.INCOMING, false, "p0", "2", OffsetDateTime.parse(DATE).toInstant().toEpochMilli()),
            listOf(stored.status, stored.read, stored.parent, stored.type, stored.createdAt))
        assertEquals("n1", device.records("MSG-RECV").single().getString("MessageRef"))
        assertEquals(listOf("RE: Load", "Dock 4", "Reply", "Acknowledge"),
            dialog.texts(R.id.notificationHeaderTxt, R.id.notificationBodyTxt, R.id.notificationOkBtn, R.id.notificationCancelBtn))

        dialog.click(R.id.notificationCancelBtn)
        device.waitFor { device.records("MSG-ACK").isNotEmpty() && device.db { findMessage("n1")!!.read } }
        assertEquals("n1", device.records("MSG-ACK").single().getString("MessageRef"))
    }

    @Test
    fun replyOnTheDialogOpensTheComposerWhoseBackRebuildsTheList() {
        val dialog = dialogFor("n2", MessagingType.NORMAL)
        assertEquals(listOf("Reply", "OK"), dialog.texts(R.id.notificationOkBtn, R.id.notificationCancelBtn))
        dialog.click(R.id.notificationOkBtn)
        val main = device.open(ActivityMain::class.java)
        device.waitFor { device.db { findMessage("n2")!!.read } }
        assertEquals("RE: Load", main.findViewById<CustomInputText>(AppR.id.editTxt_new_msg_subject).text)
        main.findViewById<View>(AppR.id.btn_back).performClick()
        device.waitFor { main.findViewById<TextView>(AppR.id.txt_messages_main_page_title).text == "Messages" }
    }

    @Test
    fun aMessageAfterAConnectWithoutRegistrationIsStored() {
        MessagingNotify(app).apply { onConnect(false) }.onMessage(CommsMessage("m").also {
            it.headers = mapOf("messageType" to "transtech.message")
            it.body = JSONObject(mapOf("RecordType" to "MSG-NEW", "MessageRef" to "n4", "Subject" to "S", "Message" to "B",
                "EventDateTime" to DATE, "MessagePriority" to 1, "MessageType" to MessagingType.NORMAL)).toString().toByteArray()
        })
        device.waitFor { device.db { findMessage("n4") } != null }
    }

    @Test
    fun routeToMessageOffersNavigateOnTheDialog() {
        val dialog = dialogFor("n3", MessagingType.ROUTE_TO, ROUTE)
        assertEquals(listOf("Address: 4 Dock Rd \n\n Gate B", "Navigate", "OK"),
            dialog.texts(R.id.notificationBodyTxt, R.id.notificationOkBtn, R.id.notificationCancelBtn))
        val maps = installMaps(app)
        dialog.click(R.id.notificationOkBtn)
        device.started { it.data == maps }
    }
}
