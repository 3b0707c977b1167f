package com.galritro.apac.common.net

import android.content.Context
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.ServiceState
import com.galritro.apac.common.utils.SharedPrefUtil
import org.json.JSONObject
import timber.log.Timber

/**
 * The library's own [CommsNotify]: it hands the publisher to library code that sends records
 * ([getPublisher]) and stores the services' enabled state from the CONFIG replies.
 */
class CommonNotify(private val context: Context) : CommsNotify {

    private val commonProto = CommonProtocol(context)

    override fun onInit(publisher: CommsPublisher) {
        // Kept in the companion, so every instance shares the publisher and the latest onInit
        // wins.
        CommonNotify.publisher = publisher
    }

    /** Registration and config are sent by the app's own notify; nothing more to send here. */
    override fun onConnect(sendReg: Boolean): Boolean = false

    override fun onMessage(msg: CommsMessage) {
        // The header is compared in lower case. Any other message type is ignored.
        when (msg.headers?.get("messageType")?.toString()?.lowercase()) {
            "transtech.config" -> handleConfig(msg)
        }
    }

    override fun onDisconnect() {
        Timber.i("Common comms disconnected")
    }

    override fun requestConfig(externalServices: ArrayList<String>) {
        // Before onInit the publisher is null and the request is dropped.
        publisher?.publish(commonProto.configReq(externalServices.toTypedArray()))
    }

    override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {
        // The requested service goes first, then the external ones.
        publisher?.publish(commonProto.configReq(arrayOf(serviceCode) + externalServices))
    }

    override fun requestRegistration() {
        publisher?.publish(commonProto.registrationReq())
    }

    /** Stores each service of a CONFIG reply under the device's environment and the service code. */
    private fun handleConfig(msg: CommsMessage) {
        // A message without a body is ignored. A non-JSON body throws, and CommsThread logs it per
        // receiver.
        val json = JSONObject(String(msg.body ?: return))
        // Other record types are ignored.
        if (json.optString("RecordType") != "CONFIG") return
        val environment = SharedPrefUtil(context).getEnvironment()
        val services = json.getJSONArray("Services")
        val dao = CommonDatabase.get(context).serviceStateDao()
        for (index in 0 until services.length()) {
            val service = services.getJSONObject(index)
            // A missing "Enabled" counts as enabled. A missing "Code" throws, leaving earlier
            // services stored.
            val state = ServiceState(environment, service.getString("Code"), service.optBoolean("Enabled", true))
            Timber.i("Service ${state.code} in $environment enabled: ${state.enabled}")
            dao.insert(state)
        }
    }

    companion object {
        /**
         * Written on the comms thread and read from any other.
         */
        @Volatile
        private var publisher: CommsPublisher? = null

        @JvmStatic
        fun getPublisher(): CommsPublisher? = publisher
    }
}
