package com.galritro.apac.common.messaging

/** Values of a message's "MessageType" as the back end sends them. */
object MessagingType {
    /**
     * Plain text; the values are strings, not numbers.
     */
    const val NORMAL = "0"
    /** The body is JSON with an address, a text and the GPS position to navigate to. */
    const val ROUTE_TO = "1"
    /** The driver must acknowledge the message. */
    const val NEED_ACK = "2"
}
