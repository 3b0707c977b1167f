/*
 * Keeps messaging intent keys, message type values, extra names and fragment codes as compile-time
 * constants, which Kotlin inlines at each use.
 */
@file:JvmName("MsgConstantsKt")

package com.galritro.apac.messaging.util

/**
 * Declared at top level, so Java reads it as MsgConstantsKt.SERVICE_CODE rather than through
 * MsgConstants.
 */
const val SERVICE_CODE = "MESSAGING"

object MsgConstants{

    const val INTENT_TYPE = "com.galritro.apac.messaging.INTENT_TYPE"
    const val INTENT_MSG_EVENT = "com.galritro.apac.messaging.INTENT_MSG"
    const val TYPE_NEW = "new_msg"
    const val TYPE_ACK = "ack_msg"
    const val TYPE_READ = "read_msg"

    const val EXTRA_MESSAGE = "com.galritro.apac.messaging.EXTRA_MSG"
    const val REPLY_THIS = "ReplyToMessage"
    const val MESSAGING_DEVICE_MSG_ID = "DeviceMessageId"
    const val MESSAGING_MESSAGE_REF = "MessageRef"

    /**
     * The four fragment codes run 10001 to 10004 and must stay distinct to be told apart.
     */
    const val FRAG_MESSAGES = 10001
    const val FRAG_MESSAGE_NEW = 10002
    const val FRAG_MESSAGE_DETAIL = 10003
    const val FRAG_MESSAGE_ROUTE_TO = 10004
}
