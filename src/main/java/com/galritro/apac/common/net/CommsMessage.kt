package com.galritro.apac.common.net

/**
 * One message to or from the broker: [id] travels as the AMQP message id, [headers] as the AMQP
 * headers and [routingKey] as the routing key.
 */
class CommsMessage(val id: String) {
    var body: ByteArray? = null
    /**
     * On delivery, LongString values are already turned into strings.
     */
    var headers: Map<String, Any?>? = null
    var routingKey: String? = null
}
