/*
 * Tests TNUserRepo's driver events, password change and device registration against a real message
 * broker, a recording publisher and a local HTTP server. It also defines serve, waitFor and
 * commsThread, top-level helpers that the vehicle-selection tests import. Each REST answer comes
 * from the mutable answer pair, and the handler records every request in asked as path,
 * Authorization header and body.
 */
package com.galritro.apac.common.login.repo

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.*
import com.galritro.apac.common.user.User
import com.galritro.apac.messaging.TestDevice
import com.rabbitmq.client.ConnectionFactory
import com.sun.net.httpserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** Provisions [app] as [device], its REST side answering [answer]'s (code, body). */
fun serve(app: Context, device: String, answer: (HttpExchange) -> Pair<Int, String>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
        val (code, body) = answer(ex)
        // A response length of 0 makes HttpServer send the body chunked, so its byte count never
        // has to be known in advance.
        ex.sendResponseHeaders(code, 0)
        ex.responseBody.use { it.write(body.toByteArray()) }
    }
    start()
    TestDevice.provision(app, "http://127.0.0.1:${address.port}/", device)
}

/** Idles the main looper until [done], 5 s at most. */
fun waitFor(done: () -> Boolean) = repeat(200) { if (!done()) Thread.sleep(25).also { shadowOf(Looper.getMainLooper()).idle() } }

/** The app's CommsThread, once it is CommonNotify's publisher. */
fun commsThread(app: Context) = (app as BaseApplication).commsThread.also { waitFor { CommonNotify.getPublisher() === it } }

@RunWith(RobolectricTestRunner::class)
class TNUserRepoTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private var answer = 200 to ""
    /** "path Authorization body" per request. */
    private val asked = LinkedBlockingQueue<String>()
    private val alice = User(1001)
    private val device = "dev-vehicle-2"

    @Before
    fun setUp() {
        server = serve(app, device) { ex ->
            asked.add("${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestBody.reader().readText()}")
            answer
        }
    }

    @After
    fun tearDown() = server.stop(0).also { TestDevice.shutDown(app) }

    /**
     * Null when the LiveData still has no value after waitFor's 5 s.
     */
    private fun <T> await(data: LiveData<T>): T? = waitFor { data.value != null }.let { data.value }

    @Test
    fun driverEventGoesOutThroughTheAppsCommsThread() {
        // Talks to the broker directly through a durable topic exchange and a server-named queue
        // bound with *.de, which catches messaging.de.
        val channel = ConnectionFactory().apply { setUri(TestDevice.BROKER_URI) }.newConnection().createChannel()
        channel.exchangeDeclare(TestDevice.EXCHANGE, "topic", true)
        val queue = channel.queueDeclare().queue
        channel.queueBind(queue, TestDevice.EXCHANGE, "*.de")
        assertSame(commsThread(app), CommonNotify.getPublisher())

        TNUserRepo().sendEvent(app, alice, "LogonDriver", 501, "driver", 12.5)
        // Polls up to 400 times with auto-acknowledge and 50 ms between empty polls. It keeps the
        // first record whose DeviceId is this device, and first throws if none arrives.
        val got = (1..400).asSequence().mapNotNull { channel.basicGet(queue, true) ?: null.also { Thread.sleep(50) } }
            .first { JSONObject(String(it.body)).optString("DeviceId") == device }
        channel.connection.close()
        val record = JSONObject(String(got.body))
        // Expected: routing key messaging.de and header vehicleId 501, then RecordType DE,
        // DriverId 1001, the action and trigger, DeclaredOdometer 12.5, Odo 0, the default time
        // zone id, and a GPS object with Lat.
        val fields = "RecordType DriverId Action TriggeredBy DeclaredOdometer Odo Timezone".split(" ").map { record[it] }
        assertEquals("messaging.de 501 DE 1001 LogonDriver driver 12.5 0 ${java.util.TimeZone.getDefault().id} true",
            "${got.envelope.routingKey} ${got.props.headers["vehicleId"]} ${fields.joinToString(" ")} ${record.getJSONObject("GPS").has("Lat")}")
    }

    @Test
    fun vehicleLogoffIsASecondEarlierAndAbsentValuesAreLeftOut() {
        val sent = ArrayList<CommsMessage>()
        commsThread(app)
        // Called after commsThread(app), so this recorder replaces the app's thread as publisher.
        CommonNotify(app).onInit(object : CommsPublisher { override fun publish(msg: CommsMessage) { sent.add(msg) } })
        val format = Utils(app).getDateTimeFormatter()
        for ((action, trigger) in listOf("LogoffDriver" to "vehicle", "LogoffDriver" to "driver", "LogonDriver" to "vehicle")) {
            val before = System.currentTimeMillis()
            TNUserRepo().sendEvent(app, alice, action, null, trigger, null)
            val record = JSONObject(String(sent.last().body!!))
            // A stamp more than 500 ms before the call counts as early; only a vehicle-triggered
            // LogoffDriver is expected to be dated a second back.
            val early = before - format.parse(record.getString("EventDateTime"))!!.time > 500
            assertEquals("$action $trigger", action == "LogoffDriver" && trigger == "vehicle", early)
            // With a null vehicle the vehicleId header is the empty string, and a null odometer
            // leaves DeclaredOdometer out.
            assertFalse(record.has("DeclaredOdometer") || sent.last().headers!!["vehicleId"] != "")
        }
    }

    @Test
    fun passwordChangeCarriesTheTokenAndGetsTheOutcome() {
        val changed = TNUserRepo().changeUserPassword("alice", "old1", "new1", "t1", "AU", "AU", device)
        // The default answer, 200 with an empty body, is expected to map to SUCCESS.
        assertEquals(CommsConstants.ApiResponseCodes.SUCCESS, await(changed)!!.responseCode)
        assertEquals("""/auth/change-password Bearer t1 {"username":"alice","oldPassword":"old1","newPassword":"new1","vendor":"vendor.example"}""", asked.poll())
    }

    @Test
    fun deviceRegistrationSendsTheBodyAndGetsTheOutcome() {
        val repo = TNUserRepo().apply { env = "AU" }
        answer = 200 to """{"id":3,"status":"REGISTERED"}"""
        assertTrue(await(repo.registerDevice("DEMO-REG", "AU", device, "1", "WO-9"))!!.success)
        // Registration sends no Authorization header, so the logged line reads path, null, body
        // and splits there.
        val (path, body) = asked.poll()!!.split(" null ")
        val sent = JSONObject(body)
        // The arguments DEMO-REG, AU, device, 1 and WO-9 must arrive as code, region, imei,
        // companyId and workOrder.
        assertEquals("/devices/register $device DEMO-REG 1 AU WO-9", "imei code companyId region workOrder".split(" ").fold(path) { text, key -> "$text ${sent[key]}" })

        answer = 404 to "Unknown registration code"
        // A 404 passes its raw body back as the message, with success false.
        assertEquals(TNUserRepo.DeviceRegisterResult("Unknown registration code", false), await(repo.registerDevice("BAD", "AU", device)))
        answer = 200 to "no device"
        // A 200 whose body is not the expected JSON still counts as failure.
        assertFalse(await(repo.registerDevice("DEMO-REG", "AU", device))!!.success)
    }
}
