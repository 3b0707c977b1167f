package com.galritro.apac.common.net

import android.content.Context
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.utils.SharedPrefUtil
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import com.rabbitmq.client.LongString
import timber.log.Timber
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Keeps the app connected to the broker. The device's queue is named and bound by the device id;
 * every delivery goes to the app's [CommsNotify] and to [CommonNotify]. Published messages are
 * sent from this thread, so callers on the main thread never touch the network, and wait here
 * while the connection is down. A dropped connection is reported and retried.
 */
class CommsThread(private val context: Context, private val notify: CommsNotify) : Thread("CommsThread"), CommsPublisher {

    /**
     * Receives every delivery alongside the app's notify and shares this thread as publisher.
     */
    private val commonNotify = CommonNotify(context)
    private val connInfo = ConnInfo()
    /**
     * Unbounded: put never blocks, and messages queued while disconnected survive reconnects.
     */
    private val outbox = LinkedBlockingDeque<CommsMessage>()

    /** Set by [interrupt]: the broker client may swallow the interrupt itself while connecting. */
    @Volatile
    private var ended = false

    /**
     * The flag is set first, so the loop ends even if the broker client clears the interrupt
     * status.
     */
    override fun interrupt() {
        ended = true
        super.interrupt()
    }

    override fun publish(msg: CommsMessage) {
        outbox.put(msg)
    }

    override fun run() {
        // Publishers are handed out before the first connect, so messages can be queued early.
        notify.onInit(this)
        commonNotify.onInit(this)
        while (!ended) {
            // onDisconnect is reported only when a connection was made.
            var connection: Connection? = null
            try {
                connection = connect()
                val channel = connection.createChannel()
                declare(channel)
                Timber.i("Connected to broker, queue ${connInfo.queueName}")
                // Before consuming: the notify sets up on connect what it needs for the deliveries
                // waiting in the queue. What it publishes is sent below, once the queue is bound.
                notify.onConnect(true)
                // Returns once registered. Deliveries then arrive on the broker client's threads,
                // not this one.
                consume(channel)
                // Blocks until the channel closes or the thread ends.
                sendOutbox(channel)
            } catch (e: InterruptedException) {
                // Routed through interrupt so that ended is set and the loop stops.
                interrupt()
            } catch (e: Exception) {
                Timber.e(e, "Broker connection failed")
            }
            if (connection != null) {
                try {
                    connection.abort()
                } catch (e: Exception) {
                    Timber.e(e)
                }
                notify.onDisconnect()
                commonNotify.onDisconnect()
            }
            if (!ended) {
                try {
                    // 5 s between connection attempts.
                    sleep(RETRY_DELAY)
                } catch (e: InterruptedException) {
                    interrupt()
                }
            }
        }
    }

    private fun connect(): Connection {
        val settings = SharedPrefUtil(context)
        val factory = ConnectionFactory()
        factory.setUri(settings.getBrokerUri())
        // Automatic recovery is off because this loop reconnects and declares everything again
        // itself.
        factory.isAutomaticRecoveryEnabled = false
        connInfo.connFactory = factory
        connInfo.exchange = settings.getExchange()
        // The device id names the queue and is also its routing key.
        connInfo.queueName = Utils(context).deviceImei()
        return factory.newConnection()
    }

    private fun declare(channel: Channel) {
        val queue = connInfo.queueName
        // A durable topic exchange.
        channel.exchangeDeclare(connInfo.exchange, "topic", true)
        // Durable and not auto-deleted, so messages wait in the queue while the device is offline;
        // count is how many were waiting.
        connInfo.count = channel.queueDeclare(queue, true, false, false, null).messageCount
        channel.queueBind(queue, connInfo.exchange, queue)
        connInfo.bindingCount = 1
    }

    private fun consume(channel: Channel) {
        // With auto-ack, a message is acknowledged on delivery, so one whose handlers throw is not
        // redelivered.
        channel.basicConsume(connInfo.queueName, true, object : DefaultConsumer(channel) {
            override fun handleDelivery(consumerTag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: ByteArray?) {
                val msg = CommsMessage(properties.messageId ?: "")
                msg.body = body
                // LongString values become Strings, so handlers can compare header values as text.
                msg.headers = properties.headers?.mapValues { if (it.value is LongString) it.value.toString() else it.value }
                msg.routingKey = envelope.routingKey
                // Each receiver gets the message even if the other throws.
                for (receiver in listOf(notify, commonNotify)) {
                    try {
                        receiver.onMessage(msg)
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to handle message ${msg.id}")
                    }
                }
            }
        })
    }

    /** Sends queued messages while the channel is open; a failed send is queued again. */
    private fun sendOutbox(channel: Channel) {
        while (channel.isOpen && !ended) {
            // The one-second timeout lets a closed channel or ended be noticed without a message
            // arriving.
            val msg = outbox.poll(1, TimeUnit.SECONDS) ?: continue
            try {
                val properties = AMQP.BasicProperties.Builder()
                        .messageId(msg.id)
                        .headers(msg.headers)
                        .build()
                // An "exchangeName" header overrides the connection's exchange.
                val exchange = msg.headers?.get("exchangeName")?.toString() ?: connInfo.exchange
                channel.basicPublish(exchange, msg.routingKey, properties, msg.body)
            } catch (e: Exception) {
                // Put back at the head to keep the sending order; the rethrow drops the connection
                // and a retry follows.
                outbox.putFirst(msg)
                throw e
            }
        }
    }

    companion object {
        private const val RETRY_DELAY = 5000L
    }
}
