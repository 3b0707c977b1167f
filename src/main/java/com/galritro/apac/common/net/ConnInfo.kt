/*
 * Mutable RabbitMQ connection settings plus two counters; every field has a default, so ConnInfo()
 * builds with no arguments.
 */
package com.galritro.apac.common.net

import com.rabbitmq.client.ConnectionFactory

data class ConnInfo(
        var connFactory: ConnectionFactory? = null,
        var exchange: String? = null,
        var queueName: String? = null,
        var slug: String? = "",
        var count: Int = 0,
        var bindingCount: Int = 0
)
