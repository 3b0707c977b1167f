/*
 * Takes a message to send to the broker; CommsThread queues it.
 */
package com.galritro.apac.common.net

interface CommsPublisher {
    fun publish(msg: CommsMessage)
}
