package com.galritro.apac.messaging.network

import android.content.Intent
import android.os.Looper
import androidx.room.RoomDatabase
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.service.CommonService
import com.galritro.apac.common.user.User
import com.galritro.apac.messaging.App
import com.galritro.apac.messaging.TestDevice
import com.galritro.apac.messaging.db.MSGdb
import com.galritro.apac.messaging.db.model.Message
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.GetResponse
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the back end on the broker: a queue of its own gets the records the device publishes. */
@RunWith(RobolectricTestRunner::class)
class CommsTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val backEnd = ConnectionFactory().apply { setUri(TestDevice.BROKER_URI) }.newConnection()
    private val ch = backEnd.createChannel()
    private var device = ""

    @After
    fun tearDown() {
        TestDevice.shutDown(app)
        backEnd.close()
    }

    /** Binds a queue of the test's to the records [keys], runs [before] and provisions [device]. */
    private fun listen(device: String, vararg keys: String, before: () -> Unit = {}): String {
        this.device = device
        ch.exchangeDeclare(TestDevice.EXCHANGE, "topic", true)
        ch.queueDeclare(device, true, false, false, null)
        ch.queueBind(device, TestDevice.EXCHANGE, device)
        val queue = ch.queueDeclare().queue
        keys.forEach { ch.queueBind(queue, TestDevice.EXCHANGE, "messaging.$it") }
        before()
        TestDevice.provision(app, deviceId = device)
        return queue
    }

    /** The next record of [type] from this test's device; others are passed over. */
    private fun next(queue: String, type: String): GetResponse {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            val got = ch.basicGet(queue, true) ?: run { Thread.sleep(100); null } ?: continue
            val json = json(got)
            if (json.optString("DeviceId") == device && json["RecordType"] == type) return got
        }
        throw AssertionError("no $type from $device")
    }

    private fun json(got: GetResponse) = JSONObject(String(got.body))

    private fun send(type: String, body: String, correlationId: String? = null) = ch.basicPublish(TestDevice.EXCHANGE, device,
        AMQP.BasicProperties.Builder().headers(mapOf("messageType" to type, "correlationId" to correlationId)).build(), body.toByteArray())

    private fun awaitRow(db: RoomDatabase, sql: String, expected: String) {
        val end = System.currentTimeMillis() + 10000
        while (db.openHelper.readableDatabase.query(sql).use { if (it.moveToFirst()) it.getString(0) else null } != expected) {
            assertTrue("no $expected from $sql", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    private fun rabbitmqctl(vararg args: String) = ProcessBuilder(listOf("rabbitmqctl", "-q") + args).start()
        .inputStream.bufferedReader().readLines().map { it.split("\t") }

    @Test
    fun connectRegistersAndAsksForConfigAndMessages() {
        val queue = listen("dev-comms-1", "reg", "config", "message")
        val reg = next(queue, "REG")
        val config = next(queue, "CONFIG")
        val mft = next(queue, "MSG-MFT")
        assertEquals(listOf("messaging.reg", "messaging.config", "messaging.message"), listOf(reg, config, mft).map { it.envelope.routingKey })
        assertEquals(listOf("transtech.reg", "transtech.config", "transtech.message"), listOf(reg, config, mft).map { it.props.headers["messageType"].toString() })
        assertEquals("""[{"Code":"MESSAGING"},{"Code":"COMMON"}]""", json(config).getJSONArray("Services").toString())
        // With no stored message the catch-up starts thirty days back.
        assertEquals(DateTime.now().minusDays(30).toLocalDate(), DateTime.parse(json(mft).getString("LastMessageDateTime")).toLocalDate())
    }

    @Test
    fun deliveriesAreHandedOnWithTheirHeadersFromTheFirstOn() {
        val queue = listen("dev-comms-2", "message") {
            send("transtech.config", """{"RecordType":"CONFIG","Services":[{"Code":"NAV","Enabled":false}]}""")
            send("transtech.message", """{"RecordType":"MSG-REPLY","MessageRef":"m-2","Subject":"S","Message":"B",
                "EventDateTime":"2020-01-01T00:00:00Z","MessagePriority":1,"MessageType":"0"}""", "parent-2")
        }
        assertEquals("m-2", json(next(queue, "MSG-RECV"))["MessageRef"])
        awaitRow(MSGdb.getDatabase(app)!!, "SELECT parent FROM messages WHERE id = 'm-2'", "parent-2")
        awaitRow(CommonDatabase.get(app), "SELECT enabled FROM service_state WHERE environment = 'AU' AND code = 'NAV'", "0")
    }

    @Test
    fun libraryEventsGoOutOnTheConnection() {
        val queue = listen("dev-comms-3", "de", "ar")
        TNUserRepo().sendEvent(app, User(1001), "LogonDriver", 501, "driver", null)
        Robolectric.buildService(CommonService::class.java).create()
        shadowOf(app).grantPermissions(CommonService.PERMISSION_FORCE_LOGOFF)
        for (action in listOf("com.galritro.user.force.logged.off", "${app.packageName}com.galritro.generic.alert.cancel")) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("com.galritro.user.force.logged.off.message.id", "f-3"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("LogonDriver", json(next(queue, "DE"))["Action"])
        assertEquals(2019, json(next(queue, "AR"))["Code"])
    }

    @Test
    fun droppedConnectionIsReportedAndRegistersAgain() {
        app.commsThread.interrupt()
        val dropped = CountDownLatch(1)
        val notify = object : CommsNotify by app.commsNfy {
            override fun onDisconnect() = dropped.countDown().also { app.commsNfy.onDisconnect() }
        }
        val queue = listen("dev-comms-4", "reg")
        app.commsThread = CommsThread(app, notify).apply { start() }
        next(queue, "REG")
        val channel = rabbitmqctl("list_consumers", "queue_name", "channel_pid").first { it[0] == device }[1]
        rabbitmqctl("close_connection", rabbitmqctl("list_channels", "pid", "connection").first { it[0] == channel }[1], "test drop")
        assertTrue(dropped.await(30, TimeUnit.SECONDS))
        next(queue, "REG")
    }

    @Test
    fun messageRecords() {
        val proto = MsgProtocol(app)
        assertFalse(proto.msgMFTReq("2020-01-01").headers!!.containsKey("messageFormat"))
        val msg = Message("m-5", "S", "B", 0, null, Message.STATUS.UNSENT, 1, false)
        val ack = JSONObject(String(proto.ackMessage(msg).body!!))
        assertEquals("m-5", ack["MessageRef"])
        assertNotEquals("m-5", ack["DeviceMessageId"])
        assertFalse(JSONObject(String(proto.replyMessage(msg).body!!)).has("MessageRef"))
    }
}
