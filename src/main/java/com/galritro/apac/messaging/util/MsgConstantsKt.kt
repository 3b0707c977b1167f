@file:JvmName("MsgConstantsKt")

package com.galritro.apac.messaging.util

/**
 * Java code reads this as MsgConstantsKt.SERVICE_CODE because of the JvmName annotation.
 */
const val SERVICE_CODE = "MESSAGING"
